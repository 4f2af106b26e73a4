package com.ellerel.converter.types;

import com.ellerel.converter.VideoInfo;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;

import lombok.Getter;
import lombok.ToString;

/**
 * A file taking part in a conversion, the process that converts it, and what a probe found
 * in it (probed once, when first asked for).
 */
@Getter
@ToString(exclude = "fileInfo")
public class ConvertData {

    private final Path path;
    /**
     * Each file has its own ProcessData; conversions run on the source's ProcessData, so stopping
     * the source stops the conversion.
     */
    private final ProcessData procData = new ProcessData();
    @Getter(lombok.AccessLevel.NONE)
    private FileInfoData fileInfo;

    public ConvertData(Path path) {
        this.path = path;
    }

    /**
     * Synchronized so that concurrent callers probe only once; the result, even an empty one, is
     * kept, so this must not be called on a target before the target has been written.
     */
    public synchronized FileInfoData getFileInfo() {
        if (fileInfo == null) {
            fileInfo = VideoInfo.getInfo(path);
        }
        return fileInfo;
    }
}
