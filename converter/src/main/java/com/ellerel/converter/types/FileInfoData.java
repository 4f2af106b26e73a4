package com.ellerel.converter.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What FFprobe found in a file: its container, its first video stream, how many streams are
 * neither video nor audio, and the probe's own text. A file that could not be probed gives empty
 * values.
 */
@Getter
@Setter
@ToString(exclude = "rawInfo")
public class FileInfoData {

    private String rawInfo = "";
    private String formatName = "";
    private String majorBrand = "";
    private String videoCodec = "";
    private String videoProfile = "";
    private int videoLevel;
    private int videoWidth;
    private int videoHeight;
    private String pixelFormat = "";
    private double frameRate;
    private int videoStreams;
    private int otherStreams;

    /**
     * True when the file holds one video stream and nothing but audio beside it (no data,
     * subtitle or attachment streams).
     */
    public boolean isCleanData() {
        // Zero video streams, or any attached picture, data or subtitle stream, gives false.
        return videoStreams == 1 && otherStreams == 0;
    }
}
