/*
 * Holds the values to apply to a set of files named by id: patient and study fields, a charset, an
 * anonymize flag and worklist data. Lombok generates the accessors and a toString over every
 * field.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.types.WorklistData;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class UpdateDicomData {

    /**
     * fileIds starts as an empty list, so a new instance returns an empty list here rather than
     * null unless a setter passes null.
     */
    @Getter
    @Setter
    private List<String> fileIds = new ArrayList<>();
    @Getter
    @Setter
    private String charset;
    @Getter
    @Setter
    private String accessionNumber;
    @Getter
    @Setter
    private String patientId;
    @Getter
    @Setter
    private PersonData patientName;
    @Getter
    @Setter
    private String patientBirthDate;
    @Getter
    @Setter
    private String patientSex;
    @Getter
    @Setter
    private String studyUid;
    @Getter
    @Setter
    private String studyId;
    @Getter
    @Setter
    private String studyDate;
    @Getter
    @Setter
    private String studyTime;
    @Getter
    @Setter
    private String studyDescription;
    @Getter
    @Setter
    private boolean anonymize;
    @Getter
    @Setter
    private WorklistData worklist;
}
