package com.ellerel.converter;

import com.ellerel.converter.types.ConvertData;

import java.util.ArrayList;
import java.util.List;

/**
 * Image conversion with FFmpeg.
 */
public final class ImageConvert {

    private ImageConvert() {
    }

    /**
     * Writes the image as a JPEG, turned by the rotation filter when one is given (the
     * transpose filters that the EXIF orientation asks for); the image's own orientation data
     * is not applied again.
     */
    public static boolean convertToJpg(ConvertData source, ConvertData target, String rotation) {
        // -noautorotate is an input option, so it must come before -i; without it the orientation
        // data would turn the image and the filter would turn it a second time.
        List<String> args = new ArrayList<>(List.of("-noautorotate", "-i", source.getPath().toString()));
        if (rotation != null && !rotation.isEmpty()) {
            args.addAll(List.of("-vf", rotation));
        }
        // A single frame at JPEG quality 2, near the best on FFmpeg's 2 to 31 scale.
        args.addAll(List.of("-frames:v", "1", "-q:v", "2", "-f", "image2", "-c:v", "mjpeg"));
        return Ffmpeg.run(source.getProcData(), target.getPath(), args.toArray(new String[0]));
    }
}
