/*
 * Converts date, time and date-time strings between a few fixed text layouts, gives the current
 * date and time as text, and tests for blank or all-zero values. Each reformat method first turns
 * empty or zero markers into "". It then picks the source pattern by matching the input against
 * one of three regex-to-pattern maps, which are filled once in the static block. Finally it parses
 * and re-prints the value with java.time. Parse failures are logged and answered with the input or
 * an empty string rather than thrown.
 */
package com.ellerel.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DateTimeUtils {

    private static final Logger LOG = LoggerFactory.getLogger(DateTimeUtils.class);
    /**
     * Each map pairs an anchored regex with the DateTimeFormatter pattern that parses strings it
     * matches. The maps are written only in the static block and only read afterwards.
     */
    private static final Map<String, String> DATE_FORMAT_REGEXPS = new HashMap<>(2);
    private static final Map<String, String> TIME_FORMAT_REGEXPS = new HashMap<>(8);
    private static final Map<String, String> DATE_TIME_FORMAT_REGEXPS = new HashMap<>(3);

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String HH_MM_SS = "HH:mm:ss";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    /**
     * Zero markers used by the isEmpty checks: a value carrying them is treated as having no date
     * or time.
     */
    public static final String YYYYMMDDHHMMSS = "yyyyMMddHHmmss", ZERO_DATE_TIME = "0000-00-00 00:00:00", ZERO_TIME = "00:00:00", ZERO_DATE = "0000-00-00";

    static {
        // Within each map no string matches two keys, so the lookup result does not depend on
        // HashMap's unspecified iteration order.
        DATE_FORMAT_REGEXPS.put("^\\d{8}$", "yyyyMMdd");
        DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}$", YYYY_MM_DD);
        TIME_FORMAT_REGEXPS.put("^\\d{6}$", "HHmmss");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}$", HH_MM_SS);
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{1}$", "HH:mm:ss.S");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{2}$", "HH:mm:ss.SS");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{3}$", "HH:mm:ss.SSS");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{4}$", "HH:mm:ss.SSSS");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{5}$", "HH:mm:ss.SSSSS");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{6}$", "HH:mm:ss.SSSSSS");
        DATE_TIME_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{1,2}:\\d{1,2}:\\d{1,2}.0$", "yyyy-MM-dd HH:mm:ss.S");
        DATE_TIME_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{1,2}:\\d{1,2}:\\d{1,2}$", YYYY_MM_DD_HH_MM_SS);
        DATE_TIME_FORMAT_REGEXPS.put("^\\d{8}\\d{6}$", YYYYMMDDHHMMSS);
    }

    private DateTimeUtils() {
    }

    /**
     * Blank when Common.isEmpty holds or the zero date appears anywhere in the text, so a value
     * like 0000-00-00 12:00:00 also counts.
     */
    public static boolean isEmptyDate(String dateString) {
        return Common.isEmpty(dateString) || dateString.contains(ZERO_DATE);
    }

    /**
     * Because this is a contains check, a real midnight counts as empty: reformatTime("00:00:00")
     * returns "".
     */
    public static boolean isEmptyTime(String dateString) {
        return Common.isEmpty(dateString) || dateString.contains(ZERO_TIME);
    }

    /**
     * Unlike the two checks above, this one looks only at the start. The text counts as blank when
     * it begins with "0000-00-00 00:00:00", "0000-00-00" or "00:00:00", while "2024-01-01
     * 00:00:00" does not.
     */
    public static boolean isEmptyDateTime(String dateString) {
        return Common.isEmpty(dateString) || dateString.startsWith(ZERO_DATE_TIME) || dateString.startsWith(ZERO_DATE) || dateString.startsWith(ZERO_TIME);
    }

    /**
     * Zero or empty markers become "", and every other value passes through untouched, without any
     * check of its layout.
     */
    public static String escapeTime(String timeString) {
        if (isEmptyTime(timeString)) {
            return "";
        }
        return timeString;
    }

    public static String escapeDate(String dateString) {
        if (isEmptyDate(dateString)) {
            return "";
        }
        return dateString;
    }

    public static String escapeDateTime(String dateTimeString) {
        if (isEmptyDateTime(dateTimeString)) {
            return "";
        }
        return dateTimeString;
    }

    /**
     * The date-only pattern works through the LocalDateTime overload, since LocalDateTime carries
     * all date fields. currentTime below relies on the same overload for time fields.
     */
    public static String currentDate() {
        return currentDateTime(YYYY_MM_DD);
    }

    /**
     * Any failure yields "" after logging. This covers an invalid pattern or one that asks for
     * time fields a LocalDate lacks, e.g. "HH".
     */
    public static String currentDate(String format) {
        try {
            return LocalDate.now().format(DateTimeFormatter.ofPattern(format));
        } catch (Exception e) {
            LOG.error("Failed to get current date with format:{}", format, e);
        }

        return "";
    }

    public static String currentTime() {
        return currentDateTime(HH_MM_SS);
    }

    public static String currentTime(String format) {
        try {
            return LocalTime.now().format(DateTimeFormatter.ofPattern(format));
        } catch (Exception e) {
            LOG.error("Failed to get current time with format:{}", format, e);
        }

        return "";
    }

    public static String currentDateTime() {
        return currentDateTime(YYYY_MM_DD_HH_MM_SS);
    }

    /**
     * now() uses the JVM's default time zone, and ofPattern uses the default locale. The Locale
     * overload below only replaces the locale.
     */
    public static String currentDateTime(String format) {
        try {
            return LocalDateTime.now().format(DateTimeFormatter.ofPattern(format));
        } catch (Exception e) {
            LOG.error("Failed to get current date time with format:{}", format, e);
        }

        return "";
    }

    public static String currentDateTime(String format, Locale locale) {
        try {
            return LocalDateTime.now().format(DateTimeFormatter.ofPattern(format, locale));
        } catch (Exception e) {
            LOG.error("Failed to get current date time with format:{}", format, e);
        }

        return "";
    }

    /**
     * Returns the pattern of the first entry whose regex matches, or "" when none does.
     * String.matches needs the whole string to match, so the ^ and $ anchors add nothing.
     */
    private static String determineDateOrTimeFormat(String dateString, Map<String, String> formats) {
        for (Map.Entry<String, String> regexp : formats.entrySet()) {
            if (dateString.matches(regexp.getKey())) {
                return regexp.getValue();
            }
        }

        return "";
    }

    public static String reformatToDateDicom(String dateString) {
        return reformatDate(dateString, "yyyyMMdd");
    }

    public static String reformatDate(String dateString) {
        return reformatDate(dateString, YYYY_MM_DD);
    }

    /**
     * Blank or zero input gives "". A missing target format or input shorter than 8 characters
     * comes back unchanged. Otherwise the detected source pattern drives a LocalDate parse and
     * re-print. Example: "20240315" matches ^\d{8}$, giving the source pattern yyyyMMdd, and is
     * printed with yyyy-MM-dd as "2024-03-15".
     */
    public static String reformatDate(String dateString, String toFormat) {
        if (isEmptyDate(dateString)) {
            return "";
        }

        if (!Common.isEmpty(toFormat) && dateString.length() >= "yyyyMMdd".length()) {
            String format = determineDateOrTimeFormat(dateString, DATE_FORMAT_REGEXPS);

            if (!format.isEmpty()) {
                // When the source and target pattern strings are equal, the input is returned
                // as-is, with no parse to check that it is a real date.
                if (format.equals(toFormat)) {
                    return dateString;
                } else {
                    try {
                        LocalDate item = LocalDate.parse(dateString, DateTimeFormatter.ofPattern(format));
                        return item.format(DateTimeFormatter.ofPattern(toFormat));
                    } catch (DateTimeParseException | IllegalArgumentException e) {
                        LOG.error("Failed to re-format date:{} {}->{}", dateString, format, toFormat, e);
                    }
                }
            }
        }

        return dateString;
    }

    public static String reformatToTimeDicom(String timeString) {
        return reformatTime(timeString, "HHmmss");
    }

    public static String reformatTime(String timeString) {
        return reformatTime(timeString, HH_MM_SS);
    }

    /**
     * Same flow as reformatDate, with a 6-character minimum and the time map. Example:
     * "12:30:45.123" matches the three-digit fraction regex, giving HH:mm:ss.SSS, and printed as
     * HHmmss it becomes "123045". "1230" is too short and is returned unchanged.
     */
    public static String reformatTime(String timeString, String toFormat) {
        if (isEmptyTime(timeString)) {
            return "";
        }

        if (!Common.isEmpty(toFormat) && timeString.length() >= "HHmmss".length()) {
            String format = determineDateOrTimeFormat(timeString, TIME_FORMAT_REGEXPS);

            if (!format.isEmpty()) {
                if (format.equals(toFormat)) {
                    return timeString;
                } else {
                    try {
                        LocalTime item = LocalTime.parse(timeString, DateTimeFormatter.ofPattern(format));
                        return item.format(DateTimeFormatter.ofPattern(toFormat));
                    } catch (DateTimeParseException | IllegalArgumentException e) {
                        LOG.error("Failed to re-format time:{}->{}", format, toFormat, e);
                    }
                }
            }
        }

        return timeString;
    }

    public static String reformatDateTime(String timeString) {
        return reformatDateTime(timeString, YYYY_MM_DD_HH_MM_SS);
    }

    /**
     * Uses the same 6-character minimum as the time method, but only inputs matching the date-time
     * map are changed. For example, "20240315123045" is read with yyyyMMddHHmmss and becomes
     * "2024-03-15 12:30:45". "2024-03-15 12:30:45.0" loses its fraction under the default target.
     */
    public static String reformatDateTime(String dateTimeString, String toFormat) {
        if (isEmptyDateTime(dateTimeString)) {
            return "";
        }

        if (!Common.isEmpty(toFormat) && dateTimeString.length() >= "HHmmss".length()) {
            String format = determineDateOrTimeFormat(dateTimeString, DATE_TIME_FORMAT_REGEXPS);

            if (!format.isEmpty()) {
                if (format.equals(toFormat)) {
                    return dateTimeString;
                } else {
                    try {
                        LocalDateTime item = LocalDateTime.parse(dateTimeString, DateTimeFormatter.ofPattern(format));
                        return item.format(DateTimeFormatter.ofPattern(toFormat));
                    } catch (DateTimeParseException | IllegalArgumentException e) {
                        LOG.error("Failed to re-format date time:{}->{}", format, toFormat, e);
                    }
                }
            }
        }

        return dateTimeString;
    }

    /**
     * Reads the file's last-modified time and prints it as yyyy-MM-dd HH:mm:ss in the JVM's
     * default time zone, since the SimpleDateFormat is built without one. A read failure is logged
     * at trace level only and gives "".
     */
    public static String fileToDateTime(Path filePath) {
        if (!Common.isEmpty(filePath)) {
            long fileTime;

            try {
                fileTime = Files.readAttributes(filePath, BasicFileAttributes.class).lastModifiedTime().toMillis();
            } catch (IOException e) {
                LOG.trace(e.getMessage(), e);
                return "";
            }

            try {
                return new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS).format(new Date(fileTime));
            } catch (DateTimeParseException | IllegalArgumentException e) {
                LOG.error("Failed to re-format millis:{}, to:{}", fileTime, YYYY_MM_DD_HH_MM_SS, e);
            }
        }

        return "";
    }

    /**
     * A null argument gives "". Otherwise the seconds-precision pattern drops any fraction, e.g.
     * 2024-03-15T12:30:45.5 prints as "2024-03-15 12:30:45".
     */
    public static String stringDateTime(LocalDateTime localTime) {
        if (localTime != null) {
            try {
                return localTime.format(DateTimeFormatter.ofPattern(YYYY_MM_DD_HH_MM_SS));
            } catch (DateTimeParseException | IllegalArgumentException e) {
                LOG.error("Failed to get date time:{} format:{}", localTime, YYYY_MM_DD_HH_MM_SS, e);
            }
        }

        return "";
    }

    /**
     * Returns the milliseconds from the given yyyy-MM-dd HH:mm:ss time until now: positive for
     * past times, negative for future ones. A time one minute ago yields about 60000. Blank, zero
     * or unparsable input gives 0, which cannot be told apart from a time equal to now.
     */
    public static long getDateTimeMilliSec(String dateTimeString) {
        if (!isEmptyDateTime(dateTimeString)) {
            try {
                LocalDateTime item = LocalDateTime.parse(dateTimeString, DateTimeFormatter.ofPattern(YYYY_MM_DD_HH_MM_SS));
                return ChronoUnit.MILLIS.between(item, LocalDateTime.now());
            } catch (DateTimeParseException | IllegalArgumentException e) {
                LOG.error("Failed to apply format:{}", YYYY_MM_DD_HH_MM_SS, e);
            }
        }

        return 0L;
    }

    /**
     * Moves today back by value days when type is 0, and by value months for any other type,
     * printing the result as yyyy-MM-dd. On 2024-03-31, value 1 with type 1 gives 2024-02-29,
     * because minusMonths clamps to the month's last day. A negative value moves forward.
     */
    public static String getDate(int value, int type) {
        LocalDate localDate = LocalDate.now();

        if (type == 0) {
            localDate = localDate.minusDays(value);
        } else {
            localDate = localDate.minusMonths(value);
        }

        try {
            return localDate.format(DateTimeFormatter.ofPattern(YYYY_MM_DD));
        } catch (Exception e) {
            LOG.error("Failed to get current date:{}, type:{}", value, type, e);
        }

        return "";
    }

    /**
     * The text is trimmed first, so "12:30:45 " can pass. An empty text or format, an invalid
     * pattern, or a parse failure all give false, and the failures are logged at error level.
     */
    public static boolean validTime(String timeString, String format) {
        timeString = Common.getString(timeString).trim();

        if (!timeString.isEmpty() && !Common.isEmpty(format)) {
            try {
                LocalTime.parse(timeString, DateTimeFormatter.ofPattern(format));
                return true;
            } catch (Exception e) {
                LOG.error("Failed to validate date:{} format:{}", timeString, format, e);
            }
        }
        return false;
    }
}
