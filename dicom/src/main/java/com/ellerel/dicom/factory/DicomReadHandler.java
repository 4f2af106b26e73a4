package com.ellerel.dicom.factory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputHandler;
import org.dcm4che3.io.DicomInputStream;

/**
 * Reads every element but the pixel data and the encapsulated document of the top-level data
 * set, whose places it records instead: the whole value, or each fragment of encapsulated pixel
 * data after the basic offset table. Their tags stay in the data set with an empty value.
 */
public class DicomReadHandler implements DicomInputHandler {

    private static final int PIXEL_DATA = 0x7FE00010;
    private static final int ENCAPSULATED_DOCUMENT = 0x00420011;

    private final String fileName;
    private final List<PixelPointerData> pixelItems = new ArrayList<>();

    public DicomReadHandler(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public boolean readValue(DicomInputStream in, Attributes attrs, int tag, VR vr, long length) throws IOException {
        // Only the top-level data set is handled here; pixel data inside sequence items is read as
        // usual.
        if (attrs.getParent() != null || tag != PIXEL_DATA && tag != ENCAPSULATED_DOCUMENT) {
            return true;
        }
        // The tag stays with an empty value, so the data set still shows that it was there.
        attrs.setBytes(tag, vr, new byte[0]);
        // A defined length is recorded and the value skipped. Undefined length (negative) means
        // fragments, which readFragment records.
        if (length >= 0) {
            pixelItems.add(new PixelPointerData(fileName, in.getPosition(), length));
            return false;
        }
        return true;
    }

    @Override
    public boolean readFragment(DicomInputStream in, Attributes attrs, int tag, int index, long length) {
        // Fragment 0 is the basic offset table and is not recorded; every fragment is skipped.
        if (index > 0) {
            pixelItems.add(new PixelPointerData(fileName, in.getPosition(), length));
        }
        return false;
    }

    public int getPixelItemsSize() {
        return pixelItems.size();
    }

    /**
     * The item at the index, or null when there is none.
     */
    public PixelPointerData getPixelDataItem(int index) {
        return index >= 0 && index < pixelItems.size() ? pixelItems.get(index) : null;
    }

    public List<PixelPointerData> getPixelItems() {
        // The live list, which grows while a read is running.
        return pixelItems;
    }
}
