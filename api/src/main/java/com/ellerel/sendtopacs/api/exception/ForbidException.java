/*
 * Unchecked exception built from a message alone; it keeps no cause.
 */
package com.ellerel.sendtopacs.api.exception;

public class ForbidException extends RuntimeException {

    public ForbidException(String message) {
        super(message);
    }
}
