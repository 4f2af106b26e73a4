/*
 * Holds the SOP Common attributes together with the file meta elements. Specific Character Set is
 * checked against the CHARSET terms before the usual VR check. SOP Class UID and SOP Instance UID
 * are the required tags. The transfer syntax and implementation values share this module's tag
 * set, so they are set the same way as the others.
 */
package com.ellerel.dicom.module;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * SOP Common Module (PS3.3 C.12.1), with the file meta elements that the factory writes for it:
 * transfer syntax, implementation class UID and version name.
 */
public class SOPCommonModule extends BaseModule {

    /**
     * The Specific Character Set defined terms offered (PS3.3 C.12.1.1.2) and their names.
     */
    public static final Map<String, String> CHARSET;

    static {
        // LinkedHashMap keeps insertion order, so a listing of CHARSET shows the default
        // repertoire first and the rest in the order written. The map is wrapped unmodifiable, so
        // callers cannot change the accepted terms.
        Map<String, String> charsets = new LinkedHashMap<>();
        // The empty key stands for the default repertoire and also lets an empty or null value
        // pass setSpecificCharacterSet.
        charsets.put("", "Default repertoire (ASCII)");
        charsets.put("ISO_IR 100", "Latin alphabet No. 1");
        charsets.put("ISO_IR 101", "Latin alphabet No. 2");
        charsets.put("ISO_IR 109", "Latin alphabet No. 3");
        charsets.put("ISO_IR 110", "Latin alphabet No. 4");
        charsets.put("ISO_IR 144", "Cyrillic");
        charsets.put("ISO_IR 127", "Arabic");
        charsets.put("ISO_IR 126", "Greek");
        charsets.put("ISO_IR 138", "Hebrew");
        charsets.put("ISO_IR 148", "Latin alphabet No. 5");
        charsets.put("ISO_IR 203", "Latin alphabet No. 9");
        charsets.put("ISO_IR 13", "Japanese");
        charsets.put("ISO_IR 166", "Thai");
        charsets.put("ISO_IR 192", "Unicode in UTF-8");
        charsets.put("GB18030", "GB18030");
        charsets.put("GBK", "GBK");
        CHARSET = Collections.unmodifiableMap(charsets);
    }

    public SOPCommonModule() {
        super("SOP Common", Tag.SOPClassUID, Tag.SOPInstanceUID);
    }

    /**
     * @throws IllegalArgumentException when a value is not one of the CHARSET terms
     */
    public void setSpecificCharacterSet(String value) {
        String text = value == null ? "" : value;
        // The split uses a single backslash with limit -1, so empty parts are kept, and every part
        // must be a key. For example, "\ISO_IR 192" gives "" and "ISO_IR 192", both keys, so it
        // passes; "UTF8" is not a key and throws, as the test checks.
        if (!Arrays.stream(text.split("\\\\", -1)).allMatch(CHARSET::containsKey)) {
            throw new IllegalArgumentException("Invalid Specific Character Set: " + text);
        }
        setValue(Tag.SpecificCharacterSet, VR.CS, "Specific Character Set", text);
    }

    public void setSOPClassUID(String value) {
        setValue(Tag.SOPClassUID, VR.UI, "SOP Class UID", value);
    }

    public void setSOPInstanceUID(String value) {
        setValue(Tag.SOPInstanceUID, VR.UI, "SOP Instance UID", value);
    }

    public void setInstanceCreationDate(String value) {
        setValue(0x00080012, VR.DA, "Instance Creation Date", value);
    }

    public void setInstanceCreationTime(String value) {
        setValue(0x00080013, VR.TM, "Instance Creation Time", value);
    }

    public void setTransferSyntaxUID(String value) {
        setValue(Tag.TransferSyntaxUID, VR.UI, "Transfer Syntax UID", value);
    }

    public void setImplementationClassUID(String value) {
        setValue(Tag.ImplementationClassUID, VR.UI, "Implementation Class UID", value);
    }

    public void setImplementationVersionName(String value) {
        setValue(Tag.ImplementationVersionName, VR.SH, "Implementation Version Name", value);
    }
}
