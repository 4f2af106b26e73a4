package com.ellerel.dicom.factory;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.dcm4che3.data.VR;

/**
 * Value checks by the rules of DICOM PS3.5 6.2: length, character repertoire, format and
 * numeric range of each value; several values are separated by a backslash where the VR allows
 * it. An empty value is valid, as a zero-length value is for every VR.
 */
public final class VRs {

    /**
     * ESC (0x1B) is let through for character set escape sequences.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\x00-\\x1A\\x1C-\\x1F\\x7F]");
    /**
     * Also lets through tab, line feed, form feed and carriage return.
     */
    private static final Pattern TEXT_CONTROL = Pattern.compile("[\\x00-\\x08\\x0B\\x0E-\\x1A\\x1C-\\x1F\\x7F]");
    /**
     * Exactly three digits: "045Y" passes, "45Y" does not.
     */
    private static final Pattern AS = Pattern.compile("\\d{3}[DWMY]");
    private static final Pattern AT = Pattern.compile("[0-9A-Fa-f]{4},?[0-9A-Fa-f]{4}");
    private static final Pattern CS = Pattern.compile("[A-Z0-9 _]*");
    /**
     * Allows padding spaces, a sign, ".5", "5." and an exponent. The 16-character limit is checked
     * separately.
     */
    private static final Pattern DS = Pattern.compile(" *[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)? *");
    /**
     * Each component may appear only after the one before it. The offset allows hours 00 to 14.
     */
    private static final Pattern DT = Pattern.compile(
            "\\d{4}((0[1-9]|1[0-2])((0[1-9]|[12]\\d|3[01])(([01]\\d|2[0-3])([0-5]\\d([0-5]\\d(\\.\\d{1,6})?)?)?)?)?)?"
                    + "([+-]((0\\d|1[0-4])[0-5]\\d))?");
    private static final Pattern IS = Pattern.compile(" *[+-]?\\d+ *");
    /**
     * Only trailing spaces are allowed.
     */
    private static final Pattern TM = Pattern.compile("([01]\\d|2[0-3])([0-5]\\d([0-5]\\d(\\.\\d{1,6})?)?)? *");
    private static final Pattern UI = Pattern.compile("(0|[1-9]\\d*)(\\.(0|[1-9]\\d*))*");
    /**
     * Trailing spaces only, and none inside the value.
     */
    private static final Pattern UR = Pattern.compile("[\\x21-\\x7E]* *");
    /**
     * STRICT with uuuu rejects days that do not exist, such as a 30th of February.
     */
    private static final DateTimeFormatter DA = DateTimeFormatter.ofPattern("uuuuMMdd")
            .withResolverStyle(ResolverStyle.STRICT);

    private VRs() {
    }

    /**
     * The check for a VR, by its name; VRs without rules (bulk data, sequences) accept any value.
     */
    public static boolean isValid(VR vr, String value) {
        // vr must not be null; a switch on a null enum throws.
        switch (vr) {
            case AE: return validVrAE(value);
            case AS: return validVrAS(value);
            case AT: return validVrAT(value);
            case CS: return validVrCS(value);
            case DA: return validVrDA(value);
            case DS: return validVrDS(value);
            case DT: return validVrDT(value);
            case FL: return validVrFL(value);
            case FD: return validVrFD(value);
            case IS: return validVrIS(value);
            case LO: return validVrLO(value);
            case LT: return validVrLT(value);
            case PN: return validVrPN(value);
            case SH: return validVrSH(value);
            case SL: return validVrSL(value);
            case SS: return validVrSS(value);
            case ST: return validVrST(value);
            case TM: return validVrTM(value);
            case UC: return validVrUC(value);
            case UI: return validVrUI(value);
            case UL: return validVrUL(value);
            case UR: return validVrUR(value);
            case US: return validVrUS(value);
            default: return true;
        }
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static boolean each(String value, Predicate<String> check) {
        if (empty(value)) {
            return true;
        }
        // Splits on a single backslash. Limit -1 keeps empty values, which the next check accepts:
        // "A", "" and "B" for a value with two backslashes in a row.
        for (String part : value.split("\\\\", -1)) {
            if (!part.isEmpty() && !check.test(part)) {
                return false;
            }
        }
        return true;
    }

    private static boolean text(String value, int maxLength) {
        // Blank values pass here; AE rejects them itself.
        return value.length() <= maxLength && !CONTROL.matcher(value).find();
    }

    private static boolean longText(String value, int maxLength) {
        // Not split on backslash, since in LT and ST it is ordinary text.
        return empty(value) || value.length() <= maxLength && !TEXT_CONTROL.matcher(value).find();
    }

    private static boolean integer(String value, long min, long max) {
        return each(value, part -> {
            try {
                // Padding is trimmed. Numbers beyond long fail to parse and count as invalid.
                long number = Long.parseLong(part.trim());
                return number >= min && number <= max;
            } catch (NumberFormatException e) {
                return false;
            }
        });
    }

    /** Application Entity: up to 16 characters, not only spaces, no backslash or control. */
    public static boolean validVrAE(String value) {
        return each(value, part -> text(part, 16) && !part.isBlank());
    }

    /** Age String: nnnD, nnnW, nnnM or nnnY. */
    public static boolean validVrAS(String value) {
        return each(value, part -> AS.matcher(part).matches());
    }

    /** Attribute Tag: group and element as eight hex digits, with or without a comma. */
    public static boolean validVrAT(String value) {
        return each(value, part -> AT.matcher(part.trim()).matches());
    }

    /** Code String: up to 16 upper-case letters, digits, spaces and underscores. */
    public static boolean validVrCS(String value) {
        return each(value, part -> part.length() <= 16 && CS.matcher(part).matches());
    }

    /** Date: a real calendar date as YYYYMMDD. */
    public static boolean validVrDA(String value) {
        return each(value, part -> {
            try {
                LocalDate.parse(part.trim(), DA);
                // Only exactly eight characters pass, whatever else the formatter would accept.
                return part.trim().length() == 8;
            } catch (DateTimeParseException e) {
                return false;
            }
        });
    }

    /** Decimal String: a fixed or floating point number of up to 16 characters. */
    public static boolean validVrDS(String value) {
        return each(value, part -> part.length() <= 16 && DS.matcher(part).matches());
    }

    /** Date Time: YYYY[MM[DD[HH[MM[SS[.F{1-6}]]]]]][&ZZXX], up to 26 characters. */
    public static boolean validVrDT(String value) {
        // Both the length and the format are checked on the trimmed value.
        return each(value, part -> part.trim().length() <= 26 && DT.matcher(part.trim()).matches());
    }

    /** Floating Point Single: a number within the range of a 32-bit float. */
    public static boolean validVrFL(String value) {
        return each(value, part -> {
            try {
                double number = Double.parseDouble(part.trim());
                // parseDouble accepts "NaN" and "Infinity", and "1e39" exceeds a float; all three
                // are rejected.
                return Double.isFinite(number) && Math.abs(number) <= Float.MAX_VALUE;
            } catch (NumberFormatException e) {
                return false;
            }
        });
    }

    /** Floating Point Double: a number. */
    public static boolean validVrFD(String value) {
        return each(value, part -> {
            try {
                Double.parseDouble(part.trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        });
    }

    /** Integer String: up to 12 characters, within -2^31 and 2^31-1. */
    public static boolean validVrIS(String value) {
        // The format and the range are checked in two passes. Example: "2147483648" fits 12
        // characters and the pattern but fails the range.
        return each(value, part -> part.length() <= 12 && IS.matcher(part).matches())
                && integer(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** Long String: up to 64 characters a value. */
    public static boolean validVrLO(String value) {
        return each(value, part -> text(part, 64));
    }

    /** Short String: up to 16 characters a value. */
    public static boolean validVrSH(String value) {
        return each(value, part -> text(part, 16));
    }

    /** Long Text: up to 10240 characters; line breaks and tabs allowed, backslash too. */
    public static boolean validVrLT(String value) {
        return longText(value, 10240);
    }

    /** Short Text: up to 1024 characters; line breaks and tabs allowed, backslash too. */
    public static boolean validVrST(String value) {
        return longText(value, 1024);
    }

    /** Unlimited Characters: any length a value, no control characters. */
    public static boolean validVrUC(String value) {
        // Integer.MAX_VALUE as the limit means no length bound.
        return each(value, part -> text(part, Integer.MAX_VALUE));
    }

    /** Person Name: up to three component groups of up to 64 characters, five components each. */
    public static boolean validVrPN(String value) {
        return each(value, part -> {
            // Limit -1 keeps trailing separators, so "A^B^C^D^E^" has six components and fails.
            String[] groups = part.split("=", -1);
            if (groups.length > 3) {
                return false;
            }
            for (String group : groups) {
                if (!text(group, 64) || group.split("\\^", -1).length > 5) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Signed Long. */
    public static boolean validVrSL(String value) {
        return integer(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** Signed Short. */
    public static boolean validVrSS(String value) {
        return integer(value, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    /** Unsigned Long. */
    public static boolean validVrUL(String value) {
        // The range is given as a long, since it exceeds int.
        return integer(value, 0, 0xFFFFFFFFL);
    }

    /** Unsigned Short. */
    public static boolean validVrUS(String value) {
        return integer(value, 0, 0xFFFF);
    }

    /** Time: HH[MM[SS[.F{1-6}]]] within the day, up to 16 characters. */
    public static boolean validVrTM(String value) {
        return each(value, part -> part.length() <= 16 && TM.matcher(part).matches());
    }

    /** Unique Identifier: up to 64 digits and dots, no component with a leading zero. */
    public static boolean validVrUI(String value) {
        return each(value, part -> part.length() <= 64 && UI.matcher(part).matches());
    }

    /** Universal Resource Identifier: printable characters without spaces, trailing spaces aside. */
    public static boolean validVrUR(String value) {
        // Checked as one value; a backslash is within the allowed printable range.
        return empty(value) || UR.matcher(value).matches();
    }
}
