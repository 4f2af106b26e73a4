/*
 * Watches configured directories and forwards the DICOM files found in them to a PACS device.
 * start keeps one FileManualMonitor per eligible watcher directory in the monitors map, keyed by
 * path, and each monitor hands batches of paths to autoForward. autoForward scans each path and
 * groups its DICOM results by source path. It then optionally decompresses the files and rewrites
 * tags, and sends everything as one batch with retries. Afterwards, sources whose files failed go
 * to the failed directory, and sent sources may be deleted. Temporary copies under the root temp
 * directory are removed along the way, and close shuts down and clears every monitor.
 */
package com.ellerel.sendtopacs.api.files;

import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.library.dcm4che.ChangeTag;
import com.ellerel.dicom.library.dcm4che.Config;
import com.ellerel.dicom.library.dcm4che.DICOM;
import com.ellerel.sendtopacs.api.dicom.Decompress;
import com.ellerel.sendtopacs.api.dicom.Forward;
import com.ellerel.sendtopacs.api.dicom.ToDicom;
import com.ellerel.sendtopacs.api.dicom.types.ForwardData;
import com.ellerel.sendtopacs.api.dicom.types.JobStatus;
import com.ellerel.sendtopacs.api.filemonitor.BaseFileMonitor;
import com.ellerel.sendtopacs.api.filemonitor.FileManualMonitor;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.files.types.ScannedData;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.sendtopacs.api.settings.types.PacsDeviceData;
import com.ellerel.sendtopacs.api.settings.types.WatcherData;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.uid.Product;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ThreadUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes auto forward files
 */
public class FileAutoForward extends BaseFileMonitor {
    private static final Logger LOG = LoggerFactory.getLogger(FileAutoForward.class);
    private final Map<Path, FileManualMonitor> monitors = new HashMap<>();
    /**
     * Matches placeholders such as "{0010,0020}": group 0 is the whole placeholder and group 1 the
     * "gggg,eeee" hex pair without braces.
     */
    private final Pattern pattern = Pattern.compile("\\{([0-9a-fA-F]{4},[0-9a-fA-F]{4})}");

    public FileAutoForward(StationSettings settings) {
        setSettings(settings);
    }

    /**
     * Starts file monitor
     *
     * @return <code>true</code> on success
     */
    @Override
    public boolean start() {
        // On a demo license any monitors already running are closed, so none are left active.
        if (InfoService.isDemo()) {
            LOG.debug("Auto forward monitor will not run on DEMO license");
            close();
            return false;
        }
        // A watcher qualifies only if its directory is non-blank and exists, auto forward is on,
        // and its PACS device can be resolved.
        List<WatcherData> watched = getSettings().getSettings().getWatcher().stream()
                .filter(item -> Common.isNotBlank(item.getDirectory())
                        && Files.isDirectory(Paths.get(item.getDirectory()))
                        && item.isAutoForward()
                        && deviceExist(item))
                .toList();
        // Monitors of directories that are no longer auto-forwarded are closed.
        closeOthers(monitors, watched.stream().map(item -> Paths.get(item.getDirectory())).collect(Collectors.toSet()));
        // A monitor whose settings are unchanged is kept running. A changed one has already been
        // closed by isTheSame and is replaced here.
        watched.forEach(item -> {
            Path filePath = Paths.get(item.getDirectory());
            if (!isTheSame(item, filePath)) {
                FileManualMonitor m = new FileManualMonitor(filePath, item.getTimeout(), files -> autoForward(item, files));
                // Only monitors that started are stored. A failed one is closed at once and not
                // retried until the next start.
                if (m.start()) {
                    monitors.put(filePath, m);
                } else {
                    m.close();
                }
            }
        });
        // True when at least one monitor is running, counting monitors kept from an earlier start.
        return !monitors.isEmpty();
    }

    /**
     * Any exception from getPacsDevice counts as a missing device, which excludes the watcher.
     */
    private boolean deviceExist(WatcherData item) {
        try {
            getSettings().getPacsDevice(item.getPacsId());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true only when a monitor exists for the path and reports the same settings. A
     * monitor with other settings is closed and removed, so the caller creates a new one.
     */
    private boolean isTheSame(WatcherData item, Path filePath) {
        BaseFileMonitor monitor = monitors.get(filePath);
        if (monitor != null) {
            if (monitor.isTheSame(item)) {
                return true;
            } else {
                monitor.close();
                monitors.remove(filePath);
            }
        }
        return false;
    }

    /**
     * Runs as the monitor callback. Each path in the batch is scanned separately, but all accepted
     * files are sent together in one batch.
     */
    private void autoForward(WatcherData data, Set<Path> files) {
        Map<Path, List<FileDataExtDicom>> scannedDataList = new HashMap<>();
        files.forEach(file -> {
            PathUtils.waitFileFree(file);
            ScannedData scannedData = new ScannedData();
            FileScanner.scanFiles(scannedData, file, getRootTempDir(), false, DateTimeUtils.fileToDateTime(file));
            processFoundFiles(scannedDataList, scannedData, data, file);
        });
        // Paths without DICOM files were already moved to the failed directory by
        // processFoundFiles, so there is nothing left to do.
        if (scannedDataList.isEmpty()) {
            return;
        }
        PacsDeviceData deviceData = getSettings().getPacsDevice(data.getPacsId());
        // With invalid device data nothing is sent, and no source is moved or deleted.
        if (deviceData.valid()) {
            // Decompression and tag updates change the per-source lists in place, so sendData and
            // processSendFiles see the rewritten files.
            if (deviceData.isDecompress()) {
                scannedDataList.forEach((key, value) -> decompress(value));
            }
            if (!data.getTagUpdatePattern().isEmpty()) {
                scannedDataList.forEach((key, value) -> updateTags(value, data.getTagUpdatePattern()));
            }
            // sendData returns only the files that still fail after all attempts. processSendFiles
            // maps them back to their sources by id.
            List<FileData> failedFiles = sendData(data, getSettings().getSettings().getStation().getAet(), deviceData, scannedDataList);
            processSendFiles(data, scannedDataList, failedFiles);
        }
    }

    /**
     * Only scan results of type "DICOM" are accepted. A source with none is moved to the failed
     * directory, and rejected results are deleted only when they lie under the temp root.
     */
    private void processFoundFiles(Map<Path, List<FileDataExtDicom>> scannedDataList, ScannedData scannedData, WatcherData data, Path file) {
        List<FileDataExtDicom> foundFiles = new ArrayList<>();
        List<FileDataExtDicom> notAcceptedFiles = new ArrayList<>();
        scannedData.getFiles().forEach(item -> {
            if ("DICOM".equals(item.getFileType())) {
                foundFiles.add(item);
            } else {
                notAcceptedFiles.add(item);
            }
        });
        if (foundFiles.isEmpty()) {
            processFailedFiles(data, file, "No DICOM files");
        } else {
            scannedDataList.put(file, foundFiles);
        }
        if (!notAcceptedFiles.isEmpty()) {
            notAcceptedFiles.forEach(item -> removeFileIfInTemp(item.getPath()));
        }
    }

    /**
     * If decompression throws, the list is left unchanged, so the original files are sent instead.
     */
    private void decompress(List<FileDataExtDicom> files) {
        List<FileDataExtDicom> completed;
        try (Decompress decompress = new Decompress()) {
            decompress.setSettings(getSettings());
            decompress.convert(files);
            JobStatus<FileDataExtDicom> status = decompress.getStatus();
            LOG.debug("Auto forward decompress status:{}", status);
            completed = new ArrayList<>(status.getCompletedFiles());
        } catch (Exception e) {
            LOG.error("Auto forward failed to decompress:{}", files, e);
            return;
        }
        // Each completed item replaces the entry with the same id and is appended at the end, so
        // list order can change. Entries with no completed counterpart stay as they were.
        completed.forEach(item -> files.stream()
                .filter(file -> file.getId().equals(item.getId()))
                .findFirst()
                .ifPresent(file -> {
                    files.remove(file);
                    files.add(item);
                    removeFileIfInTemp(file.getPath());
                }));
    }

    /**
     * Deletes only paths under the temp root, so files in the watched directory are never removed
     * here.
     */
    private void removeFileIfInTemp(String filePath) {
        Path tempRootDir = getRootTempDir();
        Path sourcePath = Paths.get(filePath);
        if (Utils.isInRootDir(tempRootDir, sourcePath)) {
            PathUtils.deletePathWithEmptyDirectoryInRoot(tempRootDir, sourcePath);
        }
    }

    /**
     * Builds one ChangeTag per configured key. Keys rejected by getTag (result 0) are skipped, and
     * if none remain the files are left untouched.
     */
    private void updateTags(List<FileDataExtDicom> files, Map<String, String> tagUpdatePattern) {
        Config config = new Config();
        config.setProduct(Product.MEDDREAM_SENDTOPACS);
        config.setVersion(ConfigConstants.SOFTWARE_VERSION);
        config.getModifyTags().clear();
        tagUpdatePattern.forEach((key, value) -> {
            int keyTag = getTag(key);
            if (keyTag != 0) {
                config.getModifyTags().put(keyTag, getChangeTag(value));
            }
        });
        if (config.getModifyTags().isEmpty()) {
            return;
        }

        files.forEach(item -> {
            Path sourcePath = Paths.get(item.getPath());
            Path tempRootDir = getRootTempDir();
            // Each file gets its own random subdirectory under the temp root for the rewritten
            // copy.
            Path tempDir = tempRootDir.resolve(com.ellerel.sendtopacs.api.settings.Config.generateRandomName());
            Path dicomPath = Utils.getTempPath(tempRootDir, tempDir, sourcePath, "up");
            try {
                DICOM dicom = new DICOM(config);
                // On success the previous file is removed only if it was a temp copy, and the item
                // then points at the new file. On any failure, including OutOfMemoryError, the
                // item keeps its old path and is sent unmodified.
                dicom.updateTags(sourcePath, dicomPath, config.getModifyTags());
                removeFileIfInTemp(item.getPath());
                LOG.debug("Auto forward update DICOM with changes:{}->{}", sourcePath, dicomPath);
                item.setPath(dicomPath.toString());
                item.setName(dicomPath.getFileName().toString());
            } catch (Exception | OutOfMemoryError e) {
                LOG.error("Auto forward failed to update DICOM with changes:{}  {}-> {}",
                        config.getModifyTags(), sourcePath, dicomPath, e);
            }
        });
    }

    /**
     * Strips the comma and parses the tag as hex. For example, "0010,0020" becomes "00100020",
     * which is 0x00100020 = 1048608. The value 0 marks a rejected tag.
     */
    private int getTag(String tag) {
        if (acceptTag(tag)) {
            return Integer.parseInt(tag.replace(",", ""), 16);
        } else {
            return 0;
        }
    }

    /**
     * Validates DICOM tag
     *
     * @param tag DICOM tag, format "0000,0000"
     * @return is tag valid
     */
    public static boolean acceptTag(String tag) {
        CommonValidator.validateAdditionalTag(tag);
        VR vr = ToDicom.getVr(tag);
        // A tag is accepted only when ToDicom resolves a VR for it and that VR has an entry in
        // VR_LIST.
        return vr != null && ToDicom.VR_LIST.containsKey(vr.toString());
    }

    /**
     * The returned ChangeTag gets the dataset and the tag being changed. Each placeholder is
     * replaced by that tag's string from the same dataset, or by an empty string when it is
     * absent. For example, "ID-{0010,0020}" with 0010,0020 = "123" gives "ID-123".
     */
    private ChangeTag getChangeTag(String patternString) {
        return new ChangeTag((dataTags, dataTag) -> {
            // Used only in log lines. For example, 0x00100010 formats as "00100010".
            String tagHex = String.format("%08X", dataTag);
            String value = patternString;
            Matcher m = pattern.matcher(value);
            while (m.find()) {
                int foundTag = Integer.parseInt(m.group(1).replace(",", ""), 16);
                String tagValue = dataTags.getString(foundTag);
                if (tagValue == null) {
                    tagValue = "";
                }
                value = value.replace(m.group(0), tagValue);
            }
            LOG.debug("Auto forward update tag:{}, pattern:{}, value:{}", tagHex, patternString, value);
            // If the built value fails the VR check of the target tag, the tag's current value is
            // returned, so it stays unchanged.
            if (!validValue(dataTag, value)) {
                LOG.error("Tag:{} value:{} is not valid - do not change", tagHex, value);
                value = dataTags.getString(dataTag);
            }
            return value;
        });
    }

    /**
     * The VR comes from the dictionary, using the private creator of the tag. The value passes
     * only when VR_LIST holds a predicate for that VR and the predicate accepts it.
     */
    private boolean validValue(int dataTag, String value) {
        VR vr = ElementDictionary.vrOf(dataTag, new BaseAttributes().getPrivateCreator(dataTag));
        return vr != null
                && ToDicom.VR_LIST.containsKey(vr.toString())
                && ToDicom.VR_LIST.get(vr.toString()).test(value);
    }

    /**
     * Files from all sources are flattened into one batch. After each attempt the batch is
     * replaced by the files that failed in it.
     */
    private List<FileData> sendData(WatcherData data, String stationAet, PacsDeviceData deviceData, Map<Path, List<FileDataExtDicom>> scannedDataList) {
        List<FileData> files = new ArrayList<>();
        scannedDataList.forEach((key, value) -> files.addAll(value));
        // A retry count below 1 is treated as 1, so at least one attempt is always made.
        int repeatCount = data.getRetryCount();
        if (repeatCount < 1) {
            repeatCount = 1;
        }
        int count = 0;
        while (true) {
            List<FileData> failedFiles = forward(stationAet, deviceData, files);
            files.clear();
            if (!failedFiles.isEmpty()) {
                files.addAll(failedFiles);
            }
            count++;
            // The loop ends when nothing fails or ThreadUtils.sleep returns false. A sleep follows
            // every failing attempt, including the last. For example, with retryCount 3 and
            // constant failures: attempt 1, sleep, count 1; attempt 2, sleep, count 2; attempt 3,
            // sleep, count 3, then stop.
            if (files.isEmpty() || !ThreadUtils.sleep(data.getRetryTimeout())) {
                break;
            }
            LOG.error("Auto forward failed to send:{}, repeat:{}", files, count);
            if (count >= repeatCount || files.isEmpty()) {
                break;
            }
        }
        if (!files.isEmpty()) {
            LOG.error("Auto forward failed to send:{}", files);
        }
        return files;
    }

    /**
     * Handles only sources whose path string starts with the monitored directory. For example,
     * directory /in and source /in/a/b.dcm give "a/b.dcm". That path is copied to failed/a/b.dcm,
     * a reason file failed/a/b.dcm_reason.txt is written, and the source is then deleted within
     * the monitored directory.
     */
    private void processFailedFiles(WatcherData data, Path source, String message) {
        Path monitoredDirectory = Paths.get(data.getDirectory());
        if (!source.toString().startsWith(monitoredDirectory.toString())) {
            return;
        }
        String partPath = source.toString().replace(monitoredDirectory.toString(), "");
        // Drops a leading separator of either style so that resolve treats the part as relative to
        // the failed directory.
        if (partPath.startsWith("\\") || partPath.startsWith("/")) {
            partPath = partPath.substring(1);
        }
        Path destination = Paths.get(data.getFailedDirectory()).resolve(partPath);
        PathUtils.copyFiles(source, destination);
        Path reasonPath = Paths.get(data.getFailedDirectory()).resolve(partPath + "_reason.txt");
        PathUtils.setPathContent(reasonPath, "Failed:" + source + ", reason:" + message);
        PathUtils.deletePathWithEmptyDirectoryInRoot(monitoredDirectory, source);
        LOG.debug("Auto forward copy failed files from:{}, to:{}, reason:{}", source, destination, reasonPath);
    }

    /**
     * A source with any failed file id is moved to the failed directory with one message line per
     * failed file, and temp copies of those failed files are removed. Otherwise, when removal
     * after a successful send is on, the source and its temp files are deleted.
     */
    private void processSendFiles(WatcherData data, Map<Path, List<FileDataExtDicom>> scannedDataList, List<FileData> failedFiles) {
        Path monitoredDirectory = Paths.get(data.getDirectory());
        scannedDataList.forEach((key, value) -> {
            List<FileData> failed = failedFiles.stream()
                    .filter(item -> existInList(item, value))
                    .toList();
            if (!failed.isEmpty()) {
                StringBuilder messages = new StringBuilder();
                failed.forEach(item -> {
                    messages.append("\nSend failed for:").append(item);
                    removeFileIfInTemp(item.getPath());
                });
                processFailedFiles(data, key, messages.toString());
            } else {
                if (data.isRemoveFilesAfterSuccessfulSend()) {
                    PathUtils.deletePathWithEmptyDirectoryInRoot(monitoredDirectory, key);
                    value.forEach(item -> removeFileIfInTemp(item.getPath()));
                }
            }
        });
    }

    /**
     * Matching uses ids, not paths, because decompression and tag updates change file paths.
     */
    private boolean existInList(FileData file, List<FileDataExtDicom> files) {
        return files.stream().anyMatch(item -> file.getId().equals(item.getId()));
    }

    /**
     * Each attempt uses a new Forward, which try-with-resources closes.
     */
    private List<FileData> forward(String stationAet, PacsDeviceData deviceData, List<FileData> files) {
        JobStatus<FileData> status;
        LOG.debug("Auto forward send files:{}", files);
        try (Forward forward = new Forward()) {
            forward.setSettings(getSettings());
            ForwardData data = new ForwardData();
            data.setLocalAet(stationAet);
            data.setDeviceData(deviceData);
            data.getFiles().addAll(files);
            forward.send(data);
            status = forward.getStatus();
        } catch (Exception e) {
            LOG.error("Auto forward failed to send:{}", files, e);
            // If the forward throws, a copy of the whole batch is returned as failed, so the retry
            // loop, which clears the batch, resends all of it.
            return new ArrayList<>(files);
        }
        LOG.debug("Auto forward status:{}", status);
        String error = status.getError();
        // A status error without per-file failures marks the whole batch as failed, with copies
        // that carry the error message. Otherwise the status failures are returned, and an empty
        // list means success.
        if (Common.isNotEmpty(error) && Common.isEmpty(status.getFailedFiles())) {
            return files.stream().map(item -> {
                FileData newItem = new FileData(item);
                newItem.setMessage(error);
                return newItem;
            }).toList();
        } else {
            return status.getFailedFiles();
        }
    }

    /**
     * Frees the resources
     */
    @Override
    public void close() {
        // The map is cleared after closing, so a later start creates every monitor again.
        monitors.forEach((key, value) -> value.close());
        monitors.clear();
    }
}
