package com.ellerel.dicom.module;

import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.macro.BasicCodeMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;

import java.util.List;

import org.dcm4che3.data.VR;

/**
 * General Study Module (PS3.3 C.7.2.1).
 */
public class GeneralStudyModule extends BaseModule {

    public GeneralStudyModule() {
        super("General Study", 0x0020000D);
    }

    public void setUID(String value) {
        setValue(0x0020000D, VR.UI, "Study Instance UID", value);
    }

    public void setDate(String value) {
        setValue(0x00080020, VR.DA, "Study Date", value);
    }

    public void setTime(String value) {
        setValue(0x00080030, VR.TM, "Study Time", value);
    }

    public void setStudyID(String value) {
        setValue(0x00200010, VR.SH, "Study ID", value);
    }

    public void setAccessionNumber(String value) {
        setValue(0x00080050, VR.SH, "Accession Number", value);
    }

    public void setDescription(String value) {
        setValue(0x00081030, VR.LO, "Study Description", value);
    }

    public void setProcedureCodeSequence(List<BasicCodeMacro> items) {
        setSequence(0x00081032, items);
    }

    public void setReferencedStudySequence(List<SOPInstanceReferenceMacro> items) {
        setSequence(0x00081110, items);
    }

    public void setUIDTag(String value) {
        setUID(value);
    }

    public void setReferringPhysicianName(PersonData name) {
        setValue(0x00080090, VR.PN, "Referring Physician's Name", name == null ? "" : name.collectAllNames());
    }
}
