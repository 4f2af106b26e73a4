/*
 * Carries one worklist or query answer as plain fields, and Lombok generates the getters, setters
 * and toString. Each field starts as an empty string, a new PersonData or an empty ArrayList, so a
 * reader finds empty values rather than null unless a setter is given null. The sequence fields
 * hold the item types for code, reference and scheduled step sequences.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.factory.PersonData;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One worklist or query answer: the patient, the requested procedure and its scheduled steps.
 * Missing values are empty, never null.
 */
@Getter
@Setter
@ToString
public class WorklistData {

    /**
     * The patient and the referring physician each start with their own PersonData instance.
     */
    private PersonData patientName = new PersonData();
    private String patientID = "";
    private String patientIssuerOfPatientID = "";
    private String patientBirthDate = "";
    private String patientSex = "";
    private String patientWeight = "";
    private String patientState = "";
    private String pregnancyStatus = "";
    private String medicalAlerts = "";
    private String allergies = "";
    private String additionalPatientHistory = "";
    private String admissionID = "";
    private String admittingDiagnosesDescription = "";
    private String studyUID = "";
    private String studyAccessionNumber = "";
    private PersonData referringPhysicianName = new PersonData();
    private String requestedProcedureID = "";
    private String requestedProcedureDescription = "";
    /**
     * The Lombok getter returns the field itself, so callers can append items straight to these
     * lists.
     */
    private List<CodeSQData> requestedProcedureCodeSequence = new ArrayList<>();
    private List<ReferencedSQData> referencedStudySequence = new ArrayList<>();
    private List<ReferencedSQData> referencedPatientSequence = new ArrayList<>();
    private List<ScheduledSQData> scheduledProcedureStepSequence = new ArrayList<>();
}
