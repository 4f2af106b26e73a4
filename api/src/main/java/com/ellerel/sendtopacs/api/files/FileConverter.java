package com.ellerel.sendtopacs.api.files;

import com.ellerel.converter.Ffmpeg;
import com.ellerel.converter.ImageConvert;
import com.ellerel.converter.VideoConvert;
import com.ellerel.converter.VideoInfo;
import com.ellerel.converter.types.ConvertData;
import com.ellerel.converter.types.FileInfoData;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the com.ellerel.converter classes
 */
public final class FileConverter {
    private static final Logger LOG = LoggerFactory.getLogger(FileConverter.class);

    private FileConverter() {
    }

    /**
     * Sets directory, where FFmpeg is located
     */
    public static void setFfmpeg() {
        // The bundled "ffmpeg" folder in the app directory is used only when no ffmpeg or ffprobe
        // path is set yet, so a path set earlier is kept. The info timeout is refreshed on every
        // call.
        if (Common.isEmpty(Ffmpeg.getFfmpegPath()) || Common.isEmpty(Ffmpeg.getFfprobePath())) {
            Ffmpeg.setFfmpegDirectoryPath(Config.getAppDirectory().resolve("ffmpeg"));
        }
        Ffmpeg.setInfoTimeout(Config.getConfig().getFileInfoTimeout());
    }

    /**
     * Gets basic file info
     *
     * @param path source path
     * @return file info
     */
    public static FileInfoData getBasicInfo(Path path) {
        return VideoInfo.getInfo(path);
    }

    /**
     * Converts image to JPEG
     *
     * @param sourceData source data
     * @param tmpData    destination data
     * @param rotation   rotation
     */
    public static void imageToImage(ConvertData sourceData, ConvertData tmpData, String rotation) {
        // Image conversion is limited to 5 seconds rather than a configured timeout.
        sourceData.getProcData().setMaxWaitSec(5L);
        if (!ImageConvert.convertToJpg(sourceData, tmpData, rotation)) {
            // When the process was told to exit, a failed conversion returns quietly instead of
            // throwing, so stopping is not reported as an error.
            if (sourceData.getProcData().isExit()) {
                return;
            }
            LOG.error("Failed to convert image:{}->{}", sourceData, tmpData);
            throw new FailedException(Language.translate("converter.convertImage", "Failed to convert image"));
        }
    }

    /**
     * Gets a still image from a video.
     *
     * @param sourceData source data
     * @param tmpData    destination data
     */
    public static void setVideoImage(ConvertData sourceData, ConvertData tmpData) {
        // This overload takes the image at position 0 and passes an empty format.
        setVideoImage(sourceData, tmpData, 0L, "");
    }

    /**
     * Gets a still image from a video
     *
     * @param sourceData source data
     * @param tmpData    destination data
     * @param position   position in the video
     * @param format     image format
     */
    public static void setVideoImage(ConvertData sourceData, ConvertData tmpData, long position, String format) {
        sourceData.getProcData().setMaxWaitSec(Config.getConfig().getConvertImageTimeout());
        if (!VideoConvert.videoToImage(sourceData, tmpData, position, format)) {
            if (sourceData.getProcData().isExit()) {
                return;
            }
            LOG.error("Failed to get video image:{}->{}", sourceData, tmpData);
            throw new FailedException(Language.translate("converter.failedGetImage", "Failed to get video image"));
        }
    }

    /**
     * Makes an MPEG-4 video for a quick view
     *
     * @param sourceData source data
     * @param tmpData    destination data
     * @return <code>true</code> on success
     */
    public static boolean makeQuickMp4Video(ConvertData sourceData, ConvertData tmpData) {
        sourceData.getProcData().setMaxWaitSec(Config.getConfig().getConvertVideoTimeout());
        // A failed quick view only returns false with a warning and never throws, so callers can
        // go on without the preview.
        if (!VideoConvert.convertQuickToMpeg4(sourceData, tmpData)) {
            if (sourceData.getProcData().isExit()) {
                return false;
            }
            LOG.warn("Failed to process video for a quick view:{}", sourceData);
            return false;
        }
        return true;
    }

    /**
     * Optimises video
     *
     * @param sourceData source data
     * @param tmpData    destination data
     */
    public static void optimiseVideo(ConvertData sourceData, ConvertData tmpData) {
        sourceData.getProcData().setMaxWaitSec(Config.getConfig().getConvertVideoTimeout());
        // Unlike the other conversions, this one throws even when the process was told to exit,
        // because it has no exit check.
        if (!VideoConvert.optimiseVideo(sourceData, tmpData)) {
            throw new FailedException(Language.translate("converter.failedOptimise", "Failed to optimise video"));
        }
    }

    /**
     * Converts video to MPEG-2 transport stream (100)
     *
     * @param sourceData source data
     * @param tmpData    destination data
     */
    public static void convertVideo100(ConvertData sourceData, ConvertData tmpData) {
        sourceData.getProcData().setMaxWaitSec(Config.getConfig().getConvertVideoTimeout());
        if (!VideoConvert.convertToMpeg2Ts100(sourceData, tmpData)) {
            throwFailedTs("100", sourceData);
        }
    }

    /**
     * Converts video to MPEG-2 transport stream (101)
     *
     * @param sourceData source data
     * @param tmpData    destination data
     */
    public static void convertVideo101(ConvertData sourceData, ConvertData tmpData) {
        sourceData.getProcData().setMaxWaitSec(Config.getConfig().getConvertVideoTimeout());
        if (!VideoConvert.convertToMpeg2Ts101(sourceData, tmpData)) {
            // For 101 and 102 the failure log shows the destination data, while for 100 and 103 it
            // shows the source.
            throwFailedTs("101", tmpData);
        }
    }

    /**
     * Converts video to MPEG-4 transport stream (102)
     *
     * @param sourceData source data
     * @param tmpData    destination data
     */
    public static void convertVideo102(ConvertData sourceData, ConvertData tmpData) {
        sourceData.getProcData().setMaxWaitSec(Config.getConfig().getConvertVideoTimeout());
        if (!VideoConvert.convertToMpeg4Ts102(sourceData, tmpData)) {
            throwFailedTs("102", tmpData);
        }
    }

    /**
     * Converts video to MPEG-4 transport stream (103)
     *
     * @param sourceData source data
     * @param tmpData    destination data
     */
    public static void convertVideo103(ConvertData sourceData, ConvertData tmpData) {
        sourceData.getProcData().setMaxWaitSec(Config.getConfig().getConvertVideoTimeout());
        if (!VideoConvert.convertToMpeg4Ts103(sourceData, tmpData)) {
            throwFailedTs("103", sourceData);
        }
    }

    /**
     * Every transport stream variant throws the same translated message. Only the log line shows
     * which variant failed.
     */
    private static void throwFailedTs(String ts, ConvertData sourceData) {
        LOG.error("Failed to convert video to {} ts:{}", ts, sourceData);
        throw new FailedException(Language.translate("converter.failedConvert", "Failed to convert video"));
    }

}
