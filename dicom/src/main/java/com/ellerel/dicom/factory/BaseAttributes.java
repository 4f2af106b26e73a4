package com.ellerel.dicom.factory;

import com.ellerel.dicom.exceptions.IODException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputHandler;
import org.dcm4che3.io.DicomInputStream;

/**
 * A data set read from a DICOM file, its file meta information (group 0002) included.
 */
public class BaseAttributes extends Attributes {

    /**
     * Tag (0008,0016), SOP Class UID; isDicom stops parsing just past it.
     */
    private static final int SOP_CLASS_UID = 0x00080016;

    /**
     * Reads the whole file but the pixel data and encapsulated document, which stay where they
     * are: the handler returned tells where.
     */
    public DicomReadHandler readData(File file) {
        DicomReadHandler handler = new DicomReadHandler(file.getPath());
        read(file, handler, null);
        return handler;
    }

    /**
     * Reads the file up to its pixel data, the handler choosing the elements kept.
     */
    public void readDataTillPixel(File file, DicomInputHandler handler) {
        read(file, handler, Tag.PixelData);
    }

    /**
     * A null stopTag reads the whole data set. The meta elements are added to this object, so
     * group 0002 stays with the data set.
     */
    private void read(File file, DicomInputHandler handler, Integer stopTag) {
        try (DicomInputStream in = new DicomInputStream(file)) {
            in.setDicomInputHandler(handler);
            if (stopTag != null) {
                in.setStopTag(stopTag);
            }
            // Null for a file without file meta information; the data set is still read.
            Attributes meta = in.readFileMetaInformation();
            if (meta != null) {
                addAll(meta);
            }
            in.readDataset(this);
        } catch (IOException | RuntimeException e) {
            // Runtime errors from parsing are wrapped too, so callers see one exception type.
            throw new IODException("Failed to read DICOM file " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * True when the file is DICOM with a SOP class that is not skipped and, when onlySopClasses
     * is given, one of those.
     */
    public static boolean isDicom(File file, Set<String> skipSopClasses, Set<String> onlySopClasses) {
        try (DicomInputStream in = new DicomInputStream(file)) {
            // Stopping at the next tag number still reads (0008,0016) but nothing after it.
            in.setStopTag(SOP_CLASS_UID + 1);
            Attributes meta = in.readFileMetaInformation();
            // The meta's Media Storage SOP Class UID wins; the data set is parsed only when the
            // meta lacks it.
            String sopClass = meta == null ? null : meta.getString(Tag.MediaStorageSOPClassUID);
            if (sopClass == null) {
                sopClass = in.readDataset().getString(SOP_CLASS_UID);
            }
            return sopClass != null && (skipSopClasses == null || !skipSopClasses.contains(sopClass))
                    && (onlySopClasses == null || onlySopClasses.contains(sopClass));
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure counts as not DICOM.
            return false;
        }
    }

    public void writePixelDataTo(File target, DicomReadHandler handler) {
        writePixelDataTo(target, handler, 0L);
    }

    /**
     * Writes the bytes of all pixel items, one after the other; at most maxSize bytes when
     * maxSize is above 0.
     */
    public void writePixelDataTo(File target, DicomReadHandler handler, long maxSize) {
        write(target, handler.getPixelItems(), maxSize);
    }

    public void writePixelDataTo(File target, PixelPointerData item, long maxSize) {
        write(target, List.of(item), maxSize);
    }

    private static void write(File target, List<PixelPointerData> items, long maxSize) {
        // A maxSize of 0 or below means no limit. Example: maxSize 1000 over two items of 600
        // bytes copies 600, then 400.
        long left = maxSize > 0 ? maxSize : Long.MAX_VALUE;
        try (FileChannel out = new FileOutputStream(target).getChannel()) {
            for (PixelPointerData item : items) {
                try (FileChannel in = new FileInputStream(item.getFileName()).getChannel()) {
                    long position = item.getPosition();
                    long end = position + Math.min(item.getLength(), left);
                    while (position < end) {
                        // transferTo may copy less than asked, so this loops until end.
                        long copied = in.transferTo(position, end - position, out);
                        // With no progress the source is shorter than the recorded length, and the
                        // loop would never end.
                        if (copied <= 0) {
                            throw new IOException("Pixel data ends before " + end + " in " + item.getFileName());
                        }
                        position += copied;
                        left -= copied;
                    }
                }
                // Once the limit is used up, later item files are not opened.
                if (left <= 0) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new IODException("Failed to write pixel data to " + target + ": " + e.getMessage(), e);
        }
    }
}
