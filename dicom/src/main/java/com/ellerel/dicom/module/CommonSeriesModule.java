/*
 * Holds the series attributes shared by two series modules, which differ only in the name they
 * pass up. Modality and Series Instance UID are the required tags, so the factory's validation
 * asks for both. The other setters only check and store text. The Request Attributes Sequence is
 * built from RequestAttributesMacro items.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.macro.RequestAttributesMacro;

import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * The series attributes that the General Series Module (PS3.3 C.7.3.1) and the
 * Encapsulated Document Series Module (C.24.1) share.
 */
public class CommonSeriesModule extends BaseModule {

    public CommonSeriesModule(String name) {
        super(name, Tag.Modality, Tag.SeriesInstanceUID);
    }

    public void setUID(String value) {
        setValue(Tag.SeriesInstanceUID, VR.UI, "Series Instance UID", value);
    }

    /**
     * Series Number is checked as an IS integer string, so text such as "3" passes and null is
     * stored as empty.
     */
    public void setNumber(String value) {
        setValue(0x00200011, VR.IS, "Series Number", value);
    }

    public void setModality(String value) {
        setValue(Tag.Modality, VR.CS, "Modality", value);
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
        setValue(Tag.ProtocolName, VR.LO, "Protocol Name", value);
    }

    /**
     * Each macro's tag set becomes one item, in list order; a null list gives an empty sequence.
     */
    public void setRequestAttributesSequence(List<RequestAttributesMacro> items) {
        setSequence(0x00400275, items);
    }
}
