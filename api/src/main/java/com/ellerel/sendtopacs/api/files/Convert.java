/*
 * Converts a batch of image and video files into forms that fit a transfer syntax, and records
 * progress and per-file outcomes in the inherited status. The batch method walks the file list and
 * hands each file to the per-file method. That method skips files that don't qualify, then chooses
 * image or video handling by extension. While a conversion runs, its ConvertData sits in
 * convertPool under the source path. This lets clearPool, called at batch end and from close,
 * signal those processes to exit and wait for them. A successful conversion points the file's path
 * and name at a temp output inside a random per-batch directory.
 */
package com.ellerel.sendtopacs.api.files;

import com.ellerel.converter.VideoInfo;
import com.ellerel.converter.VideoTsValidation;
import com.ellerel.converter.types.ConvertData;
import com.ellerel.sendtopacs.api.dicom.StatusService;
import com.ellerel.sendtopacs.api.files.types.ConvertFileData;
import com.ellerel.sendtopacs.api.files.types.ConvertStatus;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.types.ConfigData;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Convert extends StatusService<FileDataExt> {

    private static final Logger LOG = LoggerFactory.getLogger(Convert.class);

    // Conversions currently running, keyed by source path; stopped by clearPool()
    private final ConcurrentHashMap<Path, ConvertData> convertPool = new ConcurrentHashMap<>();

    public Convert() {
        // The job type is read back by skipCommonFile and placed in skip messages, so it must be
        // set before any file is processed.
        getStatus().setJobType("CONVERT_IMAGE_VIDEO");
    }

    @Override
    public void close() {
        super.close();
        // Runs after the parent close so that conversion processes still in the pool are told to
        // exit and are waited on.
        clearPool();
    }

    public void convert(ConvertFileData data) {
        initStatus();
        LOG.debug("Convert data:{}", data);
        getStatus().setStarted(DateTimeUtils.currentDateTime());

        // The null check comes first so the short-circuit avoids calling getFiles on null. The
        // error is written to the status before throwing, so callers polling the status see the
        // failure.
        if (null == data || data.getFiles().isEmpty()) {
            var message = "No files to convert";
            LOG.error("{}:{}", message, data);
            completeWithError(message);
            throw new IllegalArgumentException(message);
        }

        // Every file, skipped or not, later bumps the processed count, so processed ends equal to
        // this total unless an exception escapes.
        getStatus().setTotal(data.getFiles().size());

        String transferSyntax = data.getTransferSyntax();
        Path tempRootDir = getRootTempDir();
        // One random subdirectory serves all files of this batch; single images and videos both
        // write their temp outputs under it.
        Path tempDir = tempRootDir.resolve(Config.generateRandomName());

        // An AtomicInteger is used because the lambda cannot change a local int; it gives each
        // file a 1-based index, for example 3 for the third file.
        AtomicInteger processedFiles = new AtomicInteger();
        data.getFiles().forEach(fileData -> {
            FileDataExt itemData = new FileDataExt(fileData);
            // An empty batch-level syntax means each file keeps its own; a non-empty one overrides
            // every file in the batch.
            if (transferSyntax.isEmpty()) {
                convert(itemData, itemData.getTransferSyntax(), tempRootDir, tempDir, processedFiles);
            } else {
                convert(itemData, transferSyntax, tempRootDir, tempDir, processedFiles);
            }
        });

        clearPool();

        getStatus().setCompleted(DateTimeUtils.currentDateTime());
        LOG.debug("Complete convert");
    }

    /**
     * For each running entry, sets the exit flag and polls once a second until the process stops.
     * An interrupt restores the interrupt flag and stops waiting only for that entry. The pool is
     * emptied afterwards in every case.
     */
    public void clearPool() {
        for (var item : convertPool.entrySet()) {
            ProcessData data = item.getValue().getProcData();
            LOG.debug("Wait process exit:{}", item.getValue());
            while (data.isRunning()) {
                data.setExit(true);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOG.trace("Close on convert exit", e);
                    break;
                }
            }
        }

        convertPool.clear();
    }

    public void convert(FileDataExt fileData, String transferSyntax, Path tempRootDir, Path tempDir, AtomicInteger processedFiles) {
        Path filePath = Paths.get(Utils.getFile(fileData));
        // The index is taken before the close check, so files dropped during shutdown still count
        // as processed.
        int index = processedFiles.incrementAndGet();
        if (isCloseService()) {
            getStatus().setError("Force to close");
            getStatus().setProcessed(index);
            return;
        }

        // Files rejected here keep their message from skipFile and are neither completed nor
        // failed.
        if (skipFile(fileData, filePath)) {
            LOG.debug("Skip convert file:{}", fileData);
            getStatus().setProcessed(index);
            return;
        }

        ConvertStatus statusResult = convert(fileData, filePath, transferSyntax, tempRootDir, tempDir);

        if (statusResult == ConvertStatus.CONVERT_SUCCESS) {
            getStatus().setCompletedFile(fileData);
        } else if (statusResult == ConvertStatus.CONVERT_FAILED) {
            getStatus().setFailedFile(fileData);
        } else {
            LOG.debug("Skip convert file:{}", fileData);
        }

        getStatus().setProcessed(index);
    }

    private boolean skipFile(FileDataExt fileData, Path filePath) {
        String jobType = getStatus().getJobType();
        if (skipCommonFile(fileData, filePath, jobType)) {
            return true;
        }

        String fileType = fileData.getFileType();
        // Only IMAGE and VIDEO files are converted; any other type, including null, is skipped
        // with a message.
        if (!"IMAGE".equals(fileType) && !"VIDEO".equals(fileType)) {
            fileData.setMessage("Skip " + jobType + " - file type is not VIDEO and not IMAGE");
            return true;
        }
        return false;
    }

    private ConvertStatus convert(FileDataExt fileData, Path filePath, String transferSyntax, Path tempRootDir, Path tempDir) {
        String ext = PathUtils.getPathExt(filePath).toUpperCase(Locale.ROOT);
        ConvertData sourceData = new ConvertData(filePath);
        ConfigData config = Config.getConfig();

        // The status stays SKIP unless a converter runs, so a plain JPEG or an unlisted extension
        // reports SKIP.
        ConvertStatus status = ConvertStatus.CONVERT_SKIP;
        if (config.getSupportImageFileExt().contains(ext)) {
            boolean isJpg = Utils.isSimpleJpg(filePath);
            String rotation = Utils.getImageRotation(filePath);
            // A simple JPEG with no rotation is only tagged TS_50 and keeps its path; anything
            // else is re-encoded to a temp JPG.
            if (isJpg && rotation.isEmpty()) {
                fileData.setTransferSyntax(ConfigConstants.TS_50);
            } else {
                ConvertData tmpData = new ConvertData(Utils.getTempPath(tempRootDir, tempDir, filePath, "JPG"));
                status = convertImage(sourceData, tmpData, rotation);
                setTsAndTemp(fileData, status, ConfigConstants.TS_50, tmpData);
            }
        }

        // This check does not depend on the image branch. If an extension were in both lists, the
        // video result would replace the image status.
        if (config.getSupportVideoFileExt().contains(ext)) {
            // The syntax comes from the extension plus the settings' video syntax for the
            // requested one; the temp extension follows that syntax and falls back to MP4.
            String ts = Config.getVideoTsByExt(filePath, ext, getSettings().getVideoTs(transferSyntax));
            ConvertData tmpData = new ConvertData(Utils.getTempPath(tempRootDir, tempDir, filePath,
                    ConfigConstants.AUTO_SELECT_VIDEO_EXT_BY_TS.getOrDefault(ts, "MP4")));
            status = convertVideo(sourceData, tmpData, ts);
            setTsAndTemp(fileData, status, ts, tmpData);
        }

        return status;
    }

    private static void setTsAndTemp(FileDataExt fileData, ConvertStatus status, String ts, ConvertData tmpData) {
        // The syntax is applied on success and on skip (the file already fits), but not on
        // failure, where the old value stays.
        if (status != ConvertStatus.CONVERT_FAILED) {
            fileData.setTransferSyntax(ts);
        }

        // The path and name switch to the temp output only on success, so later steps send the
        // converted file instead of the source.
        if (status == ConvertStatus.CONVERT_SUCCESS) {
            fileData.setPath(tmpData.getPath().toString());
            fileData.setName(tmpData.getPath().getFileName().toString());
        }
    }


    public ConvertStatus convertImage(ConvertData sourceData, ConvertData tmpData, String rotation) {
        try {
            // Registering the source lets clearPool stop the process during shutdown; the finally
            // block removes it so the pool holds only conversions in progress.
            convertPool.put(sourceData.getPath(), sourceData);
            FileConverter.imageToImage(sourceData, tmpData, rotation);
            LOG.debug("Require convert to jpg:{} -> {}", sourceData.getPath(), tmpData.getPath());
            return ConvertStatus.CONVERT_SUCCESS;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return ConvertStatus.CONVERT_FAILED;
        } finally {
            convertPool.remove(sourceData.getPath());
        }
    }

    private ConvertStatus convertVideo(ConvertData sourceData, ConvertData tmpData, String transferSyntax) {
        ConvertStatus convertStatus = ConvertStatus.CONVERT_SKIP;
        try {
            if (updatedVideoData(sourceData, tmpData, transferSyntax)) {
                LOG.debug("Success convert: transferSyntaxUID:{}, convert {} -> {}", transferSyntax, sourceData.getPath(), tmpData.getPath());
                convertStatus = ConvertStatus.CONVERT_SUCCESS;
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            convertStatus = ConvertStatus.CONVERT_FAILED;
        } finally {
            // The source is removed even if updatedVideoData never added it, because the map
            // ignores the removal of an absent key.
            convertPool.remove(sourceData.getPath());
        }

        return convertStatus;
    }

    private boolean updatedVideoData(ConvertData sourceData, ConvertData tmpData, String transferSyntax) {
        boolean converted = false;

        // Each syntax branch converts only when the source is not already valid for that syntax.
        // The source is placed in the pool just before the converter runs.
        if (ConfigConstants.TS_100.equals(transferSyntax) && !VideoTsValidation.isCorrectTs100(sourceData, false, true)) {
            converted = true;
            convertPool.put(sourceData.getPath(), sourceData);
            LOG.debug("Require transferSyntaxUID:{}, convert to mpeg2:{} -> {}", transferSyntax, sourceData.getPath(), tmpData.getPath());
            FileConverter.convertVideo100(sourceData, tmpData);
        }

        if (ConfigConstants.TS_101.equals(transferSyntax) && !VideoTsValidation.isCorrectTs101(sourceData, false, true)) {
            converted = true;
            convertPool.put(sourceData.getPath(), sourceData);
            LOG.debug("Require transferSyntaxUID:{}, convert to mpeg2:{} -> {}", transferSyntax, sourceData.getPath(), tmpData.getPath());
            FileConverter.convertVideo101(sourceData, tmpData);
        }

        if (ConfigConstants.TS_102.equals(transferSyntax) && !VideoTsValidation.isCorrectTs102(sourceData, true)) {
            converted = true;
            convertPool.put(sourceData.getPath(), sourceData);
            LOG.debug("Require transferSyntaxUID:{}, convert to mpeg4:{} -> {}", transferSyntax, sourceData.getPath(), tmpData.getPath());
            FileConverter.convertVideo102(sourceData, tmpData);
        }

        if (ConfigConstants.TS_103.equals(transferSyntax) && !VideoTsValidation.isCorrectTs103(sourceData, false, true)) {
            converted = true;
            convertPool.put(sourceData.getPath(), sourceData);
            LOG.debug("Require transferSyntaxUID:{}, convert to mpeg4:{} -> {}", transferSyntax, sourceData.getPath(), tmpData.getPath());
            FileConverter.convertVideo103(sourceData, tmpData);
        }

        // When no syntax conversion ran, an MP4 whose data is not clean or not optimised gets an
        // optimise pass. Otherwise false is returned and the caller reports SKIP.
        if (!converted) {

            if (VideoTsValidation.isVideoMp4(sourceData)
                    && (!sourceData.getFileInfo().isCleanData() || !VideoInfo.isVideoOptimised(sourceData.getPath()))) {
                convertPool.put(sourceData.getPath(), sourceData);
                LOG.debug("Require to clean/optimise:{} -> {}", sourceData.getPath(), tmpData.getPath());
                FileConverter.optimiseVideo(sourceData, tmpData);
                converted = true;
            } else {
                LOG.debug("No change require transferSyntaxUID:{}, require:{}", transferSyntax, sourceData.getPath());
            }
        }

        return converted;
    }
}
