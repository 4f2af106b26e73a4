/*
 * Deletes files and directories that lie inside the root temporary directory, and cleans that
 * directory while keeping the entries the settings exclude. Deleting a single file also removes
 * the directories above it that it leaves empty, up to the temp root but not including it.
 */
package com.ellerel.sendtopacs.api.files;

import com.ellerel.sendtopacs.api.dicom.BaseService;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.utils.Common;
import com.ellerel.utils.PathUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FilesRemover extends BaseService {
    public void remove(List<String> filePaths) {
        log.debug("Remove files:{}", filePaths);
        Path rootTempPath = getRootTempDir();
        filePaths.forEach(file -> remove(file, rootTempPath));
    }

    private void remove(String filePath, Path rootTempPath) {
        if (Common.isEmpty(filePath)) {
            log.error("File not found:{}", filePath);
            return;
        }
        Path rootPath = rootTempPath.toAbsolutePath().normalize();
        Path file = Paths.get(filePath).toAbsolutePath().normalize();
        // Both paths are made absolute and normalized first, and Path.startsWith compares whole
        // name elements. So "temp/../etc/x" and a sibling directory named "temp2" are both
        // rejected.
        if (!file.startsWith(rootPath)) {
            log.error("File not from temp:{}", filePath);
            return;
        }
        log.debug("Remove:{}", filePath);
        List<String> exclude = Config.getExcludeFiles(file, getSettings().getSettingsPath());
        if (!Files.isDirectory(file)) {
            PathUtils.deletePath(file);
            removeEmptyDirTree(file.getParent(), rootPath, exclude);
        }
        else {
            PathUtils.deleteDirectory(file, true, exclude);
        }
    }

    private boolean removeEmptyDirTree(Path parentPath, Path rootTempPath, List<String> exclude) {
        boolean correctPath = true;
        // Stops at null, at any path outside the temp root, and at the root itself. Otherwise an
        // empty directory that is deleted leads on to its parent: for temp/a/b/file, b is removed,
        // then a, and the walk stops at temp.
        if (parentPath == null || !parentPath.startsWith(rootTempPath) || parentPath.equals(rootTempPath))
            correctPath = false;
        if (correctPath && PathUtils.isDirEmpty(parentPath) && PathUtils.deleteDirectory(parentPath, false, exclude))
            return removeEmptyDirTree(parentPath.getParent(), rootTempPath, exclude);
        return false;
    }

    public void cleanTemp() {
        Path filePath = getRootTempDir();
        if (!PathUtils.cleanDirectory(filePath, Config.getExcludeFiles(filePath, getSettings().getSettingsPath())))
            log.error("Failed clean directory:{}", filePath);
    }
}
