/*
 * Builds one item of a Request Attributes Sequence from four text attributes and a nested
 * Scheduled Protocol Code Sequence. The text setters check SH or LO before storing. The nested
 * sequence's items are the tag sets of BasicCodeMacro instances, so this macro's item can itself
 * hold code items.
 */
package com.ellerel.dicom.macro;

import java.util.List;

import org.dcm4che3.data.VR;

/**
 * Request Attributes Macro (PS3.3 Table 10-9).
 */
public class RequestAttributesMacro extends BaseMacro {

    public RequestAttributesMacro(String name) {
        super(name);
    }

    public void setRequestedProcedureID(String value) {
        setValue(0x00401001, VR.SH, "Requested Procedure ID", value);
    }

    public void setRequestedProcedureDescription(String value) {
        setValue(0x00321060, VR.LO, "Requested Procedure Description", value);
    }

    public void setScheduledProcedureStepID(String value) {
        setValue(0x00400009, VR.SH, "Scheduled Procedure Step ID", value);
    }

    public void setScheduledProcedureStepDescription(String value) {
        setValue(0x00400007, VR.LO, "Scheduled Procedure Step Description", value);
    }

    /**
     * A null list leaves an empty sequence under the tag, and clearEmptyTags drops it because it
     * has no items.
     */
    public void setScheduledProtocolCodeSequence(List<BasicCodeMacro> items) {
        setSequence(0x00400008, items);
    }
}
