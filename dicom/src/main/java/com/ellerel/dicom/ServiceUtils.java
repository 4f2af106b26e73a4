package com.ellerel.dicom;

/**
 * Turns DICOM dates and times into the forms shown to users.
 */
public final class ServiceUtils {

    private ServiceUtils() {
    }

    /**
     * "yyyyMMdd" gives "yyyy-MM-dd"; an empty value gives "", any other value is returned as
     * it is.
     */
    public static String reformatDate(String date) {
        if (date == null || date.isBlank()) {
            return "";
        }
        String value = date.trim();
        // Only exactly eight digits are reformatted. A value already containing dashes, or a
        // range, comes back unchanged.
        if (value.matches("\\d{8}")) {
            return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6);
        }
        return value;
    }

    /**
     * "HHmmss.ffffff" and its shorter forms give "HH:mm:ss", the missing parts being zero; an
     * empty value gives "", any other value is returned as it is.
     */
    public static String reformatTime(String time) {
        if (time == null || time.isBlank()) {
            return "";
        }
        String value = time.trim();
        if (value.matches("\\d{2}(\\d{2}(\\d{2}(\\.\\d{1,6})?)?)?")) {
            // Short forms are padded with zeros: "14" becomes "140000" and "1430" becomes
            // "143000". A fraction is dropped, so "143015.5" gives "14:30:15".
            String digits = (value.length() >= 6 ? value.substring(0, 6) : value + "0000".substring(value.length() - 2));
            return digits.substring(0, 2) + ":" + digits.substring(2, 4) + ":" + digits.substring(4, 6);
        }
        return value;
    }
}
