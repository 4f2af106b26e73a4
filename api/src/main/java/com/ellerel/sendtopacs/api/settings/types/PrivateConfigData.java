/*
 * Holds three directory paths, for working, temp and settings, all null until set.
 */
package com.ellerel.sendtopacs.api.settings.types;

import java.nio.file.Path;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class PrivateConfigData {
    private Path workingDir;
    private Path tempDir;
    private Path settingsDir;
}
