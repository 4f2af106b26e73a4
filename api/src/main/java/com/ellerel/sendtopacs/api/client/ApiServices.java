/*
 * Exposes static entry points that take JSON strings: a PACS echo, a worklist query, and a
 * convert-and-forward pipeline. convertDicomSend parses and validates a ConvertAndSend request and
 * fills empty patient, study and modality fields from the worklist or station settings. It then
 * expands the input paths into file records, converts image and video files, runs DICOM conversion
 * and forwards the result only if conversion reported no error. Afterwards it deletes
 * temp-directory files and merges both job statuses into results keyed by the original input
 * paths. Every call shares one lazily built StationSettings, and getTempDirectory and
 * convertDicomSend read that field directly, so getSettings must have run first.
 */
package com.ellerel.sendtopacs.api.client;

import com.ellerel.dicom.types.ScheduledSQData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.client.types.ConvertAndSend;
import com.ellerel.sendtopacs.api.dicom.DicomConvert;
import com.ellerel.sendtopacs.api.dicom.EchoService;
import com.ellerel.sendtopacs.api.dicom.Forward;
import com.ellerel.sendtopacs.api.dicom.ToDicom;
import com.ellerel.sendtopacs.api.dicom.WorklistService;
import com.ellerel.sendtopacs.api.dicom.types.EchoServiceData;
import com.ellerel.sendtopacs.api.dicom.types.ForwardData;
import com.ellerel.sendtopacs.api.dicom.types.JobStatus;
import com.ellerel.sendtopacs.api.files.Convert;
import com.ellerel.sendtopacs.api.files.FileScanner;
import com.ellerel.sendtopacs.api.files.FilesRemover;
import com.ellerel.sendtopacs.api.files.types.BaseFileData;
import com.ellerel.sendtopacs.api.files.types.ConvertFileData;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.files.types.ScannedData;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.ObjectUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Utility class with static methods helpful to use the client API. */
public final class ApiServices {
    private static final Logger LOG = LoggerFactory.getLogger(ApiServices.class);
    /**
     * Created lazily by getSettings, under its lock, and shared by every static call.
     */
    private static StationSettings settings = null;

    private ApiServices() {
    }

    /** Close API. */
    public static void close() {
        // Only delegates to ClientServices.cleanLogs; the cached settings field is left as it is,
        // so later calls reuse it.
        ClientServices.cleanLogs();
    }

    /**
     * Synchronized on the class, so concurrent first calls build one instance; the private config
     * data is set before loadSettingsData runs.
     */
    private static synchronized StationSettings getSettings() {
        if (settings == null) {
            settings = new StationSettings();
            settings.setPrivateConfigData(Config.getPrivateData(null));
            settings.loadSettingsData();
        }
        return settings;
    }

    /**
     * Ping PACS SCP.
     *
     * @param jsonString echo service data json string.
     * @return status.
     */
    public static Object makeEcho(String jsonString) {
        EchoServiceData data = ObjectUtils.parseJson(jsonString, EchoServiceData.class);
        CommonValidator.nullBadJsonFormat(data);
        // An empty local AET in the request falls back to the station AET from the shared
        // settings.
        if (Common.isEmpty(data.getLocalAet()))
            data.setLocalAet(getSettings().getSettings().getStation().getAet());
        return EchoService.makeEcho(data);
    }

    /**
     * Worklist query.
     *
     * @param jsonString worklist data json string.
     * @return DICOM worklist data items.
     */
    public static Object worklist(String jsonString) {
        WorklistService wl = new WorklistService();
        wl.setSettings(getSettings());
        List<Map<String, Object>> ret = wl.jsonToWorklistMap(jsonString);
        // A single result is unwrapped to its map, while zero or several results come back as the
        // list, so callers must handle both shapes: one match gives a Map, none gives an empty
        // List.
        if (ret.size() == 1)
            return ret.get(0);
        return ret;
    }

    /**
     * Convert to DICOM and Forward.
     *
     * @param jsonString File DICOM conversion (independent) information and scp information data json string.
     * @return Files job status.
     */
    public static JobStatus<BaseFileData> convertDicomSend(String jsonString) {
        ConvertAndSend data = ObjectUtils.parseJson(jsonString, ConvertAndSend.class);
        CommonValidator.nullBadJsonFormat(data);
        // Called for its side effect: the code below uses the static settings field directly,
        // which stays null until getSettings has run.
        getSettings();
        LOG.debug("Convert to DICOM and Forward:{}", data);

        // The request needs either a device id or inline device data; only inline data is checked
        // against the settings.
        if (Common.isEmpty(data.getDeviceId()) && data.getDeviceData() == null)
            throw new IllegalArgumentException("Missing device data");
        CommonValidator.validateInstitutionName(data.getInstitutionName());
        CommonValidator.validateStationName(data.getStationName());
        if (data.getDeviceData() != null)
            settings.validateDevice(data.getDeviceData());

        // Order matters: the DICOM fields are filled first, then fillFileData expands and rewrites
        // the file list, and the originals are captured before convertImagesAndVideo overwrites
        // path, name and type on entries of data.getFiles().
        fillDicomData(data);
        fillFileData(data);
        List<FileDataExtDicom> originalFiles = getOriginalFiles(data);

        //CONVERT JPG...
        Set<String> filesToRemove = convertImagesAndVideo(data);

        //DICOM CONVERT
        JobStatus<FileDataExtDicom> statusConvert;
        // Conversion exceptions are logged at trace level and swallowed; the outcome is read from
        // converter.getStatus() before try-with-resources closes the converter.
        try (DicomConvert converter = new DicomConvert()) {
            try {
                converter.setSettings(settings);
                converter.convert(data);
            } catch (Exception e) {
                LOG.trace("Ignore error", e);
            }
            statusConvert = converter.getStatus();
        }
        LOG.debug("Convert status:{}", statusConvert);

        //REMOVE COMBINED AND TEMP FILES
        filesToRemove.addAll(getPathsListInTemp(data.getFileList()));
        filesToRemove.addAll(getPathsInTemp(statusConvert.getCompletedFiles()));

        //FORWARD
        JobStatus<FileData> statusForward = null;
        // With a convert error there is no forward and no deletion, and the merge receives a null
        // forward status.
        if (Common.isEmpty(statusConvert.getError())) {
            LOG.debug("Converted and send status:{}", statusConvert);
            // Forwarding also needs a non-empty completed value, an empty error and at least one
            // completed file.
            if (!statusConvert.getCompleted().isEmpty() && statusConvert.getError().isEmpty() && !statusConvert.getCompletedFiles().isEmpty()) {
                try (Forward send = new Forward()) {
                    try {
                        send.setSettings(settings);
                        send.send(getForwardData(data, statusConvert));
                    } catch (Exception e) {
                        LOG.trace("Ignore error", e);
                    }
                    statusForward = send.getStatus();
                }

                //REMOVE COMPLETED AND FAILED FROM TEMP
                filesToRemove.addAll(getPathsInTemp(statusForward.getFailedFiles()));
                filesToRemove.addAll(getPathsInTemp(statusForward.getCompletedFiles()));
            }
            LOG.debug("Forward status:{}", statusForward);

            if (!filesToRemove.isEmpty()) {
                FilesRemover remover = new FilesRemover();
                remover.setSettings(settings);
                remover.remove(new ArrayList<>(filesToRemove));
            }
        }

        //MERGE STATUS
        return mergeConvertAndForward(originalFiles, statusConvert, statusForward);
    }

    /**
     * Collects into a set, so duplicate paths collapse to one.
     */
    private static Set<String> getPaths(List<? extends FileData> items) {
        return items.stream().map(BaseFileData::getPath).collect(Collectors.toSet());
    }

    /**
     * A path is kept when its string contains the temp directory string anywhere, not only as a
     * prefix.
     */
    private static Set<String> getPathsInTemp(List<? extends FileData> items) {
        String tempDirectory = getTempDirectory().toString();
        return items.stream().map(BaseFileData::getPath).filter(item -> item.contains(tempDirectory)).collect(Collectors.toSet());
    }

    private static Set<String> getPathsListInTemp(List<String> items) {
        String tempDirectory = getTempDirectory().toString();
        return items.stream().filter(item -> item.contains(tempDirectory)).collect(Collectors.toSet());
    }

    /**
     * Builds one entry per existing file record, plus one per file-list path not already among
     * those records' paths, with its id from Utils.getCRC of the path. Example: files [a] and
     * fileList [a, b] give entries a and b, where b gets a CRC id.
     */
    private static List<FileDataExtDicom> getOriginalFiles(ConvertAndSend data) {
        List<FileDataExtDicom> originalFiles = new ArrayList<>();
        List<String> originalFilesPreparedForConvert = new ArrayList<>();
        data.getFiles().forEach(item -> {
            originalFiles.add(new FileDataExtDicom(item));
            originalFilesPreparedForConvert.add(item.getPath());
        });
        data.getFileList().forEach(filePath -> {
            if (!originalFilesPreparedForConvert.contains(filePath)) {
                FileDataExtDicom item = new FileDataExtDicom();
                item.setId(Utils.getCRC(filePath));
                item.setPath(filePath);
                originalFiles.add(item);
            }
        });
        originalFilesPreparedForConvert.clear();
        return originalFiles;
    }

    /**
     * Selects files whose type is IMAGE or VIDEO, compared case-insensitively, and runs Convert on
     * them. Each completed result overwrites name, type, path and transfer syntax on the matching
     * request entry, and its new path is queued for deletion. Exceptions are logged and swallowed,
     * returning whatever was collected so far.
     */
    private static Set<String> convertImagesAndVideo(ConvertAndSend data) {
        Set<String> filesToRemove = new HashSet<>();
        List<FileDataExt> files = data.getFiles().stream().filter(item -> {
            String type = item.getFileType().toUpperCase(Locale.ROOT);
            return "IMAGE".equals(type) || "VIDEO".equals(type);
        }).map(FileDataExt::new).toList();
        if (files.isEmpty())
            return filesToRemove;
        ConvertFileData convertData = new ConvertFileData();
        convertData.setFiles(files);
        LOG.debug("Files to convert:{}", convertData);
        try (Convert converter = new Convert()) {
            converter.setSettings(settings);
            converter.convert(convertData);
            JobStatus<FileDataExt> status = converter.getStatus();
            LOG.debug("Completed convert:{}", status);
            status.getCompletedFiles().forEach(item -> {
                // Matches by id, taking the first request entry; results whose id matches no entry
                // are ignored.
                FileDataExt found = data.getFiles().stream().filter(itemExist -> itemExist.getId().equals(item.getId())).findFirst().orElse(null);
                if (found != null) {
                    found.setName(item.getName());
                    found.setFileType(item.getFileType());
                    found.setPath(item.getPath());
                    found.setTransferSyntax(item.getTransferSyntax());
                    filesToRemove.add(item.getPath());
                }
            });
        } catch (Exception e) {
            LOG.debug("Failed convert", e);
        }
        return filesToRemove;
    }

    /**
     * Only fills an empty modality. A comma-separated station modality yields its first element,
     * e.g. "US,OT" gives "US"; for "," alone split returns an empty array, so the whole string is
     * kept.
     */
    private static void setSettingsModality(ConvertAndSend data) {
        if (!data.getModality().isEmpty())
            return;
        String modality = getSettings().getSettings().getStation().getModality();
        if (modality.contains(",")) {
            String[] modalities = modality.split(",");
            if (modalities.length > 0)
                modality = modalities[0];
        }
        data.setModality(modality);
    }

    /**
     * Fill patient and study data, from worklist (if available).
     *
     * @param data convert to dicom data
     */
    public static void fillDicomData(ConvertAndSend data) {
        // Fields already set on the request are never overwritten. Without a usable worklist,
        // fillNonWlData handles everything; otherwise the first scheduled step supplies modality,
        // description and study id. The study id then falls back to the requested procedure id and
        // the modality to the station setting.
        WorklistData wl = data.getWorklist();
        if (!ToDicom.hasWl(wl)) {
            fillNonWlData(data);
            return;
        }

        List<ScheduledSQData> items = wl.getScheduledProcedureStepSequence();
        if (!items.isEmpty()) {
            ScheduledSQData item = items.get(0);
            if (data.getModality().isEmpty())
                data.setModality(item.getModality());
            if (data.getStudyDescription().isEmpty())
                data.setStudyDescription(item.getScheduledProcedureStepDescription());
            if (data.getStudyId().isEmpty())
                data.setStudyId(item.getScheduledProcedureStepID());
        }
        if (data.getStudyId().isEmpty())
            data.setStudyId(wl.getRequestedProcedureID());
        setSettingsModality(data);
    }

    /**
     * Assign default or empty entities when no worklist data is available
     *
     * @param data dicom convert data
     */
    public static void fillNonWlData(ConvertAndSend data) {
        // Sets the modality first, then copies accession number and patient fields into empty
        // request fields whenever a worklist object exists, even one that ToDicom.hasWl rejected.
        setSettingsModality(data);
        WorklistData wl = data.getWorklist();
        if (wl == null)
            return;

        if (data.getAccessionNumber().isEmpty())
            data.setAccessionNumber(wl.getStudyAccessionNumber());
        if (data.getPatientId().isEmpty())
            data.setPatientId(wl.getPatientID());
        if (data.getPatientName().isEmpty())
            data.setPatientName(wl.getPatientName());
        if (data.getPatientBirthDate().isEmpty())
            data.setPatientBirthDate(wl.getPatientBirthDate());
        if (data.getPatientSex().isEmpty())
            data.setPatientSex(wl.getPatientSex());
    }

    /**
     * Reads the static field without the lazy init, so getSettings must already have run or this
     * throws NullPointerException.
     */
    private static Path getTempDirectory() {
        return settings.getPrivateConfigData().getTempDir();
    }

    /**
     * Scans each non-empty path into the temp directory and appends the found records to
     * data.getFiles(). The file list is then rebuilt: for a directory, several results, or one
     * result at a different path, the scanned paths replace the input path; otherwise the input
     * path is kept. Example: a folder of 3 files gives 3 scanned paths; an empty folder adds
     * nothing.
     */
    private static void fillFileListData(ConvertAndSend data) {
        Path tempDirectory = getTempDirectory();
        List<String> originalFiles = new ArrayList<>();
        data.getFileList().stream().filter(file -> !Common.isEmpty(file)).forEach(item -> {
            Path itemPath = Paths.get(item);
            ScannedData result = new ScannedData();
            final String fileDateTime = DateTimeUtils.fileToDateTime(itemPath);
            FileScanner.scanFiles(result, itemPath, tempDirectory, false, fileDateTime);
            boolean includeOriginal = Files.isDirectory(itemPath);
            if (!result.getFiles().isEmpty()) {
                data.getFiles().addAll(result.getFiles());
                // The get(0) call is reached only when exactly one result exists, because the size
                // check short-circuits first.
                includeOriginal = includeOriginal || result.getFiles().size() > 1 || !result.getFiles().get(0).getPath().equals(itemPath.toString());
                if (includeOriginal) {
                    originalFiles.addAll(getPaths(result.getFiles()));
                }
            }
            if (!includeOriginal) {
                originalFiles.add(item);
            }
        });
        data.setFileList(originalFiles);
    }

    /**
     * Fill prepared file data
     *
     * @param data files prepared to forward
     */
    public static void fillFileData(ConvertAndSend data) {
        // This method is public, so it ensures the settings exist before getTempDirectory reads
        // them.
        getSettings();

        // With a non-empty file list, the existing file records are not prepared here; scanned
        // records are only appended to them.
        if (!data.getFileList().isEmpty()) {
            fillFileListData(data);
            return;
        }

        Path tempDirectory = getTempDirectory();
        // Records with an empty path are skipped. An empty id defaults to the path's CRC, and the
        // date-time to the file's own. Only when prepareFile yields exactly one result are its id
        // and metadata copied, replacing the CRC id; the path itself stays unchanged.
        data.getFiles().forEach(item -> {
            if (!item.getPath().isEmpty()) {
                if (item.getId().isEmpty())
                    item.setId(Utils.getCRC(item.getPath()));
                ScannedData result = new ScannedData();
                Path filePath = Paths.get(item.getPath());
                String fileDateTime = item.getDateTime();
                if (fileDateTime.isEmpty())
                    fileDateTime = DateTimeUtils.fileToDateTime(filePath);
                FileScanner.prepareFile(result, filePath, tempDirectory, false, fileDateTime);
                if (result.getFiles().size() == 1) {
                    FileDataExtDicom foundItem = result.getFiles().get(0);
                    item.setId(foundItem.getId());
                    item.setName(foundItem.getName());
                    item.setFileType(foundItem.getFileType());
                    item.setSopClassUid(foundItem.getSopClassUid());
                    item.setTransferSyntax(foundItem.getTransferSyntax());
                }
            }
        });
    }

    /**
     * Create Forward data from full convert and Forward data
     *
     * @param data   original dicom and forward data
     * @param status convert status
     * @return Dicom and Forward data
     */
    public static ForwardData getForwardData(ConvertAndSend data, JobStatus<FileDataExtDicom> status) {
        // Forwards completed conversions first, then every request file whose id is neither
        // completed nor failed in conversion. Example: files a, b, c with a completed and b failed
        // yields a's converted file plus c.
        ForwardData forward = new ForwardData();
        forward.setDeviceId(data.getDeviceId());
        forward.setDeviceData(data.getDeviceData());
        forward.setLocalAet(data.getLocalAet());

        List<FileData> files = new ArrayList<>(status.getCompletedFiles());
        boolean hasFailed = !status.getFailedFiles().isEmpty();
        data.getFiles().forEach(item -> {
            final String id = item.getId();
            boolean found = inList(id, files);
            // The failed list is searched only when it is non-empty.
            if (!found && hasFailed) {
                found = inList(id, status.getFailedFiles());
            }
            if (!found) {
                files.add(item);
            }
        });
        forward.setFiles(files);
        return forward;
    }

    private static boolean inList(String id, List<? extends FileData> files) {
        return files.stream().anyMatch(itemExist -> itemExist.getId().equals(id));
    }

    /**
     * Merge convert and forward job status, and break it in to multiple statuses
     *
     * @param originalFiles original files data
     * @param statusConvert convert status
     * @param statusForward forward status
     * @return merged multiple statuses
     */
    public static JobStatus<BaseFileData> mergeConvertAndForward(List<FileDataExtDicom> originalFiles, JobStatus<FileDataExtDicom> statusConvert, JobStatus<FileData> statusForward) {
        // Started time always comes from conversion. Without a forward status, counts and
        // completed files come from conversion. With one, job types are joined by "_" and counts
        // and completed files come from the forward. Forward failures are added unless their id
        // already failed in conversion.
        JobStatus<BaseFileData> status = new JobStatus<>();
        String error = statusConvert.getError();
        status.setStarted(statusConvert.getStarted());
        List<FileData> failedList = new ArrayList<>(statusConvert.getFailedFiles());
        List<FileData> completedList = new ArrayList<>();
        if (statusForward == null) {
            status.setJobType(statusConvert.getJobType());
            status.setCompleted(statusConvert.getCompleted());
            status.setProcessed(statusConvert.getProcessed());
            status.setTotal(statusConvert.getTotal());
            completedList.addAll(statusConvert.getCompletedFiles());
        } else {
            status.setJobType(statusConvert.getJobType() + "_" + statusForward.getJobType());
            // Errors are joined with ", " only when both are non-empty, e.g. "A" and "B" give "A,
            // B", while "" and "B" give "B".
            if (!error.isEmpty() && !statusForward.getError().isEmpty()) {
                error += ", ";
            }
            error += statusForward.getError();
            status.setCompleted(statusForward.getCompleted());
            status.setProcessed(statusForward.getProcessed());
            status.setTotal(statusForward.getTotal());
            statusForward.getFailedFiles().stream().filter(item -> !inList(item.getId(), failedList)).forEach(failedList::add);
            completedList.addAll(statusForward.getCompletedFiles());
        }
        // When the total is positive, every original file that appears in neither list is reported
        // failed; the skipped message is set only when there is no error text.
        if (status.getTotal() > 0) {
            boolean noErrors = error.isEmpty();
            originalFiles.forEach(item -> {
                synchronized (failedList) {
                    if (!inList(item.getId(), completedList) && !inList(item.getId(), failedList)) {
                        FileData failedItem = new FileData();
                        failedItem.setId(item.getId());
                        if (noErrors) {
                            failedItem.setMessage("Skipped - file not found or not supported");
                        }
                        failedItem.setPath(item.getPath());
                        failedList.add(failedItem);
                    }
                }
            });
        }
        // Failed and completed entries are mapped back to original input paths before being
        // returned.
        status.setFailedFiles(getBaseData(failedList, originalFiles));
        status.setCompletedFiles(getBaseData(completedList, originalFiles));
        status.setError(error);
        return status;
    }

    /**
     * Copies each entry's message, and its path unless an original file shares its id, in which
     * case that original path is used, so callers see input paths rather than temp outputs.
     */
    private static List<BaseFileData> getBaseData(List<? extends FileData> data, List<FileDataExtDicom> originalFiles) {
        List<BaseFileData> result = new ArrayList<>();
        data.forEach(item -> {
            String filePath = item.getPath();
            FileData found = originalFiles.stream().filter(itemExist -> itemExist.getId().equals(item.getId())).findFirst().orElse(null);
            if (found != null) {
                filePath = found.getPath();
            }
            BaseFileData newItem = new BaseFileData();
            newItem.setMessage(item.getMessage());
            newItem.setPath(filePath);
            result.add(newItem);
        });
        return result;
    }
}
