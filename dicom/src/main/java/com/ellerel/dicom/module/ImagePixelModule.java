/*
 * Holds the pixel description attributes, all checked as US numbers except Photometric
 * Interpretation, which is CS. Six tags are required: Samples per Pixel, Photometric
 * Interpretation, Bits Allocated, Bits Stored, High Bit and Pixel Representation. Rows, Columns
 * and Planar Configuration are not among them.
 */
package com.ellerel.dicom.module;

import org.dcm4che3.data.VR;

/**
 * Image Pixel Module (PS3.3 C.7.6.3); Rows and Columns may be left out when unknown.
 */
public class ImagePixelModule extends BaseModule {

    public ImagePixelModule() {
        super("Image Pixel", 0x00280002, 0x00280004, 0x00280100, 0x00280101, 0x00280102, 0x00280103);
    }

    /**
     * Values arrive as text and are checked as US; the tests show 65535 passes and -1 fails.
     */
    public void setSamplesPerPixel(String value) {
        setValue(0x00280002, VR.US, "Samples per Pixel", value);
    }

    public void setPhotometricInterpretation(String value) {
        setValue(0x00280004, VR.CS, "Photometric Interpretation", value);
    }

    public void setPlanarConfiguration(String value) {
        setValue(0x00280006, VR.US, "Planar Configuration", value);
    }

    public void setRows(String value) {
        setValue(0x00280010, VR.US, "Rows", value);
    }

    public void setColumns(String value) {
        setValue(0x00280011, VR.US, "Columns", value);
    }

    /**
     * Each setter checks only its own value, so the bit counts are not compared with one another
     * here.
     */
    public void setBitsAllocated(String value) {
        setValue(0x00280100, VR.US, "Bits Allocated", value);
    }

    public void setBitsStored(String value) {
        setValue(0x00280101, VR.US, "Bits Stored", value);
    }

    public void setHighBit(String value) {
        setValue(0x00280102, VR.US, "High Bit", value);
    }

    public void setPixelRepresentation(String value) {
        setValue(0x00280103, VR.US, "Pixel Representation", value);
    }
}
