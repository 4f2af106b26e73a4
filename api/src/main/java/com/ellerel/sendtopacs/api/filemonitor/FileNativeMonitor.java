/*
 * Watches a directory for newly created entries with the platform WatchService on a background
 * thread and passes regular files to the callback in batches. Each creation event adds the
 * resolved path to a shared synchronized set and asks runAction for a worker; a single worker
 * drains the set through takeFiles until a snapshot comes back empty. The watch thread stops when
 * the service is closed, the thread is interrupted or the key stops being valid. It then closes
 * the service. Only files created after start are reported, and there is no polling interval.
 */
package com.ellerel.sendtopacs.api.filemonitor;

import com.ellerel.sendtopacs.api.settings.types.WatcherData;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ThreadUtils;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileNativeMonitor extends BaseFileMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(FileNativeMonitor.class);
    private final Path directory;
    private final Consumer<Set<Path>> actionForFiles;
    private Thread monitor;
    private WatchService watchService = null;
    private WatchKey watchKey;
    private final Set<Path> files = Collections.synchronizedSet(new HashSet<>());
    private Thread action;

    public FileNativeMonitor(Path directory, Consumer<Set<Path>> actionForFiles) {
        this.directory = directory;
        this.actionForFiles = actionForFiles;
    }

    @Override
    public boolean start() {
        // watchService doubles as the running flag: non-null means already started, and
        // closeNativeWatcher sets it back to null.
        if (watchService != null) {
            return true;
        }
        if (!initWatcher()) {
            return false;
        }
        monitor = new Thread(() -> {
            try {
                runWatcher();
                // runWatcher catches its own exceptions, so this cancel is normally reached before
                // the finally closes the service.
                watchKey.cancel();
            } catch (Exception e) {
                LOG.error("Fails native monitor:{}", directory, e);
            } finally {
                closeNativeWatcher();
            }
        });
        monitor.start();
        return true;
    }

    private boolean initWatcher() {
        if (!PathUtils.pathExist(directory)) {
            LOG.debug("Native monitor directory:{} do not exist", directory);
            close();
            return false;
        }
        try {
            watchService = FileSystems.getDefault().newWatchService();
            // Only creation is registered; changes to existing files and deletions produce no
            // events.
            watchKey = directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
            return true;
        } catch (Exception e) {
            LOG.error("Fails to watch directory:{}", directory, e);
            closeNativeWatcher();
            return false;
        }
    }

    private void closeNativeWatcher() {
        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException e) {
                LOG.trace(e.getMessage(), e);
            }
            watchService = null;
        }
    }

    private void runWatcher() {
        try {
            WatchKey key;
            do {
                if (Thread.interrupted()) {
                    return;
                }
                // take blocks until a key is signalled; closing the service from another thread
                // makes it throw ClosedWatchServiceException, which is how the loop ends on
                // shutdown.
                key = watchService.take();
                if (key == null) {
                    return;
                }
                // After the events are read, reset re-arms the key; it returns false once the
                // directory can no longer be watched, which ends the loop.
                for (WatchEvent<?> watchEvent : key.pollEvents()) {
                    checkEvent(watchEvent);
                }
            } while (key.reset());
        } catch (ClosedWatchServiceException ex) {
            LOG.trace(ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            LOG.trace(ex.getMessage(), ex);
            // Restores the interrupted status that was cleared when take threw.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    private void checkEvent(WatchEvent<?> event) {
        WatchEvent.Kind<?> kind = event.kind();
        // OVERFLOW events can arrive even though only creation was registered; they are dropped
        // here.
        if (kind != StandardWatchEventKinds.ENTRY_CREATE) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            WatchEvent<Path> ev = (WatchEvent<Path>) event;
            // The event context is a name relative to the watched directory, so it is resolved
            // against it; a name "a.dcm" in directory "in" becomes "in/a.dcm".
            Path found = directory.resolve(ev.context());
            LOG.debug("Native monitor accepted file:{}", found);
            // The check runs when the event is handled, so a created subdirectory is skipped and a
            // file already deleted by then is not queued.
            if (Files.isRegularFile(found)) {
                files.add(found);
                runAction();
            }
        } catch (Exception ex) {
            LOG.error("Native monitor failed to resolve {}", event);
        }
    }

    private void runAction() {
        // Only one action runs at a time; it goes on while files are added meanwhile, and it ends
        // under the same lock as this check, so no file is left waiting for another event.
        synchronized (files) {
            if (ThreadUtils.threadAlive(action)) {
                return;
            }
            action = new Thread(() -> {
                Set<Path> newFiles;
                while (!(newFiles = takeFiles()).isEmpty()) {
                    actionForFiles.accept(newFiles);
                }
            });
            action.start();
        }
    }

    /**
     * Takes a snapshot and removes only those paths, so files added during the copy stay for the
     * next pass. An empty snapshot ends the action.
     */
    private Set<Path> takeFiles() {
        synchronized (files) {
            Set<Path> newFiles = new LinkedHashSet<>(files);
            files.removeIf(newFiles::contains);
            if (newFiles.isEmpty()) {
                action = null;
            }
            return newFiles;
        }
    }

    private void stopMonitor() {
        closeNativeWatcher();
        if (monitor != null) {
            LOG.info("Close native monitor");
            ThreadUtils.closeThread(monitor, 5000L);
        }
    }

    private void stopAction() {
        if (action != null) {
            ThreadUtils.closeThread(action, 1000L);
        }
    }

    @Override
    public boolean isTheSame(WatcherData item) {
        // Only the directory is compared; this monitor has no timeout, so the item's timeout plays
        // no part.
        return Objects.equals(directory, Paths.get(item.getDirectory()));
    }

    @Override
    public void close() {
        // Closing the service first wakes the watch thread blocked in take, so it can finish while
        // closeThread waits for it.
        closeNativeWatcher();
        // The worker is stopped after the service is closed, so no new events can queue further
        // files for it.
        stopAction();
        stopMonitor();
        ThreadUtils.closeThread(monitor, 5000L);
    }
}
