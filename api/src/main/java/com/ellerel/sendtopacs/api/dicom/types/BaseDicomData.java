/*
 * Adds the modality and a series number to the shared patient and study attributes. Its toString
 * prints its own fields and all the inherited ones on one line.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BaseDicomData extends BaseAttributeData {

    private String modality = "";

    /**
     * Series numbering starts at 1 unless a caller sets another value.
     */
    private int seriesNumber = 1;

    /**
     * Written by hand because the inherited fields are private, so it reads them through their
     * Lombok getters.
     */
    @Override
    public String toString() {
        return "BaseDicomData{" + "modality='" + modality + '\'' + ", seriesNumber=" + seriesNumber + ", charset='" + getCharset() + '\'' + ", accessionNumber='" + getAccessionNumber() + '\'' + ", patientId='" + getPatientId() + '\'' + ", patientName=" + getPatientName() + ", patientBirthDate='" + getPatientBirthDate() + '\'' + ", patientSex='" + getPatientSex() + '\'' + ", studyUid='" + getStudyUid() + '\'' + ", studyId='" + getStudyId() + '\'' + ", studyDate='" + getStudyDate() + '\'' + ", studyTime='" + getStudyTime() + '\'' + ", studyDescription='" + getStudyDescription() + '\'' + '}';
    }

}
