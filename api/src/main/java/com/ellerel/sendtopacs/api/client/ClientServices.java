/*
 * Exposes a static set of operations that turn JSON request strings into work on the single shared
 * ClientInfo instance. Each background job (forward, decompress, convert, convert to DICOM, DICOM
 * update) follows the same sequence: parse the JSON, close any running job of that kind, reset its
 * status, start a new thread that does the work, and return the status at once, so callers poll
 * the matching get…Status method and can stop the job with its …Close method. Short requests
 * (scanning, thumbnails, tag and media reading, worklist, file removal) build a helper, hand it
 * the shared station settings and return its result directly. close tears down the client and,
 * depending on configuration flags, empties the temp and log directories.
 */
package com.ellerel.sendtopacs.api.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ellerel.converter.types.ConvertData;
import com.ellerel.sendtopacs.api.client.types.ClientData;
import com.ellerel.sendtopacs.api.client.types.ClientInfoData;
import com.ellerel.sendtopacs.api.dicom.DicomRaw;
import com.ellerel.sendtopacs.api.dicom.ToDicom;
import com.ellerel.sendtopacs.api.dicom.WorklistService;
import com.ellerel.sendtopacs.api.dicom.types.DicomAttribute;
import com.ellerel.sendtopacs.api.dicom.types.DicomConvertData;
import com.ellerel.sendtopacs.api.dicom.types.ForwardData;
import com.ellerel.sendtopacs.api.dicom.types.JobStatus;
import com.ellerel.sendtopacs.api.dicom.types.UpdateData;
import com.ellerel.sendtopacs.api.files.FileImage;
import com.ellerel.sendtopacs.api.files.FileScanner;
import com.ellerel.sendtopacs.api.files.FileWatcher;
import com.ellerel.sendtopacs.api.files.FilesRemover;
import com.ellerel.sendtopacs.api.files.types.ConvertFileData;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.files.types.FileDataAttributes;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.files.types.FileMediaData;
import com.ellerel.sendtopacs.api.files.types.ScannedData;
import com.ellerel.sendtopacs.api.files.types.WatcherStatus;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.sendtopacs.api.settings.types.ConfigData;
import com.ellerel.sendtopacs.api.settings.types.PrivateConfigData;
import com.ellerel.sendtopacs.api.settings.types.StationSettingsData;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.ObjectUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;
import com.ellerel.utils.ThreadUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public final class ClientServices {

    private static final Logger LOG = LoggerFactory.getLogger(ClientServices.class);

    /**
     * Shared by every method here: the settings, the monitor, each job object and each job's
     * thread are read from and stored on this one instance, so a job started by one call is the
     * one a later status or close call sees.
     */
    public static final ClientInfo client = new ClientInfo();

    private ClientServices() {
    }

    /**
     * The client is closed before logs are cleaned, and cleanClient reads the temp-dir flag and
     * path from the settings only after client.close() has run.
     */
    public static void close() {
        cleanClient();
        cleanLogs();
    }

    /**
     * Temp cleanup runs only when the station setting asks for it; the exclusion list is built
     * from the temp directory together with the settings path, and both cleaning calls receive
     * that same list.
     */
    private static void cleanClient() {
        client.close();
        Boolean cleanTemp = client.getSettings().getSettings().getStation().isCleanTempAfterClose();
        if (cleanTemp) {
            final Path clientTmp = client.getSettings().getPrivateConfigData().getTempDir();
            final List<String> exclude = Config.getExcludeFiles(clientTmp, client.getSettings().getSettingsPath());
            PathUtils.cleanDirectory(clientTmp, exclude);
            PathUtils.cleanDirectoryFileContents(clientTmp, exclude);
        }
    }

    /**
     * Unlike temp cleanup, this flag comes from the global config rather than the station
     * settings, and the target is the "log" folder under the public application directory.
     */
    public static void cleanLogs() {
        Boolean cleanLog = Config.getConfig().isCleanLogAfterClose();
        if (cleanLog) {
            Path publicLog = Config.getAppPublicDirectory().resolve("log");
            LOG.debug("clean log: {}", publicLog);
            final List<String> exclude = Config.getExcludeFiles(publicLog);
            PathUtils.cleanDirectory(publicLog, exclude);
            PathUtils.cleanDirectoryFileContents(publicLog, exclude);
        }
    }

    /**
     * Only refreshes the file monitor; no settings are reloaded here.
     */
    public static void updateClientDemo() {
        client.updateMonitor();
    }

    /**
     * The private config for the given working directory is installed before reLoadSettingsData
     * runs, so the reload happens after the new private config is in place. The monitor is
     * refreshed only when the reloaded settings list at least one watcher; with an empty watcher
     * list the existing monitor is left as it is.
     */
    public static void setClient(String jsonString) {
        ClientData clientLocation = ObjectUtils.parseJson(jsonString, ClientData.class);
        CommonValidator.nullBadJsonFormat(clientLocation);

        StationSettings settings = client.getSettings();
        settings.setPrivateConfigData(Config.getPrivateData(clientLocation.getWorkingDir()));
        settings.reLoadSettingsData();
        LOG.debug("Client private config:{}", settings.getPrivateConfigData());

        if (!settings.getSettings().getWatcher().isEmpty()) {
            client.updateMonitor();
        }
    }

    public static StationSettings getClientSettings(){
        return client.getSettings();
    }

    /**
     * The raw JSON is handed to the settings object, and the parsed result is read back from it,
     * so the caller receives the stored data rather than its own input.
     */
    public static StationSettingsData setClientSettings(String jsonStringData){
        StationSettings settings = client.getSettings();
        settings.setSettings(jsonStringData);
        return settings.getSettings();
    }
    
    /**
     * Combines three sources into one reply: the global config supplies the supported file
     * extensions, the station's private config supplies the working and temp directories, and
     * constants plus the license service supply the model lists, the license path and the about
     * text.
     */
    public static ClientInfoData getClientInfoData() {
        ConfigData data = Config.getConfig();
        PrivateConfigData privateConfigData = client.getSettings().getPrivateConfigData();
        ClientInfoData result = new ClientInfoData();
        result.setLicPath(InfoService.getPath().toString());
        result.setWorkingDir(privateConfigData.getWorkingDir().toString());
        result.setTempDir(privateConfigData.getTempDir().toString());
        result.setSupportArchiveFileExt(data.getSupportArchiveFileExt());
        result.setSupportDICOMFileExt(data.getSupportDICOMFileExt());
        result.setSupportImageFileExt(data.getSupportImageFileExt());
        result.setSupportPdfFileExt(data.getSupportPdfFileExt());
        result.setSupportVideoFileExt(data.getSupportVideoFileExt());
        result.setSupportVideoTs(ConfigConstants.VIDEO_TS);
        result.setRootModels(ConfigConstants.ROOT_MODELS_LIST);
        result.setModelLevels(ConfigConstants.MODEL_LEVELS);
        result.setAbout(InfoService.about());
        LOG.debug("Client info:{}", result);
        return result;
    }

    /**
     * The status is read after the job has been closed, so it reflects whatever state the forward
     * job holds once stopped.
     */
    public static JobStatus<FileData> forwardClose() {
        client.closeForward();
        JobStatus<FileData> jobStatus = client.getForward().getStatus();
        LOG.debug("Forward close status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileData> getForwardStatus() {
        JobStatus<FileData> jobStatus = client.getForward().getStatus();
        LOG.debug("Forward status:{}", jobStatus);
        return jobStatus;
    }

    /**
     * Besides closing the forward job and resetting its status, this starter also closes the
     * previous forward thread through ThreadUtils before creating the new one. The status is read
     * right after start(), so it can show the freshly reset state or the worker's earliest
     * progress, depending on scheduling.
     */
    public static JobStatus<FileData> forward(String jsonString) {
        ForwardData data = ObjectUtils.parseJson(jsonString, ForwardData.class);
        CommonValidator.nullBadJsonFormat(data);

        client.closeForward();
        client.getForward().initStatus();
        ThreadUtils.closeThread(client.getForwardThread());
        Thread th = new Thread(() -> {
            client.getForward().send(data);
        });
        client.setForwardThread(th);
        th.start();

        // Read from the same forward object the worker thread updates, so repeated
        // getForwardStatus calls observe the job's progress.
        JobStatus<FileData> jobStatus = client.getForward().getStatus();
        LOG.debug("Forward status:{}", jobStatus);
        return jobStatus;
    }

    /**
     * Stops the decompress job and returns its status as it stands after stopping.
     */
    public static JobStatus<FileDataExtDicom> decompressClose() {
        client.closeDecompress();
        JobStatus<FileDataExtDicom> jobStatus = client.getDecompress().getStatus();
        LOG.debug("Decompress close status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileDataExtDicom> getDecompressStatus() {
        JobStatus<FileDataExtDicom> jobStatus = client.getDecompress().getStatus();
        LOG.debug("Decompress status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileDataExtDicom> decompress(String jsonString) {
        // An anonymous TypeReference subclass keeps the full generic type List<FileDataExtDicom>
        // available to Jackson at runtime; a plain class literal would lose the element type.
        TypeReference<List<FileDataExtDicom>> typeReference = new TypeReference<>() {
        };
        List<FileDataExtDicom> data = ObjectUtils.parseJson(jsonString, typeReference);
        // The old decompress job is closed and its status reset before the new thread is
        // registered, so status calls never mix the old run with the new one.
        client.closeDecompress();
        client.getDecompress().initStatus();
        Thread th = new Thread(() -> {
            client.getDecompress().convert(data);
        });
        client.setDecompressThread(th);
        th.start();
        JobStatus<FileDataExtDicom> jobStatus = client.getDecompress().getStatus();
        LOG.debug("Decompress status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileDataExt> convertClose() {
        client.closeConvert();
        JobStatus<FileDataExt> jobStatus = client.getConvert().getStatus();
        LOG.debug("Convert close status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileDataExt> getConvertStatus() {
        JobStatus<FileDataExt> jobStatus = client.getConvert().getStatus();
        LOG.debug("Convert status:{}", jobStatus);
        return jobStatus;
    }

    /**
     * Same start sequence as the other jobs: validate the parsed ConvertFileData, close the
     * running conversion, reset status, then run convert on a new thread registered on the client.
     */
    public static JobStatus<FileDataExt> convert(String jsonString) {
        ConvertFileData data = ObjectUtils.parseJson(jsonString, ConvertFileData.class);
        CommonValidator.nullBadJsonFormat(data);

        client.closeConvert();
        client.getConvert().initStatus();
        Thread th = new Thread(() -> {
            client.getConvert().convert(data);
        });
        client.setConvertThread(th);
        th.start();

        JobStatus<FileDataExt> jobStatus = client.getConvert().getStatus();
        LOG.debug("Convert status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileDataExtDicom> getToDicomStatus() {
        JobStatus<FileDataExtDicom> jobStatus = client.getConvertDicom().getStatus();
        LOG.debug("Convert to DICOM status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileDataExtDicom> toDicomClose() {
        client.closeConvertToDicom();
        JobStatus<FileDataExtDicom> jobStatus = client.getConvertDicom().getStatus();
        LOG.debug("Convert to DICOM close status:{}", jobStatus);
        return jobStatus;
    }

    /**
     * Starts a conversion to DICOM on its own thread; the status object returned is the one
     * getToDicomStatus and toDicomClose later read.
     */
    public static JobStatus<FileDataExtDicom> toDicom(String jsonString) {
        DicomConvertData data = ObjectUtils.parseJson(jsonString, DicomConvertData.class);
        CommonValidator.nullBadJsonFormat(data);

        client.closeConvertToDicom();
        client.getConvertDicom().initStatus();
        Thread th = new Thread(() -> {
            client.getConvertDicom().convert(data);
        });
        client.setConvertDicomThread(th);
        th.start();

        JobStatus<FileDataExtDicom> jobStatus = client.getConvertDicom().getStatus();
        LOG.debug("Convert to DICOM status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileData> getUpdateDicomStatus() {
        JobStatus<FileData> jobStatus = client.getDicomUpdate().getStatus();
        LOG.debug("Update DICOM status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileData> updateDicomClose() {
        client.closeUpdate();
        JobStatus<FileData> jobStatus = client.getDicomUpdate().getStatus();
        LOG.debug("Update DICOM close status:{}", jobStatus);
        return jobStatus;
    }

    /**
     * Starts a DICOM update job; the UpdateData is captured by the worker lambda, and the status
     * is returned without waiting for the update to finish.
     */
    public static JobStatus<FileData> dicomUpdate(String jsonString) {
        UpdateData data = ObjectUtils.parseJson(jsonString, UpdateData.class);
        CommonValidator.nullBadJsonFormat(data);

        client.closeUpdate();
        client.getDicomUpdate().initStatus();
        Thread th = new Thread(() -> {
            client.getDicomUpdate().update(data);
        });
        client.setDicomUpdateThread(th);
        th.start();

        JobStatus<FileData> jobStatus = client.getDicomUpdate().getStatus();
        LOG.debug("Update DICOM status:{}", jobStatus);
        return jobStatus;
    }

    /**
     * A new WorklistService is created for each call and given the current station settings, so
     * settings changes are picked up on the next request; it converts the JSON query into a list
     * of maps.
     */
    public static List<Map<String, Object>> worklist(String jsonString) {
        WorklistService wl = new WorklistService();
        wl.setSettings(client.getSettings());
        return wl.jsonToWorklistMap(jsonString);
    }

    /**
     * The JSON must be an array of path strings; the station temp directory is passed to the
     * scanner alongside them.
     */
    public static ScannedData scanFiles(String jsonString) {
        List<String> findFiles = ObjectUtils.parseJson(jsonString, ObjectUtils.LIST_TYPE_REFERENCE);
        CommonValidator.nullBadJsonFormat(findFiles);

        return FileScanner.getFiles(findFiles, client.getSettings().getPrivateConfigData().getTempDir());
    }

    /**
     * Before any monitor exists, an empty WatcherStatus is returned instead of null, so callers
     * always receive a status object.
     */
    public static WatcherStatus monitorStatus() {
        FileWatcher monitor = client.getMonitor();
        if (monitor == null) {
            return new WatcherStatus();
        }

        return monitor.getStatus();
    }

    /**
     * A fresh FilesRemover configured with the current settings performs the temp cleanup; no
     * remover state carries over between calls.
     */
    public static void cleanTemp() {
        final FilesRemover remover = new FilesRemover();
        remover.setSettings(client.getSettings());
        remover.cleanTemp();
    }

    /**
     * The JSON must be an array of path strings; they are handed to a remover configured with the
     * current station settings.
     */
    public static void cleanFiles(String jsonString) {
        List<String> removeFiles = ObjectUtils.parseJson(jsonString, ObjectUtils.LIST_TYPE_REFERENCE);
        CommonValidator.nullBadJsonFormat(removeFiles);

        final FilesRemover remover = new FilesRemover();
        remover.setSettings(client.getSettings());
        remover.remove(removeFiles);
    }

    /**
     * Parses the file description as FileDataExtDicom and delegates image creation to a FileImage
     * that uses the station settings.
     */
    public static FileDataExt thumbnail(String jsonString) {
        FileDataExtDicom fileData = ObjectUtils.parseJson(jsonString, FileDataExtDicom.class);
        CommonValidator.nullBadJsonFormat(fileData);

        FileImage fileImage = new FileImage();
        fileImage.setSettings(client.getSettings());
        return fileImage.makeImage(fileData);
    }

    /**
     * The id, type, name and path are copied first, so a result is returned even when the file is
     * missing or is not DICOM; attributes are filled only in the DICOM branch.
     */
    public static FileDataAttributes readTags(String jsonString) {
        FileData fileData = ObjectUtils.parseJson(jsonString, FileData.class);
        CommonValidator.nullBadJsonFormat(fileData);

        FileDataAttributes result = new FileDataAttributes();
        result.setId(fileData.getId());
        result.setFileType(fileData.getFileType());
        result.setName(fileData.getName());
        result.setPath(fileData.getPath());

        Path filePath = Paths.get(Utils.getFile(fileData));
        // The type check is case-sensitive: "DICOM" matches but "dicom" does not, and putting the
        // literal first keeps a null type from throwing.
        if ("DICOM".equals(fileData.getFileType()) && PathUtils.pathExist(filePath)) {
            Attributes attributes = null;
            try {
                attributes = Utils.getAttributes(filePath);
                if (attributes != null) {
                    // dcm4che's toString(limit, maxWidth) caps the dump at 1024 lines, each at
                    // most 1024 characters wide.
                    result.setAttributes(attributes.toString(1024, 1024));
                }
            } catch (Exception e) {
                // A read failure is logged and swallowed; the verifier below still runs.
                LOG.error(e.getMessage(), e);
            } finally {
                // Clearing in finally runs whether or not toString succeeded, so the attributes
                // are cleared on both paths once the text has been taken.
                if (attributes != null) {
                    attributes.clear();
                }
            }

            String verifyData = getVerify(filePath);
            if (!verifyData.isEmpty()) {
                // The verifier output is appended after a newline, or stands alone when the
                // attribute read failed.
                result.setAttributes(Common.isEmpty(result.getAttributes()) ? verifyData : result.getAttributes() + "\n" + verifyData);
            }
        }
        return result;
    }

    /**
     * Runs the dciodvfy.exe executable from the "verify" folder under the application directory
     * against the file, with both paths wrapped for the command line and a 3-second wait limit.
     * The report is taken from standard error and trimmed. When either the executable or the file
     * is missing, "" is returned, which readTags treats as "nothing to append".
     */
    public static String getVerify(Path filePath) {
        Path verifyPath = Config.getAppDirectory().resolve("verify").resolve("dciodvfy.exe");
        if (PathUtils.pathExist(verifyPath) && PathUtils.pathExist(filePath)) {
            ProcessData procData = new ProcessData();
            procData.addCmd(new String[]{CmdUtils.wrapPath(verifyPath), CmdUtils.wrapPath(filePath)});
            procData.setCmd(CmdUtils.wrapCmd(procData.getCmd()));
            procData.setMaxWaitSec(3L);
            LOG.debug(" CMD:{}", procData);
            CmdUtils.cmd(procData);
            LOG.debug("CMD result:{}", procData);
            return procData.getStdErr().trim();
        }
        return "";
    }
    
    /**
     * Delegates to a DicomRaw configured with the station settings, which saves the pixel data and
     * returns the resulting file description.
     */
    public static FileDataExt pixelData(String jsonString) {
        FileDataExtDicom fileData = ObjectUtils.parseJson(jsonString, FileDataExtDicom.class);
        CommonValidator.nullBadJsonFormat(fileData);
        
        DicomRaw dicomRaw = new DicomRaw();
        dicomRaw.setSettings(client.getSettings());

        return dicomRaw.savePixels(fileData);
    }

    /**
     * Raw media info is added only when the file exists and its type is exactly "VIDEO" or
     * "IMAGE"; for example, a "PDF" entry or a missing file returns just the copied id, type, name
     * and path.
     */
    public static FileMediaData readMediaInfo(String jsonString) {
        FileData fileData = ObjectUtils.parseJson(jsonString, FileData.class);
        CommonValidator.nullBadJsonFormat(fileData);

        FileMediaData result = new FileMediaData();
        result.setId(fileData.getId());
        result.setFileType(fileData.getFileType());
        result.setName(fileData.getName());
        result.setPath(fileData.getPath());

        Path filePath = Paths.get(Utils.getFile(fileData));
        if (!PathUtils.pathExist(filePath)) {
            return result;
        }

        if (!("VIDEO".equals(fileData.getFileType()) || "IMAGE".equals(fileData.getFileType()))) {
            return result;
        }

        // ConvertData reads the file's information from the given path, and only its raw info text
        // is kept in the result.
        result.setRawInfo(new ConvertData(filePath).getFileInfo().getRawInfo());
        return result;
    }

    /**
     * The reply is fixed at valid=true and is built only after validateAdditionalAttribute has
     * returned; this method adds no other check of its own.
     */
    public static Map<String, Object> validateAttribute(String jsonString) {
        DicomAttribute attribute = ObjectUtils.parseJson(jsonString, DicomAttribute.class);
        CommonValidator.nullBadJsonFormat(attribute);
        
        ToDicom.validateAdditionalAttribute(attribute);
        
        Map<String, Object> valid = new HashMap<>(1);
        valid.put("valid", true);
        
        return valid;
    }
    
    /**
     * Delegates patient generation to the DICOM update object held on the shared client.
     */
    public static Map<String, Object> generatePatient() {
        return client.getDicomUpdate().generateRandomPatient();
    }

}
