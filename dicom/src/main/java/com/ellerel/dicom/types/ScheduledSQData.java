package com.ellerel.dicom.types;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One item of the Scheduled Procedure Step Sequence of a worklist answer.
 */
@Getter
@Setter
@ToString
public class ScheduledSQData {

    private String modality = "";
    private String scheduledProcedureStepStartDate = "";
    private String scheduledProcedureStepStartTime = "";
    private String scheduledProcedureStepDescription = "";
    private String scheduledProcedureStepID = "";
    /**
     * Starts as an empty list, so it can be iterated until a setter replaces it.
     */
    private List<CodeSQData> scheduledProtocolCodeSequence = new ArrayList<>();
}
