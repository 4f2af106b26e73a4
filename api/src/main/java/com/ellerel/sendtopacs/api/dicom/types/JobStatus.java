package com.ellerel.sendtopacs.api.dicom.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Job status.
 *
 * @param <T> the type parameter
 */
public class JobStatus<T> extends BaseJobStatus {

    /**
     * Both lists are final and created once, so the setters change them in place rather than
     * replace them.
     */
    private final List<T> completedFiles = new ArrayList<>();

    private final List<T> failedFiles = new ArrayList<>();

    /**
     * Gets completed files.
     *
     * @return the completed files
     */
    public List<T> getCompletedFiles() {
        // Returns the live list itself, not a copy. Anything done with it after return happens
        // outside this lock.
        synchronized (completedFiles) {
            return completedFiles;
        }
    }

    /**
     * Sets completed file.
     *
     * @param completedFile the completed file
     */
    public void setCompletedFile(T completedFile) {
        // Appends one entry. Repeated calls keep duplicates.
        synchronized (failedFiles) {
            completedFiles.add(completedFile);
        }
    }

    /**
     * Sets completed files.
     *
     * @param files the completed files
     */
    public void setCompletedFiles(List<T> files) {
        // Replaces the whole contents. A null argument makes addAll throw after the list has
        // already been cleared.
        synchronized (failedFiles) {
            completedFiles.clear();
            completedFiles.addAll(files);
        }
    }

    /**
     * Gets failed files.
     *
     * @return the failed files
     */
    public List<T> getFailedFiles() {
        synchronized (failedFiles) {
            return failedFiles;
        }
    }

    /**
     * Sets failed file.
     *
     * @param failedFile the failed file
     */
    public void setFailedFile(T failedFile) {
        // Appends one entry. Repeated calls keep duplicates.
        synchronized (failedFiles) {
            failedFiles.add(failedFile);
        }
    }

    /**
     * Sets failed files.
     *
     * @param files the failed files
     */
    public void setFailedFiles(List<T> files) {
        // Replaces the whole contents. A null argument throws after the list has been cleared.
        synchronized (failedFiles) {
            failedFiles.clear();
            failedFiles.addAll(files);
        }
    }


    /**
     * While there is no error and no completion time, only the list sizes are printed. Once either
     * is set, the full lists and timestamps are printed.
     */
    @Override
    public String toString() {
        if (getError().isEmpty() && getCompleted().isEmpty()) {
            return "{jobType='" + getJobType() + '\'' + ", total=" + getTotal() + ", processed=" + getProcessed() + ", completedFiles=" + completedFiles.size() + ", failedFiles=" + failedFiles.size() + '}';
        } else {
            return "{" + "completedFiles=" + completedFiles + ", failedFiles=" + failedFiles + ", jobType='" + getJobType() + '\'' + ", total=" + getTotal() + ", processed=" + getProcessed() + ", started='" + getStarted() + '\'' + ", completed='" + getCompleted() + '\'' + ", error='" + getError() + '\'' + '}';
        }
    }
}
