package com.ellerel.sendtopacs.api.exception;

/**
 * A job or service that failed. Unchecked, so it can be thrown without a throws clause.
 */
public class FailedException extends RuntimeException {

    public FailedException(String message) {
        super(message);
    }

    public FailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public FailedException(Throwable cause) {
        // A null cause gives a null message instead of throwing.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
