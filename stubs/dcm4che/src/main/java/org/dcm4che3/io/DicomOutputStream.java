/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.TagUtils;

/**
 * Writes a DICOM Part 10 file: preamble, "DICM", the file meta information in explicit VR
 * little endian with its group length, then the data set in explicit or implicit VR little
 * endian as the meta's transfer syntax says. Sequences and items are written with undefined
 * length, encapsulated pixel data as its fragments; values are padded to even length.
 */
public class DicomOutputStream implements Closeable {

    public static final long UNDEFINED_LENGTH = -1;

    private final OutputStream out;
    private boolean explicitVR = true;

    public DicomOutputStream(File file) throws IOException {
        this(new BufferedOutputStream(new FileOutputStream(file), 65536));
    }

    public DicomOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes a bare data set in the given transfer syntax, such as a DIMSE command or identifier.
     */
    public DicomOutputStream(OutputStream out, String transferSyntax) {
        this.out = out;
        // Any syntax other than implicit VR little endian is written as explicit VR little endian
        // here. Big endian and deflated syntaxes, which dcm4che encodes, get no special handling.
        this.explicitVR = !DicomInputStream.IMPLICIT_VR_LE.equals(transferSyntax);
    }

    public void writeFileMetaInformation(Attributes fmi) throws IOException {
        ByteArrayOutputStream group = new ByteArrayOutputStream();
        DicomOutputStream groupOut = new DicomOutputStream(group);
        for (int tag : fmi.tags()) {
            if (tag != Tag.FileMetaInformationGroupLength) {
                groupOut.writeElement(fmi, tag);
            }
        }
        out.write(new byte[128]);
        out.write(new byte[]{'D', 'I', 'C', 'M'});
        writeHeader(Tag.FileMetaInformationGroupLength, VR.UL, 4);
        writeInt(group.size());
        group.writeTo(out);
        explicitVR = !DicomInputStream.IMPLICIT_VR_LE.equals(fmi.getString(Tag.TransferSyntaxUID));
    }

    /**
     * Writes the elements of the data set; group length elements are left out.
     */
    public void writeDataset(Attributes dataset) throws IOException {
        for (int tag : dataset.tags()) {
            if ((tag & 0xFFFF) != 0) {
                writeElement(dataset, tag);
            }
        }
    }

    private void writeElement(Attributes attrs, int tag) throws IOException {
        VR vr = attrs.getVR(tag);
        Object value = attrs.getValue(tag);
        if (value instanceof Attributes.Fragments) {
            writeHeader(tag, vr, UNDEFINED_LENGTH);
            for (byte[] fragment : (Attributes.Fragments) value) {
                writeItemHeader(Tag.Item, fragment.length + (fragment.length & 1));
                writePadded(fragment, 0);
            }
            writeItemHeader(Tag.SequenceDelimitationItem, 0);
        } else if (value instanceof List) {
            // Every sequence and item, even an empty one, gets undefined length. No setting
            // changes this, unlike dcm4che, whose setEncodingOptions does.
            writeHeader(tag, VR.SQ, UNDEFINED_LENGTH);
            for (Object item : (List<?>) value) {
                writeItemHeader(Tag.Item, UNDEFINED_LENGTH);
                writeDataset((Attributes) item);
                writeItemHeader(Tag.ItemDelimitationItem, 0);
            }
            writeItemHeader(Tag.SequenceDelimitationItem, 0);
        } else {
            byte[] bytes;
            if (value instanceof String) {
                Charset charset = tag == Tag.SpecificCharacterSet || vr == VR.UI ? StandardCharsets.US_ASCII : attrs.charset();
                bytes = ((String) value).getBytes(charset);
            } else {
                bytes = (byte[]) value;
            }
            writeHeader(tag, vr, bytes.length + (bytes.length & 1));
            writePadded(bytes, vr.paddingByte());
        }
    }

    private void writePadded(byte[] bytes, int padding) throws IOException {
        out.write(bytes);
        if ((bytes.length & 1) != 0) {
            out.write(padding);
        }
    }

    /**
     * Writes an element header; UNDEFINED_LENGTH gives an undefined length.
     */
    public void writeHeader(int tag, VR vr, long length) throws IOException {
        writeTag(tag);
        if (!explicitVR) {
            writeInt((int) length);
            return;
        }
        out.write(vr.name().charAt(0));
        out.write(vr.name().charAt(1));
        if (vr.hasLongHeader()) {
            out.write(0);
            out.write(0);
            writeInt((int) length);
        } else if (length <= 0xFFFF && length >= 0) {
            out.write((int) length);
            out.write((int) (length >> 8));
        } else {
            throw new IOException("Value of " + TagUtils.toString(tag) + " " + vr + " too long: " + length);
        }
    }

    /**
     * Writes the header of an item or delimiter, which has no VR.
     */
    public void writeItemHeader(int tag, long length) throws IOException {
        writeTag(tag);
        writeInt((int) length);
    }

    private void writeTag(int tag) throws IOException {
        out.write(tag >>> 16);
        out.write(tag >>> 24);
        out.write(tag);
        out.write(tag >>> 8);
    }

    private void writeInt(int value) throws IOException {
        out.write(value);
        out.write(value >>> 8);
        out.write(value >>> 16);
        out.write(value >>> 24);
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        out.write(bytes, offset, length);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
