/*
 * Keeps one mutable JobStatus per service instance, along with the helpers that reset it, record a
 * failure and mark the service as closed. initStatus clears the lists, counters, times and error
 * for a new run, and completeWithError stamps the error and a completion time. close only sets the
 * flag read by isCloseService.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.sendtopacs.api.dicom.types.JobStatus;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;

public class StatusService<T> extends BaseService implements AutoCloseable {
    private boolean closeService = false;

    public boolean isCloseService() {
        return closeService;
    }

    private final JobStatus<T> status = new JobStatus<>();

    public JobStatus<T> getStatus() {
        return status;
    }

    public void initStatus() {
        closeService = false;
        status.getCompletedFiles().clear();
        status.getFailedFiles().clear();
        status.setCompleted("");
        status.setStarted("");
        status.setError("");
        status.setProcessed(0);
        status.setTotal(0);
    }

    public void completeWithError(String error) {
        status.setError(error);
        status.setCompleted(DateTimeUtils.currentDateTime());
    }

    /**
     * Uses the exception's class name when its message is null or empty, so a bare
     * NullPointerException gives "java.lang.NullPointerException".
     */
    public String getErrorMessage(Throwable th) {
        final String message = th.getMessage();
        return Common.isEmpty(message) ? th.getClass().getName() : message;
    }

    @Override
    public void close() {
        closeService = true;
    }
}
