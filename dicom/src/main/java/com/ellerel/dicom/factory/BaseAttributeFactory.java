package com.ellerel.dicom.factory;

import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.module.BaseModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.TagUtils;

/**
 * Builds a DICOM file from modules: their tags are gathered into one data set, checked, and
 * written as a Part 10 file whose meta (transfer syntax, implementation class UID and version
 * name) comes from the group 0002 tags that the SOP Common Module sets.
 */
public class BaseAttributeFactory {

    /**
     * Copied into the file meta as the media storage SOP class and instance UIDs.
     */
    private static final int SOP_CLASS_UID = 0x00080016;
    private static final int SOP_INSTANCE_UID = 0x00080018;

    /**
     * One data set for all modules, where a later module's value replaces an earlier one. The
     * modules are kept so that validate() can check them.
     */
    private final BaseAttributes tags = new BaseAttributes();
    private final List<BaseModule> modules = new ArrayList<>();

    /**
     * Adds the module's tags as they stand now, replacing those of the same tag.
     */
    public void addModule(BaseModule module) {
        modules.add(module);
        tags.addAll(module.getTags());
    }

    public BaseAttributes getTags() {
        return tags;
    }

    /**
     * The modules stay, so validate() checks the new tags against the modules added before.
     */
    public void setTags(BaseAttributes attributes) {
        tags.clear();
        tags.addAll(attributes);
    }

    public void clearEmptyTags() {
        BaseModule.clearEmptyTags(tags);
    }

    /**
     * @throws IllegalArgumentException naming the first Type 1 attribute of an added module that
     *                                  is missing or empty
     */
    public void validate() {
        // Modules are checked in the order added, and the first missing tag throws. Values other
        // than strings and byte arrays always count as present.
        for (BaseModule module : modules) {
            for (int tag : module.getRequiredTags()) {
                Object value = tags.getValue(tag);
                if (value == null || value instanceof String && ((String) value).isEmpty()
                        || value instanceof byte[] && ((byte[]) value).length == 0) {
                    throw new IllegalArgumentException(module.getName() + " requires "
                            + ElementDictionary.keywordOf(tag, null) + " " + TagUtils.toString(tag));
                }
            }
        }
    }

    public void clear() {
        tags.clear();
        modules.clear();
    }

    public void writeData(File dicom) {
        write(dicom, null);
    }

    /**
     * Writes the file with the input file's bytes as its pixel data: encapsulated in one
     * fragment (after an empty basic offset table) for a compressed transfer syntax such as
     * JPEG or MPEG, as a plain OB value for a native one.
     */
    public void writeDataWithOBPixels(File input, File dicom) {
        write(dicom, input);
    }

    private void write(File dicom, File pixels) {
        Attributes meta = new Attributes();
        Attributes dataset = new Attributes();
        dataset.addAll(tags);
        // Group 0002 tags move from the data set to the file meta; tag >>> 16 is the group, so
        // 0x00020010 gives 0x0002. Values that are neither strings nor byte arrays are dropped.
        for (int tag : tags.tags()) {
            if (tag >>> 16 == 0x0002) {
                Object value = dataset.remove(tag);
                if (value instanceof String) {
                    meta.setString(tag, tags.getVR(tag), (String) value);
                } else if (value instanceof byte[]) {
                    meta.setBytes(tag, tags.getVR(tag), (byte[]) value);
                }
            }
        }
        // Explicit VR little endian when no transfer syntax tag was set.
        String transferSyntax = meta.getString(Tag.TransferSyntaxUID, DicomInputStream.EXPLICIT_VR_LE);
        // File meta version bytes 00 01, as Part 10 requires.
        meta.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[]{0, 1});
        // Always taken from the data set's SOP UIDs, replacing any group 0002 values that were
        // set. The value is "" when they are absent.
        meta.setString(Tag.MediaStorageSOPClassUID, VR.UI, tags.getString(SOP_CLASS_UID, ""));
        meta.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, tags.getString(SOP_INSTANCE_UID, ""));
        meta.setString(Tag.TransferSyntaxUID, VR.UI, transferSyntax);
        if (pixels != null) {
            // The input file replaces any pixel data among the tags.
            dataset.remove(Tag.PixelData);
        }
        try (DicomOutputStream out = new DicomOutputStream(dicom)) {
            out.writeFileMetaInformation(meta);
            out.writeDataset(dataset);
            if (pixels != null) {
                // Only ...1.2 (implicit little endian), ...1.2.1 (explicit little endian) and
                // ...1.2.2 (explicit big endian) are written native; every other UID is
                // encapsulated.
                writePixels(out, pixels, !transferSyntax.matches("1\\.2\\.840\\.10008\\.1\\.2(\\.1|\\.2)?"));
            }
        } catch (IOException | RuntimeException e) {
            // On any failure, the partly written file is deleted.
            dicom.delete();
            throw new IODException("Failed to write DICOM file " + dicom + ": " + e.getMessage(), e);
        }
    }

    private static void writePixels(DicomOutputStream out, File pixels, boolean encapsulated) throws IOException {
        long length = pixels.length();
        // DICOM values need an even length, so an odd file gets one pad byte: 1001 bytes become
        // 1002.
        long padded = length + (length & 1);
        // The largest even 32-bit length; 0xFFFFFFFF means undefined length.
        if (padded > 0xFFFFFFFEL) {
            throw new IOException("Pixel data too large: " + length);
        }
        if (encapsulated) {
            out.writeHeader(Tag.PixelData, VR.OB, DicomOutputStream.UNDEFINED_LENGTH);
            // An empty basic offset table item, then one fragment holding the whole file.
            out.writeItemHeader(Tag.Item, 0);
            out.writeItemHeader(Tag.Item, padded);
        } else {
            out.writeHeader(Tag.PixelData, VR.OB, padded);
        }
        byte[] buffer = new byte[65536];
        try (InputStream in = new FileInputStream(pixels)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        if (padded > length) {
            // A zero pad byte, matching the padded length in the header.
            out.write(new byte[1], 0, 1);
        }
        if (encapsulated) {
            // Ends the undefined-length pixel data element.
            out.writeItemHeader(Tag.SequenceDelimitationItem, 0);
        }
    }
}
