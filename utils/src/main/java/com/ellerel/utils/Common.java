/*
 * Null-tolerant emptiness checks and conversions that turn loosely typed map values into strings
 * and numbers. Missing or unparseable input falls back to "", 0, 0L, 0.0 or false, and random
 * codes are drawn from uppercase letters and digits.
 */
package com.ellerel.utils;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Common {

    private static final Logger LOG = LoggerFactory.getLogger(Common.class);
    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private Common() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(Integer value) {
        return value == null;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> value) {
        return !isEmpty(value);
    }

    /**
     * A path whose string form is blank counts as empty, as does null.
     */
    public static boolean isEmpty(Path filePath) {
        return filePath == null || filePath.toString().isBlank();
    }

    public static String getMapStringValue(Map<?, ?> data, String key) {
        return getString(getMapObject(data, key));
    }

    public static String getString(Object data) {
        if (data != null) {
            return String.valueOf(data);
        }
        return "";
    }

    public static int getMapIntValue(Map<?, ?> data, String key) {
        return getInt(getMapObject(data, key));
    }

    /**
     * Unlike getLong and getDouble the text is not trimmed, so " 5" fails to parse, is logged and
     * gives 0, while getLong(" 5") gives 5.
     */
    public static int getInt(Object data) {
        String item = getString(data);
        if (!item.isEmpty()) {
            try {
                return Integer.parseInt(item);
            } catch (NumberFormatException e) {
                LOG.error("Failed to convert to int:{}", data, e);
                return 0;
            }
        }
        return 0;
    }

    public static Long getMapLongValue(Map<?, ?> data, String key) {
        return getLong(getMapObject(data, key));
    }

    /**
     * The boxed result is never null: null or unparseable input gives 0L.
     */
    public static Long getLong(Object data) {
        if (data != null) {
            try {
                return Long.parseLong(data.toString().trim());
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage());
            }
        }
        return 0L;
    }

    public static double getMapDoubleValue(Map<?, ?> data, String key) {
        return getDouble(getMapObject(data, key));
    }

    public static double getDouble(Object data) {
        if (data != null) {
            try {
                return Double.parseDouble(data.toString().trim());
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage());
            }
        }
        return 0.0;
    }

    /**
     * Only "true" in any letter case, after trimming, gives true. Null and every other text give
     * false.
     */
    public static boolean getBoolean(Object data) {
        if (data != null) {
            return Boolean.parseBoolean(data.toString().trim());
        }
        return false;
    }

    /**
     * Gives null both for a missing key and for a key mapped to null, and also when the map is
     * null or empty.
     */
    public static Object getMapObject(Map<?, ?> data, String key) {
        if (!isEmpty(data) && data.containsKey(key)) {
            return data.get(key);
        }
        return null;
    }

    /**
     * Each character is one of the 36 symbols, chosen by SecureRandom. A count of 0 returns "",
     * and 3 might give "Q7A".
     */
    public static String randomAlphaNumeric(int count) {
        StringBuilder builder = new StringBuilder();
        while (count-- != 0) {
            int character = (new SecureRandom())
                    .nextInt(ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }
}
