/*
 * Unchecked exception that carries only a message, with no wrapped cause.
 */
package com.ellerel.sendtopacs.api.exception;

public class BadJsonException extends RuntimeException {
    public BadJsonException(String msg) {
        super(msg);
    }
}
