/*
 * Progress record for a job: its type, the number of items in total and processed so far, and
 * started, completed and error text, all empty or 0 by default.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The type Base job status.
 */
@Getter
@Setter
@ToString
public class BaseJobStatus {

    private String jobType = "";

    private int total;

    private int processed;

    private String started = "";

    private String completed = "";

    private String error = "";

}
