/*
 * Stores the image-level attributes. Patient Orientation and Image Type are multi-valued CS. Their
 * parts are joined with a backslash, the DICOM value separator, before the whole string is
 * checked. No tag is listed as required.
 */
package com.ellerel.dicom.module;

import org.dcm4che3.data.VR;

/**
 * General Image Module (PS3.3 C.7.6.1).
 */
public class GeneralImageModule extends BaseModule {

    public GeneralImageModule() {
        super("General Image");
    }

    public void setInstanceNumber(String value) {
        setValue(0x00200013, VR.IS, "Instance Number", value);
    }

    public void setContentDate(String value) {
        setValue(0x00080023, VR.DA, "Content Date", value);
    }

    public void setContentTime(String value) {
        setValue(0x00080033, VR.TM, "Content Time", value);
    }

    public void setLossyImageCompression(String value) {
        setValue(0x00282110, VR.CS, "Lossy Image Compression", value);
    }

    /**
     * The row and column parts are joined as row\column, for example "A" and "F" give "A\F".
     */
    public void setPatientOrientation(String row, String column) {
        setValue(0x00200020, VR.CS, "Patient Orientation", row + "\\" + column);
    }

    /**
     * The four parts are joined in order, for example ORIGINAL, PRIMARY, AXIAL and "" give
     * ORIGINAL\PRIMARY\AXIAL\ ; an empty part stays an empty value.
     */
    public void setImageType(String pixelData, String examination, String first, String second) {
        setValue(0x00080008, VR.CS, "Image Type", String.join("\\", pixelData, examination, first, second));
    }
}
