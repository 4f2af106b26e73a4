/*
 * Gathers what a conversion request carries. That is the inherited patient, study, modality and
 * series attributes, plus device ID, station and institution names, an optional worklist entry,
 * the input files, device settings and extra attributes grouped by key. Strings and collections
 * start empty, while worklist and deviceData start null.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Getter
@Setter
public class DicomConvertData extends BaseDicomData {

    private String deviceId = "";

    private String stationName = "";

    private String institutionName = "";

    /**
     * No default, so this is null when no worklist entry has been attached.
     */
    private WorklistData worklist;

    private List<FileDataExtDicom> files = new ArrayList<>();

    private BaseDeviceData deviceData;

    /**
     * Each key maps to a list of tag/value pairs. The map starts empty with capacity 0 and grows
     * on its first put.
     */
    private Map<String, List<DicomAttribute>> additionalAttributes = new HashMap<>(0);

    /**
     * Lists the own fields first and then the inherited ones through getters. files and
     * additionalAttributes print through their own toString, so long file lists make long log
     * lines.
     */
    @Override
    public String toString() {
        return "DicomConvertData{" +
                "deviceId='" + deviceId + '\'' +
                ", stationName='" + stationName + '\'' +
                ", institutionName='" + institutionName + '\'' +
                ", worklist=" + worklist +
                ", files=" + files +
                ", deviceData=" + deviceData +
                ", additionalAttributes=" + additionalAttributes +
                ", modality='" + getModality() + '\'' +
                ", seriesNumber=" + getSeriesNumber() +
                ", charset='" + getCharset() + '\'' +
                ", accessionNumber='" + getAccessionNumber() + '\'' +
                ", patientId='" + getPatientId() + '\'' +
                ", patientName=" + getPatientName() +
                ", patientBirthDate='" + getPatientBirthDate() + '\'' +
                ", patientSex='" + getPatientSex() + '\'' +
                ", studyUid='" + getStudyUid() + '\'' +
                ", studyId='" + getStudyId() + '\'' +
                ", studyDate='" + getStudyDate() + '\'' +
                ", studyTime='" + getStudyTime() + '\'' +
                ", studyDescription='" + getStudyDescription() + '\'' +
                '}';
    }

}
