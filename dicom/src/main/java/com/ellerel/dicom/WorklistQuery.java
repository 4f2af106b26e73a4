/*
 * Builds a Modality Worklist C-FIND and turns its answers into WorklistData. The constructor fills
 * the keys with empty return keys and empty sequences, plus one scheduled step item that the
 * setters fill in place. getQueryResult runs the query through the base class and maps each answer
 * with parseWorklist. checkWorklistErrors and removeInvalidWorklistItems work on WorklistData
 * alone. The first lists what makes an item unusable; the second drops sequence items whose values
 * fail their VR checks.
 */
package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.types.CodeSQData;
import com.ellerel.dicom.types.ReferencedSQData;
import com.ellerel.dicom.types.ScheduledSQData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * A Modality Worklist query (PS3.4 K.6): the patient, requested procedure and scheduled
 * procedure step keys, and the answers read into WorklistData.
 */
public class WorklistQuery extends BaseQuery<WorklistQuery> {

    private static final int SCHEDULED_STEP_SEQUENCE = 0x00400100;
    private static final int SCHEDULED_STATION_AET = 0x00400001;
    private static final int STEP_START_DATE = 0x00400002;
    private static final int STEP_START_TIME = 0x00400003;
    private static final int STEP_DESCRIPTION = 0x00400007;
    private static final int PROTOCOL_CODE_SEQUENCE = 0x00400008;
    private static final int STEP_ID = 0x00400009;
    private static final int REQUESTED_PROCEDURE_ID = 0x00401001;
    private static final int REQUESTED_PROCEDURE_DESCRIPTION = 0x00321060;
    private static final int REQUESTED_PROCEDURE_CODE_SEQUENCE = 0x00321064;
    private static final int PATIENT_STATE = 0x00380500;
    /**
     * Each is sent with an empty value. In DICOM matching, that asks the peer to return the
     * attribute without narrowing the match.
     */
    private static final int[] RETURN_KEYS = {Tag.PatientName, Tag.PatientID, Tag.IssuerOfPatientID,
            Tag.PatientBirthDate, Tag.PatientSex, Tag.PatientWeight, Tag.MedicalAlerts, Tag.Allergies,
            Tag.PregnancyStatus, Tag.AdditionalPatientHistory, PATIENT_STATE, Tag.AdmissionID,
            Tag.AdmittingDiagnosesDescription, Tag.StudyInstanceUID, Tag.AccessionNumber,
            Tag.ReferringPhysicianName, REQUESTED_PROCEDURE_ID, REQUESTED_PROCEDURE_DESCRIPTION};
    /**
     * Sent as empty sequences, asking for their items to be returned.
     */
    private static final int[] RETURN_SEQUENCES = {REQUESTED_PROCEDURE_CODE_SEQUENCE, Tag.ReferencedStudySequence,
            Tag.ReferencedPatientSequence};
    private static final int[] STEP_KEYS = {Tag.Modality, SCHEDULED_STATION_AET, STEP_START_DATE, STEP_START_TIME,
            STEP_DESCRIPTION, STEP_ID};

    /**
     * The only item of the scheduled step sequence. The step setters write into it, so their
     * values travel as nested matching keys.
     */
    private final Attributes step = new Attributes();

    public WorklistQuery(ConnectionConfig config) {
        super(config, InformationModel.MWL);
        for (int tag : RETURN_KEYS) {
            setKey(keys, tag, "");
        }
        for (int tag : RETURN_SEQUENCES) {
            keys.newSequence(tag);
        }
        // The item is added before its keys are set; setKey then fills the same object the
        // sequence holds.
        keys.newSequence(SCHEDULED_STEP_SEQUENCE).add(step);
        for (int tag : STEP_KEYS) {
            setKey(step, tag, "");
        }
        // An empty protocol code sequence asks for the step's protocol codes.
        step.newSequence(PROTOCOL_CODE_SEQUENCE);
    }

    public WorklistQuery setAccessionNumber(String value) {
        // Matches at the top level of the keys, next to the patient keys.
        return setKey(keys, Tag.AccessionNumber, value);
    }

    public WorklistQuery setRequestProcedureID(String value) {
        return setKey(keys, REQUESTED_PROCEDURE_ID, value);
    }

    public WorklistQuery setModality(String value) {
        // Modality, station AE title and start date match inside the step item, not at the top
        // level.
        return setKey(step, Tag.Modality, value);
    }

    public WorklistQuery setScheduledStationAETitle(String value) {
        return setKey(step, SCHEDULED_STATION_AET, value);
    }

    public WorklistQuery setScheduledProcedureStepStartDate(String value) {
        return setKey(step, STEP_START_DATE, date(value));
    }

    public List<WorklistData> getQueryResult() {
        // One WorklistData per answer, in the order received; Stream.toList gives an unmodifiable
        // list.
        return find().stream().map(WorklistQuery::parseWorklist).toList();
    }

    private static String text(Attributes attributes, int tag) {
        // An absent attribute reads as "" rather than null.
        return attributes.getString(tag, "");
    }

    private static List<Attributes> items(Attributes attributes, int tag) {
        List<Attributes> items = attributes.getSequence(tag);
        // An absent sequence reads as an empty list, so the loops over it just skip.
        return items == null ? List.of() : items;
    }

    /**
     * Reads a worklist or query answer; what it lacks stays empty.
     */
    public static WorklistData parseWorklist(Attributes attributes) {
        // Each field is filled through text, items, codes or references, so a missing attribute
        // gives "" and a missing sequence an empty, modifiable list.
        WorklistData data = new WorklistData();
        data.setPatientName(new PersonData().setName(text(attributes, Tag.PatientName)));
        data.setPatientID(text(attributes, Tag.PatientID));
        data.setPatientIssuerOfPatientID(text(attributes, Tag.IssuerOfPatientID));
        data.setPatientBirthDate(text(attributes, Tag.PatientBirthDate));
        data.setPatientSex(text(attributes, Tag.PatientSex));
        data.setPatientWeight(text(attributes, Tag.PatientWeight));
        data.setPatientState(text(attributes, PATIENT_STATE));
        data.setPregnancyStatus(text(attributes, Tag.PregnancyStatus));
        data.setMedicalAlerts(text(attributes, Tag.MedicalAlerts));
        data.setAllergies(text(attributes, Tag.Allergies));
        data.setAdditionalPatientHistory(text(attributes, Tag.AdditionalPatientHistory));
        data.setAdmissionID(text(attributes, Tag.AdmissionID));
        data.setAdmittingDiagnosesDescription(text(attributes, Tag.AdmittingDiagnosesDescription));
        data.setStudyUID(text(attributes, Tag.StudyInstanceUID));
        data.setStudyAccessionNumber(text(attributes, Tag.AccessionNumber));
        data.setReferringPhysicianName(new PersonData().setName(text(attributes, Tag.ReferringPhysicianName)));
        data.setRequestedProcedureID(text(attributes, REQUESTED_PROCEDURE_ID));
        data.setRequestedProcedureDescription(text(attributes, REQUESTED_PROCEDURE_DESCRIPTION));
        data.setRequestedProcedureCodeSequence(codes(attributes, REQUESTED_PROCEDURE_CODE_SEQUENCE));
        data.setReferencedStudySequence(references(attributes, Tag.ReferencedStudySequence));
        data.setReferencedPatientSequence(references(attributes, Tag.ReferencedPatientSequence));
        List<ScheduledSQData> steps = new ArrayList<>();
        // Each step item becomes one ScheduledSQData, including its own protocol codes.
        for (Attributes item : items(attributes, SCHEDULED_STEP_SEQUENCE)) {
            ScheduledSQData stepData = new ScheduledSQData();
            stepData.setModality(text(item, Tag.Modality));
            stepData.setScheduledProcedureStepStartDate(text(item, STEP_START_DATE));
            stepData.setScheduledProcedureStepStartTime(text(item, STEP_START_TIME));
            stepData.setScheduledProcedureStepDescription(text(item, STEP_DESCRIPTION));
            stepData.setScheduledProcedureStepID(text(item, STEP_ID));
            stepData.setScheduledProtocolCodeSequence(codes(item, PROTOCOL_CODE_SEQUENCE));
            steps.add(stepData);
        }
        data.setScheduledProcedureStepSequence(steps);
        return data;
    }

    private static List<CodeSQData> codes(Attributes attributes, int tag) {
        // The four code fields of each item, "" where absent. An ArrayList is used so
        // removeInvalidCodes can prune it.
        List<CodeSQData> codes = new ArrayList<>();
        for (Attributes item : items(attributes, tag)) {
            CodeSQData code = new CodeSQData();
            code.setCodeValue(text(item, 0x00080100));
            code.setCodingSchemeDesignator(text(item, 0x00080102));
            code.setCodingSchemeVersion(text(item, 0x00080103));
            code.setCodeMeaning(text(item, 0x00080104));
            codes.add(code);
        }
        return codes;
    }

    private static List<ReferencedSQData> references(Attributes attributes, int tag) {
        // Class and instance UID per item, kept in an ArrayList that removeIf can change.
        List<ReferencedSQData> references = new ArrayList<>();
        for (Attributes item : items(attributes, tag)) {
            ReferencedSQData reference = new ReferencedSQData();
            reference.setReferencedSOPClassUID(text(item, 0x00081150));
            reference.setReferencedSOPInstanceUID(text(item, 0x00081155));
            references.add(reference);
        }
        return references;
    }

    /**
     * What the item lacks (patient name and ID, study instance UID) or holds that is not valid
     * for its VR, one text each; empty when the item can be used as it is. Dates may also come
     * as yyyy-MM-dd, as web worklists give them.
     */
    public static List<String> checkWorklistErrors(WorklistData item) {
        List<String> errors = new ArrayList<>();
        // Required checks run first, so missing fields are listed before invalid ones, e.g. an
        // item lacking a Patient ID starts with "Missing Patient ID".
        required(errors, "Patient's Name", item.getPatientName().collectAllNames());
        required(errors, "Patient ID", item.getPatientID());
        required(errors, "Study Instance UID", item.getStudyUID());
        valid(errors, "Patient's Name", item.getPatientName().collectAllNames(), VRs::validVrPN);
        valid(errors, "Patient ID", item.getPatientID(), VRs::validVrLO);
        valid(errors, "Issuer of Patient ID", item.getPatientIssuerOfPatientID(), VRs::validVrLO);
        // Only the checked value is converted; the item keeps its date as given, e.g. "1980-05-17"
        // is tested after reformatToDateDicom but stays unchanged.
        valid(errors, "Patient's Birth Date", item.getPatientBirthDate(),
                date -> VRs.validVrDA(DateTimeUtils.reformatToDateDicom(date)));
        valid(errors, "Patient's Sex", item.getPatientSex(), VRs::validVrCS);
        valid(errors, "Patient's Weight", item.getPatientWeight(), VRs::validVrDS);
        valid(errors, "Pregnancy Status", item.getPregnancyStatus(), VRs::validVrUS);
        valid(errors, "Study Instance UID", item.getStudyUID(), VRs::validVrUI);
        valid(errors, "Accession Number", item.getStudyAccessionNumber(), VRs::validVrSH);
        valid(errors, "Referring Physician's Name", item.getReferringPhysicianName().collectAllNames(), VRs::validVrPN);
        valid(errors, "Requested Procedure ID", item.getRequestedProcedureID(), VRs::validVrSH);
        valid(errors, "Requested Procedure Description", item.getRequestedProcedureDescription(), VRs::validVrLO);
        return errors;
    }

    private static void required(List<String> errors, String name, String value) {
        if (value == null || value.isEmpty()) {
            errors.add("Missing " + name);
        }
    }

    private static void valid(List<String> errors, String name, String value, Predicate<String> check) {
        // Null values are skipped, so absence is reported only by required; an empty string still
        // goes through the check.
        if (value != null && !check.test(value)) {
            errors.add("Invalid " + name + ": " + value);
        }
    }

    /**
     * Drops the sequence items that hold a value not valid for its VR: scheduled steps, codes
     * and references.
     */
    public static void removeInvalidWorklistItems(WorklistData wl) {
        // A null worklist is ignored.
        if (wl == null) {
            return;
        }
        // Steps are filtered first, so codes are cleaned only in steps that remain; a step goes if
        // any of its five values fails. All lists here must be modifiable, as the ones
        // parseWorklist builds are.
        wl.getScheduledProcedureStepSequence().removeIf(step -> !VRs.validVrCS(step.getModality())
                || !VRs.validVrDA(step.getScheduledProcedureStepStartDate())
                || !VRs.validVrTM(step.getScheduledProcedureStepStartTime())
                || !VRs.validVrLO(step.getScheduledProcedureStepDescription())
                || !VRs.validVrSH(step.getScheduledProcedureStepID()));
        wl.getScheduledProcedureStepSequence().forEach(step -> removeInvalidCodes(step.getScheduledProtocolCodeSequence()));
        removeInvalidCodes(wl.getRequestedProcedureCodeSequence());
        // One predicate serves both reference sequences; a reference goes if either UID fails.
        Predicate<ReferencedSQData> invalidReference = reference -> !VRs.validVrUI(reference.getReferencedSOPClassUID())
                || !VRs.validVrUI(reference.getReferencedSOPInstanceUID());
        wl.getReferencedStudySequence().removeIf(invalidReference);
        wl.getReferencedPatientSequence().removeIf(invalidReference);
    }

    private static void removeInvalidCodes(List<CodeSQData> codes) {
        // A code is dropped if any of its four values fails its VR check.
        codes.removeIf(code -> !VRs.validVrSH(code.getCodeValue()) || !VRs.validVrSH(code.getCodingSchemeDesignator())
                || !VRs.validVrSH(code.getCodingSchemeVersion()) || !VRs.validVrLO(code.getCodeMeaning()));
    }
}
