package com.ellerel.dicom.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One item of a referenced patient or study sequence (SOP Instance Reference Macro).
 */
@Getter
@Setter
@ToString
public class ReferencedSQData {

    /**
     * Both UIDs start empty, never null.
     */
    private String referencedSOPClassUID = "";
    private String referencedSOPInstanceUID = "";
}
