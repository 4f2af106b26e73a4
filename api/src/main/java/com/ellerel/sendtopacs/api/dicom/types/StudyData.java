/*
 * Study-level payload that adds a station name, an institution name and an optional worklist entry
 * to the shared patient and study attributes. It carries no modality, series, file or device
 * fields.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.types.WorklistData;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StudyData extends BaseAttributeData {

    private String stationName = "";

    private String institutionName = "";

    /**
     * Null until a worklist entry is set, and printed through its own toString.
     */
    private WorklistData worklist;

    /**
     * Written by hand so the inherited private fields appear, read through their getters after the
     * own fields.
     */
    @Override
    public String toString() {
        return "StudyData{" + "stationName='" + stationName + '\'' + ", institutionName='" + institutionName + '\'' + ", worklist=" + worklist + ", charset='" + getCharset() + '\'' + ", accessionNumber='" + getAccessionNumber() + '\'' + ", patientId='" + getPatientId() + '\'' + ", patientName=" + getPatientName() + ", patientBirthDate='" + getPatientBirthDate() + '\'' + ", patientSex='" + getPatientSex() + '\'' + ", studyUid='" + getStudyUid() + '\'' + ", studyId='" + getStudyId() + '\'' + ", studyDate='" + getStudyDate() + '\'' + ", studyTime='" + getStudyTime() + '\'' + ", studyDescription='" + getStudyDescription() + '\'' + '}';
    }

}
