package com.ellerel.converter;

import com.ellerel.converter.types.ConvertData;

import java.util.ArrayList;
import java.util.List;

/**
 * Video conversions with FFmpeg; each returns false when FFmpeg fails, runs out of time or is
 * stopped through the source's ProcessData.
 */
public final class VideoConvert {

    /**
     * yuv420p H.264 and MPEG-2 need an even width and height; 721x481 becomes 720x480.
     */
    private static final String EVEN = "scale=trunc(iw/2)*2:trunc(ih/2)*2";

    private VideoConvert() {
    }

    private static boolean run(ConvertData source, ConvertData target, String... args) {
        // Only the first video stream and the first audio stream are mapped; the "?" lets a silent
        // video through instead of failing, and all other streams are dropped.
        List<String> all = new ArrayList<>(List.of("-i", source.getPath().toString(), "-map", "0:v:0", "-map", "0:a:0?"));
        all.addAll(List.of(args));
        return Ffmpeg.run(source.getProcData(), target.getPath(), all.toArray(new String[0]));
    }

    /**
     * Only ever shrinks, keeping the aspect ratio: 1280x720 fitted to 720x576 becomes 720x405,
     * then 720x404 after EVEN, while 320x240 stays as it is.
     */
    private static String fit(int width, int height) {
        return "scale=w='min(" + width + ",iw)':h='min(" + height + ",ih)':force_original_aspect_ratio=decrease," + EVEN;
    }

    /**
     * One frame, at position milliseconds from the start, as an image; format, when given, is
     * the FFmpeg image encoder (such as mjpeg or png), else the target's extension decides.
     */
    public static boolean videoToImage(ConvertData source, ConvertData target, long position, String format) {
        // -ss before -i seeks in the input; 500 ms gives "0.500", and Locale.ROOT keeps the
        // decimal point a dot in every default locale.
        List<String> args = new ArrayList<>(List.of("-ss", String.format(java.util.Locale.ROOT, "%.3f", position / 1000.0),
                "-i", source.getPath().toString(), "-frames:v", "1", "-q:v", "2", "-f", "image2"));
        if (format != null && !format.isEmpty()) {
            args.addAll(List.of("-c:v", format));
        }
        return Ffmpeg.run(source.getProcData(), target.getPath(), args.toArray(new String[0]));
    }

    /**
     * A quickly made H.264 MP4 for viewing.
     */
    public static boolean convertQuickToMpeg4(ConvertData source, ConvertData target) {
        return run(source, target, "-vf", EVEN, "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-movflags", "+faststart", "-f", "mp4");
    }

    /**
     * The MP4's video and audio copied as they are, without other streams or metadata, with the
     * moov box first.
     */
    public static boolean optimiseVideo(ConvertData source, ConvertData target) {
        return run(source, target, "-c", "copy", "-map_metadata", "-1", "-movflags", "+faststart", "-f", "mp4");
    }

    /**
     * MPEG-2 Main Profile @ Main Level, 720x576 at most, 25 frames a second, MPEG-1 layer II
     * audio, in an MPEG transport stream.
     */
    public static boolean convertToMpeg2Ts100(ConvertData source, ConvertData target) {
        // In the MPEG-2 profile and level coding, profile 4 is Main, level 8 is Main Level and
        // level 4 is High Level; these are the numbers that VideoTsValidation.isMpeg2 compares.
        return run(source, target, "-vf", fit(720, 576) + ",fps=25", "-c:v", "mpeg2video", "-profile:v", "4",
                "-level:v", "8", "-pix_fmt", "yuv420p", "-b:v", "6M", "-maxrate", "15M", "-bufsize", "1835k",
                "-c:a", "mp2", "-ar", "48000", "-f", "mpegts");
    }

    /**
     * MPEG-2 Main Profile @ High Level, 1920x1080 at most, 25 frames a second, in an MPEG
     * transport stream.
     */
    public static boolean convertToMpeg2Ts101(ConvertData source, ConvertData target) {
        return run(source, target, "-vf", fit(1920, 1080) + ",fps=25", "-c:v", "mpeg2video", "-profile:v", "4",
                "-level:v", "4", "-pix_fmt", "yuv420p", "-b:v", "20M", "-maxrate", "80M", "-bufsize", "9781k",
                "-c:a", "mp2", "-ar", "48000", "-f", "mpegts");
    }

    /**
     * H.264 High Profile @ Level 4.1, 1920x1080 at most, 30 frames a second at most, in MP4.
     */
    public static boolean convertToMpeg4Ts102(ConvertData source, ConvertData target) {
        // -fpsmax lowers only a rate above 30 and leaves lower rates unchanged, unlike fps=.
        return run(source, target, "-vf", fit(1920, 1080), "-fpsmax", "30", "-c:v", "libx264", "-profile:v", "high",
                "-level:v", "4.1", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-c:a", "aac",
                "-movflags", "+faststart", "-f", "mp4");
    }

    /**
     * H.264 High Profile @ Level 4.1, BD-compatible: 1920x1080 (or 1280x720 for a source of
     * that height or less) at 24 frames a second, in MP4.
     */
    public static boolean convertToMpeg4Ts103(ConvertData source, ConvertData target) {
        // The height is 0 when the probe failed, which selects 1920x1080.
        int height = source.getFileInfo().getVideoHeight();
        String size = height > 0 && height <= 720 ? "1280:720" : "1920:1080";
        // Padding centres the scaled picture so that the frame is exactly one of the sizes
        // isBdFormat accepts; 24 fps is accepted at both of those sizes.
        return run(source, target, "-vf", "scale=" + size + ":force_original_aspect_ratio=decrease,pad=" + size
                + ":(ow-iw)/2:(oh-ih)/2,setsar=1,fps=24", "-c:v", "libx264", "-profile:v", "high", "-level:v", "4.1",
                "-preset", "veryfast", "-pix_fmt", "yuv420p", "-x264-params", "bluray-compat=1", "-c:a", "aac",
                "-movflags", "+faststart", "-f", "mp4");
    }
}
