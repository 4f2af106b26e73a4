package com.ellerel.sendtopacs.api.files.types;

/**
 * The outcome of converting one file; a failure carries its message.
 */
public enum ConvertStatus {
    CONVERT_SUCCESS,
    CONVERT_FAILED,
    CONVERT_SKIP;

    /**
     * Stored on the enum constant itself, so every user of that constant sees the last message
     * set.
     */
    private String message = "";

    public String getMessage() {
        return message;
    }

    /**
     * Sets the message and returns the constant itself, so it can be returned in one step.
     */
    public ConvertStatus setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }
}
