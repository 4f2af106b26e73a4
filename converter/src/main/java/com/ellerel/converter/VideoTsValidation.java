package com.ellerel.converter;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.converter.types.FileInfoData;

/**
 * Whether a video already fits a DICOM video transfer syntax (PS3.5 8.2.5 to 8.2.8):
 * <ul>
 * <li>100: MPEG-2 Main Profile @ Main Level, up to 720x576 and 30 frames a second;</li>
 * <li>101: MPEG-2 Main Profile @ High Level, up to 1920x1080 and 60 frames a second;</li>
 * <li>102: H.264 High Profile @ Level 4.1 or lower, up to 1920x1080 and 60 frames a second;</li>
 * <li>103: H.264 High Profile @ Level 4.1, BD-compatible: 1920x1080 at 23.976, 24, 25 or
 * 29.97, 1280x720 at 23.976, 24, 50 or 59.94, 720x480 at 29.97 or 720x576 at 25 frames a
 * second.</li>
 * </ul>
 * The flags are those of the two kinds of caller. probe (choosing a transfer syntax for a
 * video): only codec, profile and level decide; the frame size and rate are not checked, but
 * for 103, which they define. strict (deciding that a video needs no conversion): the container
 * (MPEG program or transport stream for MPEG-2, MP4 for H.264) and the 4:2:0 pixel format must
 * fit too.
 */
public final class VideoTsValidation {

    private VideoTsValidation() {
    }

    public static boolean isCorrectTs100(ConvertData data, boolean probe, boolean strict) {
        FileInfoData info = data.getFileInfo();
        // FFprobe reports the MPEG-2 level code: 8 for Main Level and 4 for High Level.
        return isMpeg2(info, 8) && (probe || fits(info, 720, 576, 30)) && (!strict || isMpeg2Container(info));
    }

    public static boolean isCorrectTs101(ConvertData data, boolean probe, boolean strict) {
        FileInfoData info = data.getFileInfo();
        return isMpeg2(info, 4) && (probe || fits(info, 1920, 1080, 60)) && (!strict || isMpeg2Container(info));
    }

    public static boolean isCorrectTs102(ConvertData data, boolean strict) {
        FileInfoData info = data.getFileInfo();
        // FFprobe reports H.264 levels times ten, so 41 is Level 4.1; this check ignores probe and
        // always checks the frame size and rate.
        return isHighProfile(info) && info.getVideoLevel() <= 41 && fits(info, 1920, 1080, 60)
                && (!strict || isMp4Container(data));
    }

    public static boolean isCorrectTs103(ConvertData data, boolean probe, boolean strict) {
        FileInfoData info = data.getFileInfo();
        return isHighProfile(info) && info.getVideoLevel() == 41 && isBdFormat(info)
                && (!strict || isMp4Container(data));
    }

    /**
     * An MP4 file (ISO base media, not QuickTime) holding video.
     */
    public static boolean isVideoMp4(ConvertData data) {
        FileInfoData info = data.getFileInfo();
        // FFprobe gives MP4 and QuickTime files the same format_name, which contains "mp4", so
        // only the major brand tells them apart.
        return info.getVideoStreams() > 0 && info.getFormatName().contains("mp4") && !"qt".equals(info.getMajorBrand());
    }

    private static boolean isMpeg2(FileInfoData info, int level) {
        return "mpeg2video".equals(info.getVideoCodec()) && "Main".equals(info.getVideoProfile())
                && info.getVideoLevel() == level;
    }

    private static boolean isHighProfile(FileInfoData info) {
        return "h264".equals(info.getVideoCodec()) && "High".equals(info.getVideoProfile());
    }

    private static boolean fits(FileInfoData info, int width, int height, double frameRate) {
        // The 0.01 margin absorbs rounding in a computed rate such as 30000/1001 or a value
        // slightly above 30 or 60.
        return info.getVideoWidth() <= width && info.getVideoHeight() <= height && info.getFrameRate() <= frameRate + 0.01;
    }

    private static boolean isMpeg2Container(FileInfoData info) {
        // The format name "mpeg" is the program stream and "mpegts" is the transport stream.
        return ("mpegts".equals(info.getFormatName()) || "mpeg".equals(info.getFormatName()))
                && "yuv420p".equals(info.getPixelFormat());
    }

    private static boolean isMp4Container(ConvertData data) {
        return isVideoMp4(data) && "yuv420p".equals(data.getFileInfo().getPixelFormat());
    }

    private static boolean isBdFormat(FileInfoData info) {
        double rate = info.getFrameRate();
        int width = info.getVideoWidth();
        int height = info.getVideoHeight();
        if (width == 1920 && height == 1080) {
            // The sizes must match exactly; 24000/1001 is 23.976024, which is within 0.01 of
            // 23.976.
            return near(rate, 23.976, 24, 25, 29.97);
        }
        if (width == 1280 && height == 720) {
            return near(rate, 23.976, 24, 50, 59.94);
        }
        // && binds tighter than ||, so each height is paired with its own rate.
        return width == 720 && (height == 480 && near(rate, 29.97) || height == 576 && near(rate, 25));
    }

    private static boolean near(double rate, double... rates) {
        for (double value : rates) {
            if (Math.abs(rate - value) < 0.01) {
                return true;
            }
        }
        return false;
    }
}
