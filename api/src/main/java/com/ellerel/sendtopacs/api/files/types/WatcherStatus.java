/*
 * Whether any directory monitor is running, plus the scanned data taken in one status call.
 */
package com.ellerel.sendtopacs.api.files.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class WatcherStatus {
    private boolean running;
    private ScannedData scannedData;
}
