package com.ellerel.dicom.factory;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputHandler;
import org.dcm4che3.io.DicomInputStream;

/**
 * Reads only the standard UI elements of the data set; everything else is skipped.
 */
public class DicomInputHandlerReadUINoPrivate implements DicomInputHandler {

    @Override
    public boolean readValue(DicomInputStream in, Attributes attrs, int tag, VR vr, long length) {
        // The group is the upper 16 bits and bit 16 is its lowest bit, so odd, private groups are
        // left out.
        return vr == VR.UI && (tag & 0x00010000) == 0;
    }
}
