package com.ellerel.dicom.exceptions;

/**
 * A DICOM file that could not be read or written.
 */
public class IODException extends RuntimeException {

    /**
     * Unchecked; write() wraps both I/O and runtime failures in it.
     */
    public IODException(String message, Throwable cause) {
        super(message, cause);
    }
}
