/*
 * Extends the DICOM conversion request with a local AE title, a target device and a list of file
 * paths. The device setter is overridden so the value lands in this class's own field, which the
 * Lombok getter reads back. toString joins these fields with the inherited ones, read through
 * their getters.
 */
package com.ellerel.sendtopacs.api.client.types;

import com.ellerel.sendtopacs.api.dicom.types.DicomConvertData;
import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class ConvertAndSend extends DicomConvertData {
    @Getter @Setter
    private String localAet = "";
    @Getter @Setter
    private BaseDeviceData deviceData;
    @Getter @Setter
    private List<String> fileList = new ArrayList<>();

    /**
     * The value is stored in this class's deviceData field, the one getDeviceData returns.
     */
    @Override
    public void setDeviceData(BaseDeviceData deviceData) {
        this.deviceData = deviceData;
    }

    @Override
    public String toString() {
        // This class's fields are printed first, then the inherited ones; worklist, files,
        // seriesNumber and patientName are printed without quotes.
        return "ConvertAndSend{localAet='" + localAet + "', deviceData=" + deviceData + ", fileList=" + fileList
                + ", deviceId='" + getDeviceId() + "', stationName='" + getStationName() + "', institutionName='"
                + getInstitutionName() + "', worklist=" + getWorklist() + ", files=" + getFiles() + ", deviceData="
                + deviceData + ", additionalAttributes=" + getAdditionalAttributes() + ", modality='" + getModality()
                + "', seriesNumber=" + getSeriesNumber() + ", charset='" + getCharset() + "', accessionNumber='"
                + getAccessionNumber() + "', patientId='" + getPatientId() + "', patientName=" + getPatientName()
                + ", patientBirthDate='" + getPatientBirthDate() + "', patientSex='" + getPatientSex() + "', studyUid='"
                + getStudyUid() + "', studyId='" + getStudyId() + "', studyDate='" + getStudyDate() + "', studyTime='"
                + getStudyTime() + "', studyDescription='" + getStudyDescription() + "'}";
    }
}
