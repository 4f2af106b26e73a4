/*
 * Holds application-wide configuration: directory paths, two URLs, service and log-cleanup flags,
 * sets of file extensions and file names, and three timeouts. Each set starts empty and each
 * string empty, while the paths start null. Two of the timeout getters enforce a floor of 10 by
 * rewriting the field when it is read, so a value stored below 10 reads back as 10.
 */
package com.ellerel.sendtopacs.api.settings.types;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ConfigData {
    private Path licDir;

    private String licUrl = "";

    private String statisticUrl = "";

    private Path zip7Path;
    private Path tempDir;
    private Path settingsDir;

    private boolean asService = false;
    private boolean cleanLogAfterClose = true;

    private Set<String> skipFileExt = new HashSet<>();
    private Set<String> skipFileNames = new HashSet<>();

    private Set<String> supportImageFileExt = new HashSet<>();
    private Set<String> supportVideoFileExt = new HashSet<>();
    private Set<String> supportPdfFileExt = new HashSet<>();
    private Set<String> supportArchiveFileExt = new HashSet<>();

    private Set<String> supportDICOMFileExt = new HashSet<>();

    private Set<String> informationModelTs = new HashSet<>();

    private int convertVideoTimeout = 600;
    private int convertImageTimeout = 30;
    private int fileInfoTimeout = 10;

    // Clamps the stored timeout to a minimum of 10
    public int getConvertVideoTimeout() {
        // If a setter stores 3, the first read raises the field itself to 10 and returns 10.
        if (convertVideoTimeout < 10)
            convertVideoTimeout = 10;

        return convertVideoTimeout;
    }

    // Clamps the stored timeout to a minimum of 10
    public int getConvertImageTimeout() {
        if (convertImageTimeout < 10)
            convertImageTimeout = 10;

        return convertImageTimeout;
    }
}
