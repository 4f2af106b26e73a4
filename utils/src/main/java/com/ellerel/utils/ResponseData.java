package com.ellerel.utils;

/**
 * The HTTP status and body text of one answer, as HttpRequests gives it.
 */
public class ResponseData {

    /**
     * Stays 0 when no answer arrived.
     */
    private int status;
    /**
     * null after a 204 or a failed request.
     */
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
