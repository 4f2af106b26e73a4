package com.ellerel.dicom;

/**
 * A DICOM service that failed: the association, or the peer's answer.
 */
public class DicomToolServiceException extends RuntimeException {

    /**
     * Unchecked, so the service methods need not declare it.
     */
    public DicomToolServiceException(String message) {
        super(message);
    }

    public DicomToolServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
