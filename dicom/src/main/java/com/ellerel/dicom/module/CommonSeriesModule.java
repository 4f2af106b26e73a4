package com.ellerel.dicom.module;

import com.ellerel.dicom.macro.RequestAttributesMacro;

import java.util.List;

import org.dcm4che3.data.VR;

/**
 * The series attributes that the General Series Module (PS3.3 C.7.3.1) and the
 * Encapsulated Document Series Module (C.24.1) share.
 */
public class CommonSeriesModule extends BaseModule {

    public CommonSeriesModule(String name) {
        super(name, 0x00080060, 0x0020000E);
    }

    public void setUID(String value) {
        setValue(0x0020000E, VR.UI, "Series Instance UID", value);
    }

    public void setNumber(String value) {
        setValue(0x00200011, VR.IS, "Series Number", value);
    }

    public void setModality(String value) {
        setValue(0x00080060, VR.CS, "Modality", value);
    }

    public void setDate(String value) {
        setValue(0x00080021, VR.DA, "Series Date", value);
    }

    public void setTime(String value) {
        setValue(0x00080031, VR.TM, "Series Time", value);
    }

    public void setDescription(String value) {
        setValue(0x0008103E, VR.LO, "Series Description", value);
    }

    public void setProtocolName(String value) {
        setValue(0x00181030, VR.LO, "Protocol Name", value);
    }

    public void setRequestAttributesSequence(List<RequestAttributesMacro> items) {
        setSequence(0x00400275, items);
    }
}
