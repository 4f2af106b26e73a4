/*
 * Holds the patient and study attributes that the study and conversion payloads share. Every
 * String field starts as an empty string, so it reads as non-null until a setter replaces it.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.factory.PersonData;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BaseAttributeData {

    private String charset = "";

    private String accessionNumber = "";

    private String patientId = "";

    /**
     * Starts as a fresh PersonData, so the name is non-null unless a caller sets null.
     */
    private PersonData patientName = new PersonData();

    private String patientBirthDate = "";

    private String patientSex = "";

    private String studyUid = "";

    private String studyId = "";

    private String studyDate = "";

    private String studyTime = "";

    private String studyDescription = "";

}
