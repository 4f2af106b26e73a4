/*
 * Pairs a list of files with a list of per-study tag sets held as UpdateDicomData, and both lists
 * start empty.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.sendtopacs.api.files.types.FileData;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Update data.
 */
@Getter
@Setter
public class UpdateData {

    private List<FileData> files = new ArrayList<>();

    private List<UpdateDicomData> studiesTags = new ArrayList<>();

    /**
     * Prints both lists through their elements' toString, so the output grows with the number of
     * files and studies.
     */
    @Override
    public String toString() {
        return "UpdateData(files=" + this.getFiles() + ", studiesTags=" + this.getStudiesTags() + ")";
    }
}
