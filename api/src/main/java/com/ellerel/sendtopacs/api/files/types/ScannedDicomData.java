/*
 * Study record built up during scanning that tracks which files belong to it and each distinct
 * modality and charset seen. Each setter adds a new value to its list and stores the comma-joined
 * list in the base field, so the base value lists every value set through this class. The lists
 * themselves are left out of JSON.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ellerel.sendtopacs.api.dicom.types.BaseDicomData;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ScannedDicomData extends BaseDicomData {
    /**
     * Ids of the files in this study; ScannedData appends to this list, so it must stay
     * modifiable.
     */
    private List<String> fileIds = new ArrayList<>();
    @JsonIgnore
    private List<String> modalities = new ArrayList<>();
    @JsonIgnore
    private List<String> charsets = new ArrayList<>();

    @Override
    public void setModality(String modality) {
        // Duplicates are skipped and values keep the order they were first seen: CT, MR, CT gives
        // "CT,MR".
        if (!getModalities().contains(modality))
            modalities.add(modality);
        super.setModality(String.join(",", modalities));
    }

    @Override
    public void setCharset(String charset) {
        if (!getCharsets().contains(charset))
            charsets.add(charset);
        super.setCharset(String.join(",", charsets));
    }

    @Override
    public String toString() {
        return "ScannedDicomData{fileIds=" + fileIds + ", modalities=" + modalities + ", charsets=" + charsets
                + ", modality='" + getModality() + "', seriesNumber=" + getSeriesNumber() + ", charset='" + getCharset()
                + "', accessionNumber='" + getAccessionNumber() + "', patientId='" + getPatientId() + "', patientName="
                + getPatientName() + ", patientBirthDate='" + getPatientBirthDate() + "', patientSex='"
                + getPatientSex() + "', studyUid='" + getStudyUid() + "', studyId='" + getStudyId() + "', studyDate='"
                + getStudyDate() + "', studyTime='" + getStudyTime() + "', studyDescription='" + getStudyDescription()
                + "'}";
    }
}
