/*
 * Generates study, series and image UIDs through UIDGeneratorUtil from the product name and a
 * numeric form of the software version.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.uid.UIDGeneratorUtil;
import com.ellerel.uid.UIDLevel;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DicomUID {

    private static final Logger LOG = LoggerFactory.getLogger(DicomUID.class);

    private static final Pattern UID_VERSION = Pattern.compile("\\.");

    private DicomUID() { }

    /**
     * Drops every dot and parses the rest as an integer, so "1.2.3" gives "123" and "0.9.1" gives
     * "91". Anything non-numeric, or too large for an int, falls back to "0".
     */
    private static String getVersion() {
        String version = ConfigConstants.SOFTWARE_VERSION;
        try {
            return Integer.valueOf(UID_VERSION.matcher(version).replaceAll("")).toString();
        } catch (NumberFormatException e) {
            LOG.error("Unknown version to generate UID:{}", version, e);
            return "0";
        }
    }

    public static String getStudyUID() {
        return UIDGeneratorUtil.generateStudyUID(ConfigConstants.SOFTWARE_PRODUCT, getVersion());
    }

    public static String getSeriesUID(int seriesIndex) {
        return UIDGeneratorUtil.generateUID(ConfigConstants.SOFTWARE_PRODUCT, getVersion(),
                UIDLevel.SERIES, seriesIndex);
    }

    public static String getImageUID(int imageIndex) {
        return UIDGeneratorUtil.generateUID(ConfigConstants.SOFTWARE_PRODUCT, getVersion(),
                UIDLevel.IMAGE, imageIndex);
    }

}
