/*
 * Stores secondary capture equipment attributes. Conversion Type is the one required tag, so
 * without it validation fails with "SC Equipment requires ConversionType (0008,0064)", as the test
 * shows.
 */
package com.ellerel.dicom.module;

import org.dcm4che3.data.VR;

/**
 * SC Equipment Module (PS3.3 C.8.6.1).
 */
public class SCEquipmentModule extends BaseModule {

    public SCEquipmentModule() {
        super("SC Equipment", 0x00080064);
    }

    public void setConversionType(String value) {
        setValue(0x00080064, VR.CS, "Conversion Type", value);
    }

    public void setSecondaryCaptureDeviceManufacturer(String value) {
        setValue(0x00181016, VR.LO, "Secondary Capture Device Manufacturer", value);
    }

    public void setSecondaryCaptureDeviceManufacturersModelName(String value) {
        setValue(0x00181018, VR.LO, "Secondary Capture Device Manufacturer's Model Name", value);
    }
}
