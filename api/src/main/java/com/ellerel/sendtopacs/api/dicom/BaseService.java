/*
 * A base for DICOM services that holds the station settings and derives the temp root and the
 * local AE title from them. It also offers a static check that marks files to skip. setSettings
 * has to be called before getRootTempDir or getLocalAet, since both read through settings
 * directly.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.sendtopacs.api.dicom.types.BaseServiceDeviceData;
import com.ellerel.sendtopacs.api.files.types.BaseFileData;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;

import lombok.Getter;

public class BaseService {
    @Getter
    private StationSettings settings;

    public void setSettings(StationSettings settings) {
        this.settings = settings;
    }

    public Path getRootTempDir() {
        return settings.getPrivateConfigData().getTempDir();
    }

    /**
     * A non-empty AE title in the request wins and is returned as given; an empty one falls back
     * to the station's configured AET.
     */
    public String getLocalAet(BaseServiceDeviceData data) {
        if (!data.getLocalAet().isEmpty())
            return data.getLocalAet();
        return settings.getSettings().getStation().getAet();
    }

    /**
     * Returns true and records the reason on fileData; existence is checked first, so a missing
     * file never reaches the name check.
     */
    public static boolean skipCommonFile(BaseFileData fileData, Path filePath, String jobType) {
        if (!PathUtils.pathExist(filePath)) {
            fileData.setMessage("Skip " + jobType + " - file do not exist");
            return true;
        }
        if (Config.skipFileName(filePath)) {
            fileData.setMessage("Skip " + jobType + " - bad file name");
            return true;
        }

        return false;
    }
}
