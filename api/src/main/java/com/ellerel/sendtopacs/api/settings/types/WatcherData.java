/*
 * Holds settings for one watched directory: a failed directory, a timeout, a retry count and retry
 * delay, a pacsId, flags for auto-forwarding and for removing files after a successful send, and a
 * map of tag update patterns.
 */
package com.ellerel.sendtopacs.api.settings.types;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class WatcherData {
    private String id = "";
    private String directory = "";
    private boolean autoForward;
    private String failedDirectory = "";
    private long timeout = 600_000L;
    private int retryCount = 3;
    private long retryTimeout = 2_000L;
    private String pacsId = "";
    private boolean removeFilesAfterSuccessfulSend;
    private Map<String, String> tagUpdatePattern = new HashMap<>();
}
