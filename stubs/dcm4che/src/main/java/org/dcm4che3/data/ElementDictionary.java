/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The VR and keyword of standard tags, read from dictionary.txt beside this class (one
 * "ggggeeee VR Keyword" line a tag, from PS3.6).
 */
public final class ElementDictionary {

    private static final Map<Integer, VR> VRS = new HashMap<>();
    private static final Map<Integer, String> KEYWORDS = new HashMap<>();

    static {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ElementDictionary.class.getResourceAsStream("dictionary.txt"), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(" ");
                int tag = Integer.parseUnsignedInt(parts[0], 16);
                VRS.put(tag, VR.valueOf(parts[1]));
                KEYWORDS.put(tag, parts[2]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ElementDictionary() {
    }

    /**
     * The VR of a tag: group lengths are UL, private creator elements LO, other private and
     * unknown tags UN. The private creator is not needed to tell these apart.
     */
    public static VR vrOf(int tag, String privateCreator) {
        // The privateCreator argument is ignored here; dcm4che3 asks a private dictionary for that
        // creator when one is loaded.
        int element = tag & 0xFFFF;
        if (element == 0) {
            return VR.UL;
        }
        if ((tag & 0x00010000) != 0) {
            return element >= 0x10 && element <= 0xFF ? VR.LO : VR.UN;
        }
        return VRS.getOrDefault(tag, VR.UN);
    }

    /**
     * The keyword of a standard tag, or "" when the dictionary does not hold it.
     */
    public static String keywordOf(int tag, String privateCreator) {
        return KEYWORDS.getOrDefault(tag, "");
    }
}
