/*
 * Holds worklist values on top of the device fields of BaseServiceDeviceData: patient, study,
 * accession, procedure and scheduling values, two wildcard flags, and a root model and model
 * level. Every string starts as the empty string rather than null, so getters on a fresh instance
 * never return null for them. toString prints each of these fields together with the inherited
 * device id, local AET and device data.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import lombok.Getter;
import lombok.Setter;

public class WorklistServiceData extends BaseServiceDeviceData {

    @Setter
    @Getter
    private String studyUID = "";
    @Setter
    @Getter
    private String modality = "";
    @Setter
    @Getter
    private String patientName = "";
    /**
     * The wildcard flags are plain booleans that default to false; this class does not change
     * patientName or patientID when one is set.
     */
    @Setter
    @Getter
    private boolean patientNameWildCard;

    @Setter
    @Getter
    private String patientID = "";
    @Setter
    @Getter
    private boolean patientIdWildCard;

    @Setter
    @Getter
    private String patientBirthDate = "";
    @Setter
    @Getter
    private String studyAccessionNumber = "";
    @Setter
    @Getter
    private String requestedProcedureID = "";
    @Setter
    @Getter
    private String scheduledAet = "";
    @Setter
    @Getter
    private String scheduledProcedureStepStartDate = "";
    @Setter
    @Getter
    private String rootModel = "";
    @Setter
    @Getter
    private String modelLevel = "";

    /**
     * Strings are printed in quotes and booleans bare; the device values come through the
     * inherited getters, and deviceData is rendered by its own toString.
     */
    @Override
    public String toString() {
        return "WorklistServiceData{" +
                "studyUID='" + studyUID + "'" +
                ", modality='" + modality + "'" +
                ", patientName='" + patientName + "'" +
                ", patientNameWildCard=" + patientNameWildCard +
                ", patientID='" + patientID + "'" +
                ", patientIdWildCard=" + patientIdWildCard +
                ", patientBirthDate='" + patientBirthDate + "'" +
                ", studyAccessionNumber='" + studyAccessionNumber + "'" +
                ", requestedProcedureID='" + requestedProcedureID + "'" +
                ", scheduledAet='" + scheduledAet + "'" +
                ", scheduledProcedureStepStartDate='" + scheduledProcedureStepStartDate + "'" +
                ", rootModel='" + rootModel + "'" +
                ", modelLevel='" + modelLevel + "'" +
                ", deviceId='" + getDeviceId() + "'" +
                ", localAet='" + getLocalAet() + "'" +
                ", deviceData=" + getDeviceData() +
                "}";
    }
}
