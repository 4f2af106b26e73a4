/*
 * Looks up display texts in a nested map loaded from a JSON file and substitutes them into
 * messages. The map sits in one static field shared by all callers. loadLanguageFile replaces it,
 * and translate reads it and adds missing top-level keys with their defaults. The replace and
 * service-message helpers build on translate by swapping a default phrase inside a longer message
 * for its translation.
 */
package com.ellerel.utils;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Language {

    private static final Logger LOG = LoggerFactory.getLogger(Language.class);
    private static Map<String, Object> data = new HashMap<>();

    private Language() {
    }

    /**
     * A path that does not exist keeps the current map. An existing file replaces the map with
     * what readJson returns, and an error is logged when that is empty.
     */
    public static void loadLanguageFile(Path languageFilePath) {
        if (PathUtils.pathExist(languageFilePath)) {
            data = ObjectUtils.readJson(languageFilePath);

            if (data.isEmpty()) {
                LOG.error("Language file empty:{}", languageFilePath);
            }
        }
    }

    public static String translateReplace(String key, String value, String defaultValue) {
        String replace = translate(key, defaultValue);

        if (!replace.equals(defaultValue)) {
            return value.replace(defaultValue, replace);
        }

        return value;
    }

    public static String translate(String key, String defaultValue, Object... args) {
        // Format specifiers in the translated text are filled from args, e.g. "%d files" with 3
        // gives "3 files".
        return String.format(translate(key, defaultValue), args);
    }

    /**
     * Backslash is handled first, so the backslashes inserted for later characters are not
     * doubled. For example, "a<b" becomes "a\<b".
     */
    public static String escapeMetaCharacters(String inputString) {
        final String[] metaCharacters = {"\\", "^", "$", "*", "<", ">", "&"};

        for (String metaCharacter : metaCharacters) {
            if (inputString.contains(metaCharacter)) {
                inputString = inputString.replace(metaCharacter, "\\" + metaCharacter);
            }
        }

        return inputString;
    }

    public static String translate(String key, String defaultValue) {
        defaultValue = Common.getString(defaultValue);

        // With no data loaded, every key gets its default and nothing is recorded.
        if (data.isEmpty()) {
            return defaultValue;
        }

        if (!key.contains(".")) {
            if (data.containsKey(key)) {
                Object item = data.get(key);

                if (item instanceof String) {
                    defaultValue = escapeMetaCharacters((String) item);
                }
            } else {
                // An unknown flat key is recorded with its default, so later lookups find it. A
                // present but non-string value leaves the default instead.
                data.put(key, defaultValue);
            }
        } else {
            // split takes a regex, so the dot is quoted; an unquoted "." would match every
            // character. A key made only of dots splits to an empty array and keeps the default.
            String[] keys = key.split(Pattern.quote("."));

            if (keys.length > 0) {
                String val = getValue(keys);

                if (val != null) {
                    defaultValue = escapeMetaCharacters(val);
                }
            }
        }

        return defaultValue;
    }

    /**
     * Walks the nested maps one key at a time and returns the first string it meets, even when
     * keys remain: for keys a.b.c it returns the value at a.b if that is a string. It returns null
     * when a key is missing or the path ends on a map.
     */
    private static String getValue(String[] keys) {
        Map<String, Object> primaryLink = data;

        for (String key : keys) {
            if (!primaryLink.containsKey(key)) {
                return null;
            } else {
                Object item = primaryLink.get(key);

                if (item instanceof String string) {
                    return string;
                } else {
                    primaryLink = (Map<String, Object>) item;
                }
            }
        }

        return null;
    }

    /**
     * translatedMessage serves as the lookup key. The result is "" when message is empty or lacks
     * defaultValue; otherwise it is the message with that phrase swapped for its translation.
     */
    public static String translateServiceMessage(String message, String translatedMessage, String defaultValue) {
        if (!Common.isEmpty(message)) {
            if (message.contains(defaultValue)) {
                return translateReplace(translatedMessage, message, defaultValue);
            }
        }

        return "";
    }

    /**
     * Each entry supplies a lookup key and a default phrase, tried in the map's iteration order.
     * The first non-empty result is returned, or "" when none applies.
     */
    public static String getTranslated(String message, Map<String, String> translateItems) {
        if (!Common.isEmpty(message)) {
            for (Map.Entry<String, String> item : translateItems.entrySet()) {
                String result = translateServiceMessage(message, item.getKey(), item.getValue());

                if (!result.isEmpty()) {
                    return result;
                }
            }
        }

        return "";
    }
}
