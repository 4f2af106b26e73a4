/*
 * Static helpers for a DICOM send API. They read DICOM attributes from files, copy or replace
 * pixel data, encode and decode Base64, compute CRC32 strings, build temp file paths, check JPEG
 * starts and map EXIF orientation to ffmpeg transpose filter chains. Each DICOM helper creates its
 * own BaseAttributes (and factory), and clears it in a finally block or on failure. The one
 * exception is that attributes returned by the getAttributes methods are handed to the caller
 * uncleared.
 */
package com.ellerel.sendtopacs.api.utils;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributeFactory;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.DicomInputHandlerReadUINoPrivate;
import com.ellerel.dicom.factory.DicomInputHandlerSkippPrivate;
import com.ellerel.dicom.factory.DicomReadHandler;
import com.ellerel.sendtopacs.api.files.FileScanner;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {
    private static final Logger LOG = LoggerFactory.getLogger(Utils.class);
    /**
     * Indexed directly by the EXIF orientation value 1 to 8. Index 0 is a fallback for
     * out-of-range values, and both 0 and 1 give an empty string. For example, orientation 6
     * selects "transpose=1".
     */
    private static final List<String> ORIENTATION_FFMPEG_ROTATE = Arrays.asList("", "",
            "transpose=3,transpose=2", "transpose=2,transpose=2", "transpose=3,transpose=1", "transpose=1,transpose=3,transpose=2",
            "transpose=1", "transpose=1,transpose=3,transpose=1", "transpose=2");

    private Utils() {
    }

    public static boolean copyDicomPixels(Path dicomPath, Path destPath) {
        // Delegates with maxDataSize 0; how that value limits the copy is decided inside
        // writePixelDataTo.
        return copyDicomPixels(dicomPath, destPath, 0);
    }

    public static boolean copyDicomPixels(Path dicomPath, Path destPath, long maxDataSize) {
        // The equality check matters because destPath is deleted next, which would otherwise
        // delete the source itself.
        if (!PathUtils.pathExist(dicomPath) || Common.isEmpty(destPath) || dicomPath.equals(destPath)) {
            return false;
        }

        BaseAttributes itemProcessor = new BaseAttributes();
        try {
            // Any old destination is removed before writing. On IODException it is removed again
            // so no partial file is left. Other exceptions propagate, though clear() still runs.
            PathUtils.deletePath(destPath);
            DicomReadHandler handler = itemProcessor.readData(dicomPath.toFile());
            itemProcessor.writePixelDataTo(destPath.toFile(), handler, maxDataSize);
            return true;
        } catch (IODException e) {
            LOG.error(e.getMessage(), e);
            PathUtils.deletePath(destPath);
            return false;
        } finally {
            itemProcessor.clear();
        }
    }

    public static boolean isDicom(Path dicomPath) {
        // A missing path gives false without opening the file; the SKIP_SOP_CLASS setting is
        // passed through to the check.
        return PathUtils.pathExist(dicomPath) ? BaseAttributes.isDicom(dicomPath.toFile(), ConfigConstants.SKIP_SOP_CLASS, null) : false;
    }

    public static Path replaceDicomPixels(Path dicomPath, Path pixelPath) {
        if (!PathUtils.pathExist(dicomPath) || !PathUtils.pathExist(pixelPath)) {
            return null;
        }

        // Output goes beside the source with "-replaced" added to its name, so the source file is
        // never overwritten.
        Path dicomDataPath = PathUtils.addPathName(dicomPath, "-replaced");
        BaseAttributes dicomData = new BaseAttributes();
        BaseAttributeFactory factory = new BaseAttributeFactory();
        try {
            dicomData.readData(dicomPath.toFile());
            // drop the original pixel data
            dicomData.remove(Tag.PixelData);

            factory.setTags(dicomData);

            LOG.info("dicomPath:{}", dicomDataPath);
            factory.writeDataWithOBPixels(pixelPath.toFile(), dicomDataPath.toFile());
            // The pixel file is deleted only after a successful write. On any failure the partial
            // output is removed and pixelPath is kept, and IllegalArgumentException is thrown
            // instead of returning null.
            PathUtils.deletePath(pixelPath);
        } catch (Exception e) {
            PathUtils.deletePath(dicomDataPath);
            LOG.error("Failed to replace dicom pixels:{}", dicomPath, e);
            throw new IllegalArgumentException("Failed to update dicom");
        } finally {
            dicomData.clear();
            factory.clear();
        }
        return dicomDataPath;
    }

    /**
     * Reads the whole file. Only IODException is caught, which clears the object and returns null;
     * on success the caller receives the populated, uncleared object.
     */
    public static BaseAttributes getAttributes(Path dicomPath) {
        if (!PathUtils.pathExist(dicomPath)) {
            return null;
        }

        BaseAttributes attributes = new BaseAttributes();
        try {
            attributes.readData(dicomPath.toFile());
            return attributes;
        } catch (IODException e) {
            LOG.error(e.getMessage(), e);
            attributes.clear();
            return null;
        }
    }

    public static BaseAttributes getUIAttributes(Path dicomPath) {
        return getAttributes(dicomPath, new DicomInputHandlerReadUINoPrivate());
    }

    public static BaseAttributes getKnownAttributesTillPixel(Path dicomPath) {
        return getAttributes(dicomPath, new DicomInputHandlerSkippPrivate());
    }

    /**
     * Stops reading at pixel data, and the handler decides which elements are kept. Unlike the
     * full read, this catches every Exception and returns null.
     */
    public static BaseAttributes getAttributes(Path dicomPath, DicomInputHandler inputHandler) {
        if (!PathUtils.pathExist(dicomPath)) {
            return null;
        }

        BaseAttributes attributes = new BaseAttributes();
        try {
            attributes.readDataTillPixel(dicomPath.toFile(), inputHandler);
            return attributes;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            attributes.clear();
        }
        return null;
    }

    public static String encodeBase64(String data) {
        // Empty input and any encoding failure both yield "".
        if (!Common.isEmpty(data)) {
            try {
                return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                LOG.error("Failed encode:{}", data, e);
            }
        }
        return "";
    }

    public static String decodeBase64(String data) {
        if (!Common.isEmpty(data)) {
            try {
                // Invalid Base64 makes the decoder throw, which is logged and turns into "". For
                // example, "aGk=" decodes to "hi".
                return new String(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                LOG.error("Failed decode:{}", data, e);
            }
        }
        return "";
    }

    public static FileData getFileDataByFile(Collection<FileData> fileItems, File file) {
        final String pathString = file.toString();
        // Linear search by exact path string. When nothing matches, a fresh FileData is built from
        // the upper-cased extension's file type and the file's date-time, and it is not added to
        // fileItems.
        FileData data = fileItems.stream().filter(item -> item.getPath().equals(pathString)).findFirst().orElse(null);
        if (data == null) {
            Path filePath = file.toPath();
            data = FileScanner.setFileData(filePath, Config.getFileType(PathUtils.getPathExt(filePath).toUpperCase(Locale.ROOT)),
                    DateTimeUtils.fileToDateTime(filePath));
        }
        return data;
    }

    public static List<String> getFiles(List<FileData> fileItems) {
        if (!Common.isEmpty(fileItems)) {
            // Null items map to "" and are filtered out. Note that this branch returns an
            // unmodifiable list while the empty case returns a mutable ArrayList.
            return fileItems.stream().map(Utils::getFile).filter(item -> !item.isEmpty()).toList();
        }
        return new ArrayList<>();
    }

    public static String getFile(FileData item) {
        if (item == null) {
            return "";
        }
        return item.getPath();
    }

    public static boolean isInRootDir(Path tempRootDir, Path filePath) {
        // Compares the string forms by containment rather than by prefix, so any path whose text
        // includes the root text counts as inside.
        return filePath.toString().contains(tempRootDir.toString());
    }

    public static Path getTempPath(Path tempRootDir, Path tempDir, Path filePath, String ext) {
        return getTempPath(tempRootDir, tempDir, filePath, "", ext);
    }

    public static Path getTempPath(Path tempRootDir, Path tempDir, Path filePath, String prefix, String ext) {
        // Files already under the temp root get their sibling directory as the target instead of
        // tempDir. The name is random, then the prefix, then the extension, e.g. prefix "-a" and
        // ext "jpg" give "<random>-a.jpg".
        if (isInRootDir(tempRootDir, filePath)) {
            tempDir = filePath.getParent();
        }
        PathUtils.createDirectory(tempDir);

        return tempDir.resolve(Config.generateRandomName() + prefix + "." + ext);
    }

    public static String getCRC(String value) {
        CRC32 crc = new CRC32();
        // getBytes uses the platform default charset. The result is the unsigned 32-bit checksum
        // in decimal, 0 to 4294967295.
        crc.update(value.getBytes());
        return "" + crc.getValue();
    }

    public static boolean isSimpleJpg(Path filePath) {
        if (!PathUtils.pathExist(filePath)) {
            return false;
        }
        try (InputStream is = Files.newInputStream(filePath)) {
            // Only the second byte is compared with 0xD8, the second byte of the JPEG start marker
            // FF D8. If just one byte is read, testData[1] stays 0 and the method returns false.
            byte[] testData = new byte[2];
            if (is.read(testData, 0, 2) > 0) {
                if (Byte.toUnsignedInt(testData[1]) == 0xD8) {
                    return true;
                }
                LOG.debug("Expecting found image start 2 byte with:{} but found:{}", 0xD8, Byte.toUnsignedInt(testData[1]));
            }
        } catch (Exception e) {
            LOG.error("Failed test jpg:{}", filePath, e);
        }
        return false;
    }

    public static String getImageRotation(Path imagePath) {
        // The early return needs both conditions: a missing path and no "jpg" in the extension.
        // Any other file goes to the metadata reader, and failures there are logged at trace level
        // and give "".
        if (!PathUtils.pathExist(imagePath)
                && !PathUtils.getPathExt(imagePath).toLowerCase(Locale.getDefault()).contains("jpg")) {
            return "";
        }

        try {
            Metadata metadata = ImageMetadataReader.readMetadata(imagePath.toFile());
            ExifDirectoryBase directory = metadata.getFirstDirectoryOfType(ExifDirectoryBase.class);
            if (directory != null && directory.hasTagName(ExifDirectoryBase.TAG_ORIENTATION)) {
                int orientation = directory.getInt(ExifDirectoryBase.TAG_ORIENTATION);
                // Out-of-range values fall back to index 0, giving "". For example, orientation 3
                // gives "transpose=2,transpose=2".
                if (orientation < 0 || orientation > 8) {
                    orientation = 0;
                }
                return ORIENTATION_FFMPEG_ROTATE.get(orientation);
            }
        } catch (Exception e) {
            LOG.trace("Failed to get exif jpg:{}", imagePath, e);
        }
        return "";
    }

    public static String limitString(String value, int maxSize) {
        // Keeps the first maxSize characters, e.g. "abcdef" with 3 gives "abc". A negative maxSize
        // makes substring throw, and a null value throws NullPointerException.
        if (value.length() > maxSize) {
            return value.substring(0, maxSize);
        }
        return value;
    }
}
