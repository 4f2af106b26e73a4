/*
 * Fills one item of a referenced patient or study sequence with a SOP class UID and an instance
 * UID, each checked against the UI value representation before it is stored.
 */
package com.ellerel.dicom.macro;

import org.dcm4che3.data.VR;

/**
 * SOP Instance Reference Macro (PS3.3 Table 10-11).
 */
public class SOPInstanceReferenceMacro extends BaseMacro {

    public SOPInstanceReferenceMacro(String name) {
        super(name);
    }

    public void setReferencedSOPClassUIDTag(String value) {
        setValue(0x00081150, VR.UI, "Referenced SOP Class UID", value);
    }

    public void setReferencedSOPInstanceUIDTag(String value) {
        setValue(0x00081155, VR.UI, "Referenced SOP Instance UID", value);
    }
}
