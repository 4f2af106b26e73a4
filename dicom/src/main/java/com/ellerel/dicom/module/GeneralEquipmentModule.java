/*
 * Stores four optional equipment attributes, each checked against LO or SH; the module lists no
 * required tags.
 */
package com.ellerel.dicom.module;

import org.dcm4che3.data.VR;

/**
 * General Equipment Module (PS3.3 C.7.5.1).
 */
public class GeneralEquipmentModule extends BaseModule {

    public GeneralEquipmentModule() {
        super("General Equipment");
    }

    public void setManufacturer(String value) {
        setValue(0x00080070, VR.LO, "Manufacturer", value);
    }

    public void setInstitutionName(String value) {
        setValue(0x00080080, VR.LO, "Institution Name", value);
    }

    public void setStationName(String value) {
        setValue(0x00081010, VR.SH, "Station Name", value);
    }

    public void setSoftwareVersions(String value) {
        setValue(0x00181020, VR.LO, "Software Versions", value);
    }
}
