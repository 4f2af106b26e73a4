package com.ellerel.dicom.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One item of a code sequence (Basic Code Sequence Macro).
 */
@Getter
@Setter
@ToString
public class CodeSQData {

    /**
     * Fields start empty so that an unset value is "" rather than null.
     */
    private String codeValue = "";
    private String codingSchemeDesignator = "";
    private String codingSchemeVersion = "";
    private String codeMeaning = "";
}
