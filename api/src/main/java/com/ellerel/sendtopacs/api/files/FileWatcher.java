/*
 * Watches the configured directories and queues supported new files for scanning. start() brings
 * the set of monitors in line with the settings: a manual monitor for directories on network
 * drives, a native one otherwise, and an existing monitor is kept when its kind and settings have
 * not changed. Each monitor passes batches of files to addFile, which scans them into the shared
 * scannedData under its lock. getStatus empties that buffer under the same lock, so each call
 * returns what arrived since the previous one, and close() stops all monitors and clears the
 * buffer.
 */
package com.ellerel.sendtopacs.api.files;

import com.ellerel.sendtopacs.api.dicom.BaseService;
import com.ellerel.sendtopacs.api.filemonitor.BaseFileMonitor;
import com.ellerel.sendtopacs.api.filemonitor.FileManualMonitor;
import com.ellerel.sendtopacs.api.filemonitor.FileNativeMonitor;
import com.ellerel.sendtopacs.api.files.types.BaseFileData;
import com.ellerel.sendtopacs.api.files.types.ScannedData;
import com.ellerel.sendtopacs.api.files.types.WatcherStatus;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.types.WatcherData;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FileWatcher extends BaseService implements AutoCloseable {
    /**
     * Buffer written by monitor callbacks and emptied by getStatus and close; every access in this
     * class holds the lock on this object.
     */
    private final ScannedData scannedData = new ScannedData();
    /**
     * One monitor per watched directory, keyed by its path; start() keeps this map in step with
     * the settings.
     */
    private final Map<Path, BaseFileMonitor> monitors = new HashMap<>();

    public WatcherStatus getStatus() {
        WatcherStatus status = new WatcherStatus();
        synchronized (scannedData) {
            ScannedData scannedDataClone = new ScannedData();
            scannedDataClone.getStudies().addAll(scannedData.getStudies());
            scannedDataClone.getFiles().addAll(scannedData.getFiles());

            // Removing what was just copied empties the buffer, so the next call sees only files
            // and studies scanned after this one.
            scannedData.getFiles().removeIf(item -> scannedDataClone.getFiles().contains(item));
            scannedData.getStudies().removeIf(item -> scannedDataClone.getStudies().contains(item));

            status.setScannedData(scannedDataClone);
            status.getScannedData().getFiles().sort(Comparator.comparing(BaseFileData::getPath));
            // Running means at least one monitor started and is still registered.
            status.setRunning(!monitors.isEmpty());
        }
        if (log.isDebugEnabled() && !status.getScannedData().getFiles().isEmpty())
            log.debug("Monitor status:{}", status);

        return status;
    }

    public boolean start() {
        // A demo license stops every monitor and clears the buffer before start refuses to run.
        if (InfoService.isDemo()) {
            log.debug("Monitor will not run on DEMO license");
            close();
            return false;
        }

        List<WatcherData> monitorDirectories = getSettings().getSettings().getWatcher();
        // With no directories configured, all existing monitors are freed and start reports false.
        if (monitorDirectories.isEmpty() && !monitors.isEmpty()) {
            monitors.forEach((key, value) -> value.close()); // free all
            monitors.clear();
            return false;
        }

        String networkDirectories = BaseFileMonitor.getNetworkDirectoryList();
        // Only existing directories that are not set to auto-forward get a monitor. For example,
        // an entry with an empty path or one pointing at a missing folder is skipped here.
        List<WatcherData> watched = monitorDirectories.stream().filter(item -> !item.getDirectory().isEmpty() &&
                        Files.isDirectory(Paths.get(item.getDirectory())) && !item.isAutoForward()).toList();
        // Monitors of directories that are no longer watched here (removed, deleted or switched to
        // auto-forward) are closed.
        BaseFileMonitor.closeOthers(monitors, watched.stream().map(item -> Paths.get(item.getDirectory())).collect(Collectors.toSet()));
        watched.forEach(item -> {
            Path filePath = Paths.get(item.getDirectory());
            boolean manual = BaseFileMonitor.isNetworkDrive(networkDirectories, filePath);
            // An unchanged monitor is kept. Otherwise isTheSame has already closed the old one,
            // and a new monitor of the right kind takes its place.
            if (!isTheSame(item, filePath, manual)) {
                if (manual)
                    setManualMonitor(item, filePath);
                else
                    setNativeMonitor(filePath);
            }
        });
        return true;
    }

    /**
     * Returns true only when the registered monitor is the kind the drive needs and matches the
     * item's settings. On any mismatch, such as a directory now on a network drive that still has
     * a native monitor, the old monitor is closed and unregistered so the caller can register a
     * new one.
     */
    private boolean isTheSame(WatcherData item, Path filePath, boolean manual) {
        BaseFileMonitor monitor = monitors.get(filePath);
        if (monitor != null) {
            if (manual && (monitor instanceof FileManualMonitor) && monitor.isTheSame(item))
                return true;
            if (!manual && (monitor instanceof FileNativeMonitor) && monitor.isTheSame(item))
                return true;
            monitor.close();
            monitors.remove(filePath);
        }
        return false;
    }

    private void setManualMonitor(WatcherData item, Path filePath) {
        FileManualMonitor fileMonitor = new FileManualMonitor(filePath, item.getTimeout(), this::addFile);
        // A monitor that fails to start is closed and never registered, so the next start() call
        // tries again.
        if (fileMonitor.start())
            monitors.put(filePath, fileMonitor);
        else
            fileMonitor.close();
    }

    /**
     * Upper-casing with the root locale keeps the extension check independent of the default
     * locale.
     */
    public boolean supportedFile(Path filePath) {
        // filter by file name and extension
        return !Config.skipFileName(filePath) &&
                Config.isSupportedFileExt(PathUtils.getPathExt(filePath).toUpperCase(Locale.ROOT));
    }

    private void setNativeMonitor(Path filePath) {
        FileNativeMonitor fileMonitor = new FileNativeMonitor(filePath, this::addFile);
        if (fileMonitor.start())
            monitors.put(filePath, fileMonitor);
        else
            fileMonitor.close();
    }

    private void addFile(Set<Path> tmpFiles) {
        // Paths that are already gone when the batch arrives are dropped, and the remaining files
        // are handled in parallel.
        tmpFiles.parallelStream().filter(PathUtils::pathExist).forEach(file -> {
            if (supportedFile(file)) {
                // Waiting for the file to be free happens outside the lock, so a file still being
                // written does not hold up status calls or other files.
                PathUtils.waitFileFree(file);
                synchronized (scannedData) {
                    // Scanning is locked because parallel workers, getStatus and close all touch
                    // scannedData.
                    FileScanner.scanFiles(scannedData, file, getRootTempDir(), false, DateTimeUtils.fileToDateTime(file));
                }
            }
        });
    }

    @Override
    public void close() {
        monitors.forEach((key, value) -> value.close());
        monitors.clear();
        // Under the lock that the monitors' callbacks write under.
        synchronized (scannedData) {
            scannedData.getFiles().clear();
            scannedData.getStudies().clear();
        }
    }
}
