package com.ellerel.dicom.module;

import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;

import java.util.List;

import org.dcm4che3.data.VR;

/**
 * Patient Module (PS3.3 C.7.1.1).
 */
public class PatientModule extends BaseModule {

    public PatientModule() {
        super("Patient");
    }

    public void setID(String value) {
        setValue(0x00100020, VR.LO, "Patient ID", value);
    }

    public void setIssuerOfPatientID(String value) {
        setValue(0x00100021, VR.LO, "Issuer of Patient ID", value);
    }

    public void setBirthDate(String value) {
        setValue(0x00100030, VR.DA, "Patient's Birth Date", value);
    }

    public void setSex(String value) {
        setValue(0x00100040, VR.CS, "Patient's Sex", value);
    }

    public void setReferencedPatientSequence(List<SOPInstanceReferenceMacro> items) {
        setSequence(0x00081120, items);
    }

    public void setPatientName(PersonData name) {
        setValue(0x00100010, VR.PN, "Patient's Name", name == null ? "" : name.collectAllNames());
    }

    public PersonData getPatientName() {
        return new PersonData().setName(getValue(0x00100010));
    }

    public String getID() {
        return getValue(0x00100020);
    }

    public String getBirthDate() {
        return getValue(0x00100030);
    }

    public String getSex() {
        return getValue(0x00100040);
    }
}
