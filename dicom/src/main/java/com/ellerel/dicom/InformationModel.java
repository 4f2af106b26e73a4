package com.ellerel.dicom;

/**
 * The C-FIND information models (PS3.4 C.6, K.6) with their SOP class UIDs and the level a
 * query at no chosen level asks for.
 */
public enum InformationModel {
    /**
     * The second value is the level used when none is chosen.
     */
    PATIENT_ROOT("1.2.840.10008.5.1.4.1.2.1.1", "PATIENT"),
    STUDY_ROOT("1.2.840.10008.5.1.4.1.2.2.1", "STUDY"),
    PATIENT_STUDY_ONLY("1.2.840.10008.5.1.4.1.2.3.1", "PATIENT"),
    /**
     * Worklist queries have no default level, so the level is null.
     */
    MWL("1.2.840.10008.5.1.4.31", null);

    private final String cuid;
    private final String level;

    InformationModel(String cuid, String level) {
        this.cuid = cuid;
        this.level = level;
    }

    public String getCuid() {
        return cuid;
    }

    public String getLevel() {
        return level;
    }
}
