/*
 * Sends a list of DICOM files to a PACS device through a StoreSCU sender and tracks progress in
 * the inherited job status. send refuses to start while a previous sender is still active, then
 * resets the status and filters the file list. It builds the sender from the request's device and
 * passes the files to it with a per-file callback that fills the completed and failed lists.
 * Errors are translated through a local key table, falling back to common messages, and the sender
 * is closed when the run ends and on close().
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.StoreSCU;
import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.sendtopacs.api.dicom.types.BaseServiceDeviceData;
import com.ellerel.sendtopacs.api.dicom.types.ForwardData;
import com.ellerel.sendtopacs.api.exception.ForbidException;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.Language;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Forward extends StatusService<FileData> {
    private static final Logger LOG = LoggerFactory.getLogger(Forward.class);
    /**
     * Maps translation keys to English defaults for Language.getTranslated; when the lookup gives
     * an empty result, translateMessage uses the common worklist message instead.
     */
    private static final Map<String, String> TRANSLATE_ITEMS = new HashMap<>(9) {{
        put("dicom.forward.failedSend", "Failed to send:");
        put("dicom.forward.failedSendFiles", "Failed to send files");
        put("dicom.forward.fileDoNotExist", "File do not exist");
        put("dicom.forward.fileIsDirectory", "File is directory");
        put("dicom.forward.fileNotReadable", "File not readable");
        put("dicom.forward.failedToParse", "Failed to parse file:");
        put("dicom.forward.missingSOPClass", "Missing SOP Class UID:");
        put("dicom.forward.missingSOPInstance", "Missing SOP Instance UID:");
    }};

    /**
     * Holds the sender for the current run; each send replaces it, checks it first to refuse
     * overlapping runs, and closes it at the end.
     */
    private StoreSCU sender;

    public Forward() {
        getStatus().setJobType("FORWARD");
    }

    /**
     * Stores the error and a completion time in the status, then throws, so send ends with an
     * IllegalArgumentException for null input or an empty list and its following return is never
     * reached.
     */
    private void setNothingToDo(ForwardData forwardData) {
        LOG.error("No files to send:{}", forwardData);
        final String message = Language.translate("dicom.forward.nothingSend", "No files to send");
        completeWithError(message);
        throw new IllegalArgumentException(message);
    }

    public void send(ForwardData forwardData) {
        // This check comes before initStatus, so a refused call leaves the running job's status
        // untouched.
        if (sender != null && sender.isActive()) {
            LOG.error("FORWARD already running");
            throw new ForbidException("FORWARD already running");
        }
        initStatus();
        LOG.debug("Forward data:{}", forwardData);
        final String started = DateTimeUtils.currentDateTime();
        getStatus().setStarted(started);
        if (forwardData == null) {
            setNothingToDo(forwardData);
            return;
        }
        // Items that are not DICOM are dropped and get a skip message on the caller's object; kept
        // items are wrapped in new FileData objects, and sendFiles reports on those.
        List<FileData> files = forwardData.getFiles().stream().
                filter(this::includeFile).
                map(FileData::new). //<-- file maybe changed
                toList();

        // This tests the unfiltered input list, so a list holding only non-DICOM files still goes
        // to the sender with a total of 0.
        if (forwardData.getFiles().isEmpty()) { //error only if there is no files in the list, others - ignored
            setNothingToDo(forwardData);
            return;
        }
        // Any exception from device lookup, validation or transfer is stored as a translated
        // error; finally then sets the completion time again and closes the sender whether or not
        // sending succeeded.
        try {
            setSender(forwardData);
            sendFiles(sender, files);
        } catch (Exception e) {
            LOG.error("Failed send files", e);
            final String message = translateMessage(e.getMessage());
            completeWithError(message);
        } finally {
            getStatus().setCompleted(DateTimeUtils.currentDateTime());
            closeSender();
        }
    }

    /**
     * When skipCommonFile returns true the file is kept without the type check; otherwise only
     * files of type DICOM pass.
     */
    private boolean includeFile(FileData file) {
        String jobType = getStatus().getJobType();
        if (skipCommonFile(file, Paths.get(Utils.getFile(file)), jobType)) {
            return true;
        }
        if (!"DICOM".equals(file.getFileType())) {
            file.setMessage("Skip " + jobType + " - file NOT DICOM");
            LOG.debug("Skip forward NOT DICOM:{}", file);
            return false;
        }
        return true;
    }

    /**
     * Device data sent inline with the request takes precedence and is validated first; otherwise
     * the device is looked up by id in the PACS settings.
     */
    private BaseDeviceData getDevice(BaseServiceDeviceData data) {
        if (data.getDeviceData() != null) {
            getSettings().validateDevice(data.getDeviceData());
            return data.getDeviceData();
        }
        return getSettings().getPacsDevice(data.getDeviceId());
    }

    private void setSender(ForwardData forwardData) {
        BaseDeviceData pacs = getDevice(forwardData);
        ConnectionConfig config = new ConnectionConfig();
        config.setLocalAET(getLocalAet(forwardData));
        config.setRemoteAET(pacs.getAet());
        config.setRemoteHost(pacs.getAddress());
        config.setRemotePort(pacs.getPort());
        // 2*60*60*1000 = 7,200,000 ms, a two-hour connect timeout; the accept timeout is 10
        // seconds.
        config.setConnectTimeout(2 * 60 * 60 * 1000);
        config.setAcceptTimeout(10000);
        config.setReleaseTimeout(0);
        config.setImplVersionName(ConfigConstants.IMPLEMENTATION_VERSION);
        config.setImplClassUID(ConfigConstants.IMPLEMENTATION_CLASS_UID);
        sender = new StoreSCU(config);
    }

    private void closeSender() {
        if (sender != null) {
            try {
                sender.close();
            } catch (Exception e) {
                LOG.error("Fails close", e);
            }
        }
    }

    @Override
    public void close() {
        closeSender();
        super.close();
    }

    /**
     * Total is the number of resolved paths; each callback increments processed and maps the
     * reported path back to its FileData, which goes to failed with a translated message or to
     * completed.
     */
    private void sendFiles(StoreSCU sender, List<FileData> fileItems) {
        List<String> files = Utils.getFiles(fileItems);
        getStatus().setTotal(files.size());
        AtomicInteger processedFiles = new AtomicInteger();
        sender.query(files, (file, error) -> {
            getStatus().setProcessed(processedFiles.incrementAndGet());
            if (!Common.isEmpty(error)) {
                FileData item = Utils.getFileDataByFile(fileItems, file);
                item.setMessage(translateMessage(error));
                getStatus().setFailedFile(item);
            } else {
                getStatus().setCompletedFile(Utils.getFileDataByFile(fileItems, file));
            }
        }, 2 * 60 * 60 * 1000L);// 2h timeout, no infinite wait
    }

    /**
     * Null or empty messages become "unknown reason" before the lookup.
     */
    private static String translateMessage(String message) {
        if (Common.isEmpty(message)) {
            message = "unknown reason";
        }
        final String result = Language.getTranslated(message, TRANSLATE_ITEMS);
        return result.isEmpty() ? WorklistService.translateCommonMessage(message).getMessage() : result;
    }

}
