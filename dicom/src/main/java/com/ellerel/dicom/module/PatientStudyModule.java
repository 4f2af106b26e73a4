package com.ellerel.dicom.module;

import org.dcm4che3.data.VR;

/**
 * Patient Study Module (PS3.3 C.7.2.2).
 */
public class PatientStudyModule extends BaseModule {

    public PatientStudyModule() {
        super("Patient Study");
    }

    public void setPatientWeight(String value) {
        setValue(0x00101030, VR.DS, "Patient's Weight", value);
    }

    public void setPatientMedicalAlerts(String value) {
        setValue(0x00102000, VR.LO, "Medical Alerts", value);
    }

    public void setPatientAllergies(String value) {
        setValue(0x00102110, VR.LO, "Allergies", value);
    }

    public void setPatientPregnancyStatus(String value) {
        setValue(0x001021C0, VR.US, "Pregnancy Status", value);
    }

    public void setPatientState(String value) {
        setValue(0x00380500, VR.LO, "Patient State", value);
    }

    public void setPatientAdmissionID(String value) {
        setValue(0x00380010, VR.LO, "Admission ID", value);
    }

    public void setAdditionalPatientHistory(String value) {
        setValue(0x001021B0, VR.LT, "Additional Patient History", value);
    }

    public void setAdmittingDiagnosesDescription(String value) {
        setValue(0x00081080, VR.LO, "Admitting Diagnoses Description", value);
    }
}
