/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.util;

public final class TagUtils {

    private TagUtils() {
    }

    /**
     * The tag as "(gggg,eeee)" in upper-case hex.
     */
    public static String toString(int tag) {
        return String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
    }
}
