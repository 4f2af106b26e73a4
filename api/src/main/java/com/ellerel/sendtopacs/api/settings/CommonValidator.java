/*
 * Static checks called one value at a time: each returns quietly on a good value and throws on a
 * bad one, so callers have no result to test. The regular expressions are compiled once and shared
 * by all calls. Every refusal goes through invalid, so each one is logged and its message is
 * translated the same way.
 */
package com.ellerel.sendtopacs.api.settings;

import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.sendtopacs.api.exception.BadJsonException;
import com.ellerel.sendtopacs.api.settings.types.SOPClassData;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks of request and settings values; each refuses a bad value with an
 * IllegalArgumentException whose message is translated. Values whose default is empty
 * (institution and station name, modality filter, video transfer syntax, additional tag) may be
 * empty.
 */
public final class CommonValidator {

    private static final Logger LOG = LoggerFactory.getLogger(CommonValidator.class);
    /**
     * Letters, digits, dot, underscore, colon, square brackets, percent and hyphen, so a name such
     * as "pacs-1.local", an IPv4 address, or a bracketed IPv6 address with a zone such as
     * "[fe80::1%eth0]" all match.
     */
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9._:\\[\\]%-]+");
    private static final Pattern WEB_ADDRESS = Pattern.compile("https?://\\S+");
    /**
     * Exactly four hex digits, a comma and four more: "0008,1030" passes, while "10,10" and "0008
     * 1030" fail.
     */
    private static final Pattern TAG = Pattern.compile("[0-9A-Fa-f]{4},[0-9A-Fa-f]{4}");
    /**
     * A lone asterisk or letters and digits only, including the empty string: "*", "MP4" and ""
     * pass, while ".mp4" and "M P4" fail.
     */
    private static final Pattern FILE_EXT = Pattern.compile("\\*|[A-Za-z0-9]*");

    private CommonValidator() {
    }

    /**
     * Returns the exception instead of throwing it, so each caller writes "throw invalid(...)".
     * The logger fills the {} placeholder, and the translation fallback gets the same text with {}
     * turned into %s. For example, "Invalid port value:{}" with 0 gives "Invalid port value:0".
     */
    private static IllegalArgumentException invalid(String key, String message, Object value) {
        LOG.error(message, value);
        return new IllegalArgumentException(Language.translate(key, message.replace("{}", "%s"), value));
    }

    /**
     * A request whose JSON could not be parsed comes as null.
     */
    public static void nullBadJsonFormat(Object data) {
        // Uses its own BadJsonException rather than invalid, so callers can tell a body that did
        // not parse apart from a bad value.
        if (data == null) {
            LOG.error("Bad JSON format");
            throw new BadJsonException(Language.translate("common.badJsonFormat", "Bad JSON format"));
        }
    }

    public static void validateAet(String aet) {
        // A blank title is refused before the AE value-representation check runs.
        if (Common.isBlank(aet) || !VRs.validVrAE(aet)) {
            throw invalid("settings.invalidAET", "Invalid AETitle value:{}", aet);
        }
    }

    /**
     * A host name or address, or the http(s) address of a web worklist.
     */
    public static void validateHost(String host) {
        // && binds tighter than ||, so a value fails when it is blank, or when it matches neither
        // the host pattern nor the web pattern. The trimmed value is matched, but the untrimmed
        // value is the one reported.
        if (Common.isBlank(host) || !HOST.matcher(host.trim()).matches() && !WEB_ADDRESS.matcher(host.trim()).matches()) {
            throw invalid("settings.invalidHost", "Invalid host value:{}", host);
        }
    }

    public static void validatePort(int port) {
        // The range is inclusive: 1 and 65535 pass, while 0, a negative port or 65536 fails.
        if (port < 1 || port > 65535) {
            throw invalid("settings.invalidPort", "Invalid port value:{}", port);
        }
    }

    public static void validateCharset(String charset) {
        // A charset passes only if it is a key of SOPCommonModule.CHARSET. Null is refused
        // explicitly, so the map lookup never sees it.
        if (charset == null || !SOPCommonModule.CHARSET.containsKey(charset)) {
            throw invalid("settings.invalidCharset", "Invalid charset value:{}", charset);
        }
    }

    public static void validateInstitutionName(String name) {
        // An empty name skips the LO check entirely.
        if (!Common.isEmpty(name) && !VRs.validVrLO(name)) {
            throw invalid("settings.invalidInstitutionName", "Invalid institution name value:{}", name);
        }
    }

    public static void validateStationName(String name) {
        // Uses the SH representation, which is stricter than the LO used for the institution name.
        if (!Common.isEmpty(name) && !VRs.validVrSH(name)) {
            throw invalid("settings.invalidStationName", "Invalid station name value:{}", name);
        }
    }

    public static void validateModality(String modality) {
        // A backslash separates values in a DICOM multi-valued string, so refusing it lets only a
        // single modality pass, even when the CS check would accept a list.
        if (!Common.isEmpty(modality) && (modality.contains("\\") || !VRs.validVrCS(modality))) {
            throw invalid("settings.invalidModality", "Invalid modality value:{}", modality);
        }
    }

    public static void validateSOPClassData(SOPClassData data) {
        // The SOP class must be a non-blank UID, and the file extension must fit FILE_EXT. Any
        // single failure refuses the whole entry and reports the entry itself.
        if (data == null || Common.isBlank(data.getSopClass()) || !VRs.validVrUI(data.getSopClass())
                || !FILE_EXT.matcher(data.getFileExt()).matches()) {
            throw invalid("settings.invalidSopClass", "Invalid SOP class value:{}", data);
        }
    }

    /**
     * Empty (chosen automatically) or one of the video transfer syntaxes offered.
     */
    public static void validateVideoTs(String ts) {
        // Needs an exact, case-sensitive match with the transfer syntax of one of the offered
        // video entries.
        if (!Common.isEmpty(ts) && ConfigConstants.VIDEO_TS.stream().noneMatch(item -> item.getTransferSyntax().equals(ts))) {
            throw invalid("settings.invalidVideoTs", "Invalid video transfer syntax value:{}", ts);
        }
    }

    /**
     * Empty, or a tag written "gggg,eeee" in hex.
     */
    public static void validateAdditionalTag(String tag) {
        // Only the "gggg,eeee" form is checked here; no check is made that the tag exists.
        if (!Common.isEmpty(tag) && !TAG.matcher(tag).matches()) {
            throw invalid("settings.invalidTag", "Invalid tag value:{}", tag);
        }
    }
}
