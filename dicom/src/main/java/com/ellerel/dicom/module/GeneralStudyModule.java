/*
 * Stores the study attributes. Study Instance UID is the only required tag. The procedure code and
 * referenced study sequences are built from macro items, and the referring physician's name is
 * flattened from PersonData before the PN check. Every setter validates before storing and throws
 * IllegalArgumentException on a bad value.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.macro.BasicCodeMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;

import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * General Study Module (PS3.3 C.7.2.1).
 */
public class GeneralStudyModule extends BaseModule {

    public GeneralStudyModule() {
        super("General Study", Tag.StudyInstanceUID);
    }

    public void setUID(String value) {
        setValue(Tag.StudyInstanceUID, VR.UI, "Study Instance UID", value);
    }

    public void setDate(String value) {
        setValue(Tag.StudyDate, VR.DA, "Study Date", value);
    }

    public void setTime(String value) {
        setValue(Tag.StudyTime, VR.TM, "Study Time", value);
    }

    public void setStudyID(String value) {
        setValue(Tag.StudyID, VR.SH, "Study ID", value);
    }

    public void setAccessionNumber(String value) {
        setValue(Tag.AccessionNumber, VR.SH, "Accession Number", value);
    }

    public void setDescription(String value) {
        setValue(Tag.StudyDescription, VR.LO, "Study Description", value);
    }

    public void setProcedureCodeSequence(List<BasicCodeMacro> items) {
        setSequence(Tag.ProcedureCodeSequence, items);
    }

    public void setReferencedStudySequence(List<SOPInstanceReferenceMacro> items) {
        setSequence(Tag.ReferencedStudySequence, items);
    }

    /**
     * Delegates to setUID, so both names write the same tag with the same check.
     */
    public void setUIDTag(String value) {
        setUID(value);
    }

    /**
     * A null name is stored as empty. Otherwise collectAllNames gives the PN text, which the tests
     * show drops trailing carets: "Doe^^" gives "Doe".
     */
    public void setReferringPhysicianName(PersonData name) {
        setValue(Tag.ReferringPhysicianName, VR.PN, "Referring Physician's Name", name == null ? "" : name.collectAllNames());
    }
}
