/*
 * Runs FFprobe with JSON output and turns its format and stream data into a FileInfoData, and
 * separately walks the top-level boxes of an MP4 to see whether moov comes before mdat. Only the
 * first video stream that is not an attached picture fills the video fields; later streams only
 * change the counts.
 */
package com.ellerel.converter;

import com.ellerel.converter.types.FileInfoData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.ProcessData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Probes media files with FFprobe.
 */
public final class VideoInfo {

    private static final Logger LOG = LoggerFactory.getLogger(VideoInfo.class);

    private VideoInfo() {
    }

    public static FileInfoData getInfo(Path path) {
        FileInfoData info = new FileInfoData();
        // The probe runs under Ffmpeg's info timeout, 30 seconds unless setInfoTimeout changed it.
        ProcessData procData = new ProcessData(Ffmpeg.getInfoTimeout());
        procData.setCmd(List.of(Ffmpeg.getFfprobePath(), "-v", "error", "-show_format", "-show_streams", "-of", "json",
                path.toString()));
        String json = CmdUtils.cmdResult(procData);
        // When no text comes back, every field keeps its empty default, so rawInfo stays "".
        if (json.isEmpty()) {
            return info;
        }
        try {
            // readTree is the only IOException source here, so a parse failure leaves info wholly
            // at its defaults.
            JsonNode root = new ObjectMapper().readTree(json);
            info.setRawInfo(json);
            info.setFormatName(root.path("format").path("format_name").asText(""));
            // Trimming lets a padded brand such as "qt  " match the plain "qt" that isVideoMp4
            // compares against.
            info.setMajorBrand(root.path("format").path("tags").path("major_brand").asText("").trim());
            for (JsonNode stream : root.path("streams")) {
                String type = stream.path("codec_type").asText("");
                // A video stream flagged attached_pic counts as an other stream through the else
                // branch, because its type is not "audio".
                if ("video".equals(type) && stream.path("disposition").path("attached_pic").asInt() == 0) {
                    if (info.getVideoStreams() == 0) {
                        info.setVideoCodec(stream.path("codec_name").asText(""));
                        info.setVideoProfile(stream.path("profile").asText(""));
                        info.setVideoLevel(stream.path("level").asInt());
                        info.setVideoWidth(stream.path("width").asInt());
                        info.setVideoHeight(stream.path("height").asInt());
                        info.setPixelFormat(stream.path("pix_fmt").asText(""));
                        info.setFrameRate(rate(stream.path("avg_frame_rate").asText("0/0"), stream.path("r_frame_rate").asText("0/0")));
                    }
                    info.setVideoStreams(info.getVideoStreams() + 1);
                } else if (!"audio".equals(type)) {
                    info.setOtherStreams(info.getOtherStreams() + 1);
                }
            }
        } catch (IOException e) {
            LOG.error("Failed to read probe of {}", path, e);
        }
        return info;
    }

    /**
     * Example: an average of "0/0" gives 0, so a real rate of "25/1" decides and gives 25.0.
     */
    private static double rate(String average, String real) {
        double value = fraction(average);
        return value > 0 ? value : fraction(real);
    }

    /**
     * Example: "30000/1001" gives 29.97. A bare "25" divides by 1. "0/0" gives 0 rather than NaN,
     * and text such as "N/A" falls into the catch and gives 0.
     */
    private static double fraction(String text) {
        String[] parts = text.split("/");
        try {
            double denominator = parts.length > 1 ? Double.parseDouble(parts[1]) : 1;
            return denominator == 0 ? 0 : Double.parseDouble(parts[0]) / denominator;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True for an MP4 (ISO base media file) whose moov box comes before its mdat box, so that it
     * can be played while it is read.
     */
    public static boolean isVideoOptimised(Path path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path.toFile()))) {
            while (true) {
                // The mask reads the 32-bit size as unsigned, so sizes above 2^31 do not turn
                // negative.
                long size = in.readInt() & 0xFFFFFFFFL;
                String type = new String(in.readNBytes(4), java.nio.charset.StandardCharsets.ISO_8859_1);
                long header = 8;
                // A size of 1 means a 64-bit size follows, which makes the header 16 bytes.
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if ("moov".equals(type)) {
                    return true;
                }
                // A size below the header, such as 0, would give a negative skip, so the walk
                // stops there.
                if ("mdat".equals(type) || size < header) {
                    return false;
                }
                in.skipNBytes(size - header);
            }
        } catch (IOException e) {
            // Reaching the end of the file before moov or mdat ends here too, because readInt and
            // skipNBytes throw EOFException.
            return false;
        }
    }
}
