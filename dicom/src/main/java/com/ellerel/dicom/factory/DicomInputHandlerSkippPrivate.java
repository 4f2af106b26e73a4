package com.ellerel.dicom.factory;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputHandler;
import org.dcm4che3.io.DicomInputStream;

/**
 * Reads the standard elements and skips the private ones (odd groups).
 */
public class DicomInputHandlerSkippPrivate implements DicomInputHandler {

    @Override
    public boolean readValue(DicomInputStream in, Attributes attrs, int tag, VR vr, long length) {
        // Bit 16 is the group's lowest bit. Example: 0x00090010 has it set, 0x00080018 does not.
        return (tag & 0x00010000) == 0;
    }
}
