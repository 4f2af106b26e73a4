/*
 * Watches a directory by polling on a background thread. It records the files present at start,
 * then after each timeout lists the directory again and hands the regular files it has not seen
 * before to the callback as one ordered set. Seen paths stay in oldFiles and are pruned once they
 * no longer exist, so a file deleted and later recreated under the same path is reported again.
 * start refuses to run on a demo license or with a missing directory, and close stops the thread
 * and forgets the seen files.
 */
package com.ellerel.sendtopacs.api.filemonitor;

import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.types.WatcherData;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ThreadUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileManualMonitor extends BaseFileMonitor {


    private static final Logger LOG = LoggerFactory.getLogger(FileManualMonitor.class);
    private final Path directory;
    private final Consumer<Set<Path>> actionForFiles;
    private final long timeout;
    private Thread monitor;
    private final Set<Path> oldFiles = new LinkedHashSet<>();

    public FileManualMonitor(Path directory, long timeout, Consumer<Set<Path>> actionForFiles) {
        this.directory = directory;
        this.timeout = timeout;
        this.actionForFiles = actionForFiles;
    }

    @Override
    public boolean start() {
        // A live thread means polling already runs, so a repeated call starts nothing and still
        // reports success.
        if (ThreadUtils.threadAlive(monitor)) {
            return true;
        }
        if (InfoService.isDemo()) {
            LOG.debug("Manual monitor will not run on DEMO license");
            close();
            return false;
        }
        if (!PathUtils.pathExist(directory)) {
            LOG.debug("Manual monitor directory:{} do not exist", directory);
            close();
            return false;
        }
        LOG.info("Manually monitor directory:{}", directory);
        monitor = new Thread(this::monitor);
        monitor.start();
        return true;
    }

    private void monitor() {
        try {
            // Files already present at start are only recorded and never passed to the callback;
            // this first pass adds directories as well, which the later regular-file check would
            // skip anyway.
            PathUtils.checkFilesInDirectory(directory, oldFiles::add);
            while (!Thread.currentThread().isInterrupted()) {
                Set<Path> foundFiles = new LinkedHashSet<>();
                // When ThreadUtils.sleep returns false the thread ends without another scan.
                if (!ThreadUtils.sleep(timeout)) {
                    return;
                }
                // Pruning before the scan lets a path that vanished during the sleep and came back
                // be counted as new in this same pass.
                clean();
                PathUtils.checkFilesInDirectory(directory, filePath -> {
                    if (!oldFiles.contains(filePath)) {
                        if (Files.isRegularFile(filePath)) {
                            LOG.debug("Manual file monitor accepted file:{}", filePath);
                            foundFiles.add(filePath);
                            oldFiles.add(filePath);
                        }
                    }
                });
                // Files found in one pass go to the callback as a single batch, and an empty pass
                // makes no call.
                if (!foundFiles.isEmpty()) {
                    actionForFiles.accept(foundFiles);
                }
                clean();
            }
        } catch (Exception e) {
            LOG.error("Fails start manual file monitor:{}", directory, e);
        }
    }

    private void stopMonitor() {
        if (monitor != null) {
            LOG.info("Close manual monitor");
            ThreadUtils.closeThread(monitor, 5000L);
        }
    }

    @Override
    public boolean isTheSame(WatcherData item) {
        // Both the directory and the timeout must match, so a changed polling interval makes this
        // monitor count as different from the item.
        return Objects.equals(directory, item.getDirectory()) &&
                timeout == item.getTimeout();
    }

    @Override
    public void close() {
        stopMonitor();
        oldFiles.clear();
        ThreadUtils.closeThread(monitor, 5000L);
    }

    public void clean() {
        oldFiles.removeIf(item -> !PathUtils.pathExist(item));
    }

    public Path getDirectory() {
        return directory;
    }

    public Consumer<Set<Path>> getActionForFiles() {
        return actionForFiles;
    }

    public long getTimeout() {
        return timeout;
    }

    public Thread getMonitor() {
        return monitor;
    }

    public Set<Path> getOldFiles() {
        return oldFiles;
    }
}
