/*
 * Fills one item of a code sequence with the four code attributes. Each setter checks its text
 * against SH or LO through the inherited setValue and stores null as an empty value. A value that
 * fails the check throws IllegalArgumentException naming the attribute.
 */
package com.ellerel.dicom.macro;

import org.dcm4che3.data.VR;

/**
 * Basic Code Sequence Macro (PS3.3 Table 8.8-1).
 */
public class BasicCodeMacro extends BaseMacro {

    public BasicCodeMacro(String name) {
        super(name);
    }

    public void setCodeValue(String value) {
        setValue(0x00080100, VR.SH, "Code Value", value);
    }

    public void setCodingSchemeDesignator(String value) {
        setValue(0x00080102, VR.SH, "Coding Scheme Designator", value);
    }

    public void setCodingSchemeVersion(String value) {
        setValue(0x00080103, VR.SH, "Coding Scheme Version", value);
    }

    public void setCodeMeaningTag(String value) {
        setValue(0x00080104, VR.LO, "Code Meaning", value);
    }
}
