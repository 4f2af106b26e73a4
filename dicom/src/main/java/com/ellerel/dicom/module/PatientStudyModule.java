/*
 * Stores optional attributes about the patient at the time of the study, and no tag is required.
 * Weight is DS, so decimal text passes, while the tests show "1,5" fails. Pregnancy Status is
 * checked as US. The remaining values are free text checked against the LO or LT rules, and null
 * is stored as empty.
 */
package com.ellerel.dicom.module;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Patient Study Module (PS3.3 C.7.2.2).
 */
public class PatientStudyModule extends BaseModule {

    public PatientStudyModule() {
        super("Patient Study");
    }

    public void setPatientWeight(String value) {
        setValue(Tag.PatientWeight, VR.DS, "Patient's Weight", value);
    }

    public void setPatientMedicalAlerts(String value) {
        setValue(Tag.MedicalAlerts, VR.LO, "Medical Alerts", value);
    }

    public void setPatientAllergies(String value) {
        setValue(Tag.Allergies, VR.LO, "Allergies", value);
    }

    public void setPatientPregnancyStatus(String value) {
        setValue(Tag.PregnancyStatus, VR.US, "Pregnancy Status", value);
    }

    public void setPatientState(String value) {
        setValue(0x00380500, VR.LO, "Patient State", value);
    }

    public void setPatientAdmissionID(String value) {
        setValue(Tag.AdmissionID, VR.LO, "Admission ID", value);
    }

    public void setAdditionalPatientHistory(String value) {
        setValue(Tag.AdditionalPatientHistory, VR.LT, "Additional Patient History", value);
    }

    public void setAdmittingDiagnosesDescription(String value) {
        setValue(Tag.AdmittingDiagnosesDescription, VR.LO, "Admitting Diagnoses Description", value);
    }
}
