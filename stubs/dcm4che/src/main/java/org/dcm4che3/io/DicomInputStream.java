/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.TagUtils;

/**
 * Reads a DICOM Part 10 file, or a bare data set: the 128-byte preamble and "DICM" when
 * present, the file meta information (explicit VR little endian), then the data set in
 * explicit or implicit VR little endian, with sequences and items of defined and undefined
 * length and encapsulated pixel data.
 */
public class DicomInputStream implements Closeable {

    public static final String IMPLICIT_VR_LE = "1.2.840.10008.1.2";
    public static final String EXPLICIT_VR_LE = "1.2.840.10008.1.2.1";
    private static final long UNDEFINED = 0xFFFFFFFFL;
    private static final DicomInputHandler READ_ALL = (in, attrs, tag, vr, length) -> true;

    private final BufferedInputStream in;
    private long position;
    private boolean preamble;
    private boolean explicitVR = true;
    private boolean metaRead;
    private Attributes fileMeta;
    private String transferSyntax;
    private DicomInputHandler handler = READ_ALL;
    private Integer stopTag;
    private long stopPosition = -1;

    public DicomInputStream(File file) throws IOException {
        this(new FileInputStream(file));
    }

    public DicomInputStream(InputStream stream) throws IOException {
        in = new BufferedInputStream(stream, 65536);
        in.mark(132);
        byte[] head = in.readNBytes(132);
        if (head.length == 132 && head[128] == 'D' && head[129] == 'I' && head[130] == 'C' && head[131] == 'M') {
            preamble = true;
            position = 132;
        } else {
            in.reset();
        }
    }

    /**
     * A bare data set in the given transfer syntax, such as a DIMSE command or identifier.
     */
    public DicomInputStream(InputStream stream, String transferSyntax) {
        in = new BufferedInputStream(stream, 65536);
        metaRead = true;
        this.transferSyntax = transferSyntax;
        explicitVR = !IMPLICIT_VR_LE.equals(transferSyntax);
    }

    public void setDicomInputHandler(DicomInputHandler handler) {
        this.handler = handler == null ? READ_ALL : handler;
    }

    /**
     * Ends the data set at the first top-level element whose tag is this one or above, leaving
     * it unread; {@link #getStopPosition()} then gives where its header starts.
     */
    public void setStopTag(int tag) {
        this.stopTag = tag;
    }

    public long getStopPosition() {
        return stopPosition;
    }

    public long getPosition() {
        return position;
    }

    /**
     * Null for a stream opened on a file or plain stream until readFileMetaInformation or
     * readDataset has run, whereas the dcm4che constructor already settles the transfer syntax.
     */
    public String getTransferSyntax() {
        return transferSyntax;
    }

    /**
     * The file meta information, or null when the stream has none; the transfer syntax of a
     * bare data set is told from its first element.
     */
    public Attributes readFileMetaInformation() throws IOException {
        if (metaRead) {
            return fileMeta;
        }
        metaRead = true;
        Attributes meta = new Attributes();
        while (true) {
            in.mark(8);
            byte[] head = in.readNBytes(6);
            in.reset();
            if (head.length < 6 || ((head[0] & 0xFF) | (head[1] & 0xFF) << 8) != 2) {
                if (meta.isEmpty()) {
                    guessTransferSyntax(head);
                }
                break;
            }
            int tag = readTag();
            readElement(meta, tag, true, false);
        }
        if (!meta.isEmpty()) {
            fileMeta = meta;
            transferSyntax = meta.getString(Tag.TransferSyntaxUID, IMPLICIT_VR_LE);
            // Explicit VR big endian and deflated data sets are rejected here, whereas dcm4che
            // reads both.
            if (transferSyntax.equals("1.2.840.10008.1.2.2")
                    || transferSyntax.equals("1.2.840.10008.1.2.1.99")) {
                throw new IOException("Unsupported transfer syntax: " + transferSyntax);
            }
            explicitVR = !IMPLICIT_VR_LE.equals(transferSyntax);
        }
        return fileMeta;
    }

    private void guessTransferSyntax(byte[] head) throws IOException {
        int group = head.length < 6 ? -1 : (head[0] & 0xFF) | (head[1] & 0xFF) << 8;
        if (!preamble && (group < 0x0008 || group > 0x0028 || (group & 1) != 0)) {
            throw new IOException("Not a DICOM stream");
        }
        explicitVR = head.length == 6 && Character.isUpperCase(head[4]) && Character.isUpperCase(head[5])
                && VR.of(head[4] << 8 | head[5]) != null;
        transferSyntax = explicitVR ? EXPLICIT_VR_LE : IMPLICIT_VR_LE;
    }

    /**
     * The data set after the file meta information, up to its end or the stop tag.
     */
    public Attributes readDataset() throws IOException {
        return readDataset(new Attributes());
    }

    /**
     * Reads the data set into the given one.
     */
    public <T extends Attributes> T readDataset(T dataset) throws IOException {
        readFileMetaInformation();
        readElements(dataset, -1, true);
        return dataset;
    }

    private void readElements(Attributes attrs, long end, boolean top) throws IOException {
        while (end < 0 || position < end) {
            long start = position;
            if (top) {
                in.mark(1);
                if (in.read() < 0) {
                    return;
                }
                in.reset();
            }
            int tag = readTag();
            if (tag == Tag.ItemDelimitationItem) {
                readInt();
                return;
            }
            if (top && stopTag != null && Integer.compareUnsigned(tag, stopTag) >= 0) {
                stopPosition = start;
                return;
            }
            readElement(attrs, tag, explicitVR, true);
        }
    }

    private void readElement(Attributes attrs, int tag, boolean explicit, boolean useHandler) throws IOException {
        VR vr;
        long length;
        if (explicit) {
            int code = readByte() << 8 | readByte();
            vr = VR.of(code);
            if (vr == null) {
                throw new IOException("Invalid VR at " + TagUtils.toString(tag) + ", position " + position);
            }
            if (vr.hasLongHeader()) {
                readBytes(2);
                length = readInt() & UNDEFINED;
            } else {
                length = readByte() | readByte() << 8;
            }
        } else {
            vr = ElementDictionary.vrOf(tag, attrs.getPrivateCreator(tag));
            length = readInt() & UNDEFINED;
        }
        boolean undefined = length == UNDEFINED;
        boolean unknownSequence = undefined && vr != VR.SQ && tag != Tag.PixelData;
        if (unknownSequence) {
            // An element of unknown VR with undefined length holds items in implicit VR.
            vr = VR.SQ;
        }
        if (useHandler && !handler.readValue(this, attrs, tag, vr, undefined ? -1 : length)) {
            skipValue(vr, undefined ? -1 : length, unknownSequence);
            return;
        }
        if (vr == VR.SQ) {
            boolean saved = explicitVR;
            explicitVR = explicitVR && !unknownSequence;
            readSequence(attrs.newSequence(tag), undefined ? -1 : length);
            explicitVR = saved;
        } else if (undefined) {
            readFragments(attrs.newFragments(tag, vr), attrs, tag);
        } else if (vr.isStringType()) {
            attrs.setString(tag, vr, stripPadding(new String(readBytes(length),
                    tag == Tag.SpecificCharacterSet ? StandardCharsets.US_ASCII : attrs.charset())));
        } else {
            attrs.setBytes(tag, vr, readBytes(length));
        }
    }

    private void skipValue(VR vr, long length, boolean unknownSequence) throws IOException {
        if (length >= 0) {
            skip(length);
        } else if (vr == VR.SQ) {
            boolean saved = explicitVR;
            explicitVR = explicitVR && !unknownSequence;
            readSequence(new Attributes().newSequence(0), -1);
            explicitVR = saved;
        } else {
            readFragments(null, null, 0);
        }
    }

    private static String stripPadding(String value) {
        int end = value.length();
        while (end > 0 && (value.charAt(end - 1) == ' ' || value.charAt(end - 1) == 0)) {
            end--;
        }
        return value.substring(0, end);
    }

    private void readSequence(List<Attributes> items, long length) throws IOException {
        long end = length < 0 ? -1 : position + length;
        while (end < 0 || position < end) {
            int tag = readTag();
            long itemLength = readInt() & UNDEFINED;
            if (tag == Tag.SequenceDelimitationItem) {
                return;
            }
            if (tag != Tag.Item) {
                throw new IOException("Expected item, found " + TagUtils.toString(tag) + " at " + (position - 8));
            }
            Attributes item = new Attributes();
            items.add(item);
            readElements(item, itemLength == UNDEFINED ? -1 : position + itemLength, false);
        }
    }

    /**
     * Reads the items of encapsulated pixel data up to the sequence delimiter; with no
     * fragments list given, their bytes are skipped.
     */
    private void readFragments(Attributes.Fragments fragments, Attributes attrs, int tag) throws IOException {
        for (int index = 0; ; index++) {
            int itemTag = readTag();
            long length = readInt() & UNDEFINED;
            if (itemTag == Tag.SequenceDelimitationItem) {
                return;
            }
            if (itemTag != Tag.Item || length == UNDEFINED) {
                throw new IOException("Invalid fragment " + TagUtils.toString(itemTag) + " at " + (position - 8));
            }
            if (fragments != null && handler.readFragment(this, attrs, tag, index, length)) {
                fragments.add(readBytes(length));
            } else {
                skip(length);
            }
        }
    }

    private int readTag() throws IOException {
        int group = readByte() | readByte() << 8;
        int element = readByte() | readByte() << 8;
        return group << 16 | element;
    }

    private int readInt() throws IOException {
        return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
    }

    private int readByte() throws IOException {
        int value = in.read();
        if (value < 0) {
            throw new EOFException("Unexpected end of stream at " + position);
        }
        position++;
        return value;
    }

    private byte[] readBytes(long length) throws IOException {
        if (length > Integer.MAX_VALUE - 8) {
            throw new IOException("Value too long: " + length + " at " + position);
        }
        byte[] bytes = in.readNBytes((int) length);
        position += bytes.length;
        if (bytes.length < length) {
            throw new EOFException("Unexpected end of stream at " + position);
        }
        return bytes;
    }

    /**
     * Returns nothing and either passes the whole length or throws EOFException; dcm4che's
     * DicomInputStream is an InputStream whose skip returns the count of bytes passed, which may
     * be fewer than asked.
     */
    public void skip(long length) throws IOException {
        long left = length;
        while (left > 0) {
            long skipped = in.skip(left);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException("Unexpected end of stream at " + position);
                }
                skipped = 1;
            }
            left -= skipped;
            position += skipped;
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
