/*
 * Stores the patient's identity and reads parts of it back. The setters check each value's VR. The
 * name goes in as PersonData flattened to PN text and comes back out as a newly parsed PersonData.
 * The getters use getValue, which returns "" for an absent tag. No tag is listed as required.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;

import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Patient Module (PS3.3 C.7.1.1).
 */
public class PatientModule extends BaseModule {

    public PatientModule() {
        super("Patient");
    }

    public void setID(String value) {
        setValue(Tag.PatientID, VR.LO, "Patient ID", value);
    }

    public void setIssuerOfPatientID(String value) {
        setValue(Tag.IssuerOfPatientID, VR.LO, "Issuer of Patient ID", value);
    }

    public void setBirthDate(String value) {
        setValue(Tag.PatientBirthDate, VR.DA, "Patient's Birth Date", value);
    }

    public void setSex(String value) {
        setValue(Tag.PatientSex, VR.CS, "Patient's Sex", value);
    }

    public void setReferencedPatientSequence(List<SOPInstanceReferenceMacro> items) {
        setSequence(Tag.ReferencedPatientSequence, items);
    }

    /**
     * A null name is stored as empty; otherwise the PersonData is flattened by collectAllNames.
     */
    public void setPatientName(PersonData name) {
        setValue(Tag.PatientName, VR.PN, "Patient's Name", name == null ? "" : name.collectAllNames());
    }

    /**
     * Each call builds a new PersonData from the stored PN text; an unset name is parsed from "".
     */
    public PersonData getPatientName() {
        return new PersonData().setName(getValue(Tag.PatientName));
    }

    /**
     * The getters return "" rather than null when the tag is absent.
     */
    public String getID() {
        return getValue(Tag.PatientID);
    }

    public String getBirthDate() {
        return getValue(Tag.PatientBirthDate);
    }

    public String getSex() {
        return getValue(Tag.PatientSex);
    }
}
