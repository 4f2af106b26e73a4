package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.types.WorklistData;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A worklist item with what it lacks or holds invalid, as WorklistQuery.checkWorklistErrors
 * lists it.
 */
@Getter
@Setter
public class WorklistDataExt extends WorklistData {
    /**
     * Starts as an empty list. jsonToWorklistMap sets it from the error check before each item is
     * turned into a map.
     */
    private List<String> errors = new ArrayList<>();
}
