/*
 * Converts between JSON text, files, maps and typed objects with Jackson, and turns flat key=value
 * property files into nested maps bound to a class. Most parse and convert calls build a fresh
 * mapper through getObjectMapper, so calls share no mapper state. Failures are logged and turned
 * into null, or into an empty map, list or string in the non-null variants. readProperties loads a
 * properties file and feeds each entry through propertyToMap, which builds nested maps from dotted
 * keys and lists from comma-separated values; mapData then binds that tree to the target class.
 */
package com.ellerel.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ObjectUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ObjectUtils.class);

    /**
     * Typed token for reading a JSON object into a HashMap of values; the map parsing and
     * conversion methods share it.
     */
    public static final TypeReference<HashMap<String, Object>> HASH_MAP_TYPE_REFERENCE = new TypeReference<>() {
    };
    /**
     * Token for a JSON array of strings, used by parseJsonList.
     */
    public static final TypeReference<List<String>> LIST_TYPE_REFERENCE = new TypeReference<>() {
    };

    private ObjectUtils() {
    }

    /**
     * Unknown input properties are ignored instead of failing, and a bean with no serializable
     * properties becomes an empty object instead of throwing. Each call returns a new instance.
     */
    private static ObjectMapper getObjectMapper() {
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        return objectMapper;
    }

    /**
     * Reads the whole file as trimmed text through PathUtils.getPathContent, then parses it. A
     * parse error gives null, as in parseJson.
     */
    public static <T> T readJson(Path filePath, Class<T> clazz) {
        return parseJson(PathUtils.getPathContent(filePath), clazz);
    }

    /**
     * Returns null when Common.isEmpty rejects the text or when Jackson cannot parse it; parse
     * errors are logged, not thrown.
     */
    public static <T> T parseJson(String jsonString, TypeReference<T> someType) {
        if (!Common.isEmpty(jsonString)) {
            try {
                return getObjectMapper().readValue(jsonString, someType);
            } catch (IOException e) {
                LOG.error("Failed parse json", e);
            }
        }
        return null;
    }

    /**
     * Class-based twin of the TypeReference overload, with the same null-on-failure rule.
     */
    public static <T> T parseJson(String jsonString, Class<T> someClass) {
        if (!Common.isEmpty(jsonString)) {
            try {
                return getObjectMapper().readValue(jsonString, someClass);
            } catch (IOException e) {
                LOG.error("Failed parse json", e);
            }
        }
        return null;
    }

    /**
     * convertValue goes through Jackson's tree model, so data can be a map, a bean or any value
     * Jackson can serialize. Null input or an incompatible shape yields null, and the error is
     * logged.
     */
    public static <T> T mapData(Object data, Class<T> clazz) {
        if (data != null) {
            try {
                return getObjectMapper().convertValue(data, clazz);
            } catch (IllegalArgumentException e) {
                LOG.error("Failed map to {}", clazz, e);
            }
        }
        return null;
    }

    public static <T> T mapData(Object data, TypeReference<T> clazz) {
        if (data != null) {
            try {
                return getObjectMapper().convertValue(data, clazz);
            } catch (IllegalArgumentException e) {
                LOG.error("Failed map to {}", clazz, e);
            }
        }
        return null;
    }

    /**
     * Creates the file if it is absent and returns false if that fails, then writes pretty-printed
     * JSON. The writer is a plain ObjectMapper, not getObjectMapper, so a bean with no properties
     * makes Jackson throw; that is logged and the method returns false.
     */
    public static boolean writeJson(Path filePath, Object data) {
        boolean result = true;
        if (!PathUtils.pathExist(filePath)) {
            try {
                // createNewFile returns false if the file appeared in the meantime, and that also
                // skips the write.
                result = filePath.toFile().createNewFile();
            } catch (IOException e) {
                LOG.error("Failed create file:{}", filePath, e);
                result = false;
            }
        }

        if (result) {
            // newOutputStream truncates any existing content, so the file holds only this value.
            try (OutputStream os = Files.newOutputStream(filePath)) {
                ObjectMapper mapper = new ObjectMapper();
                mapper.writerWithDefaultPrettyPrinter().writeValue(os, data);
                return true;
            } catch (Exception e) {
                LOG.error("Failed write json to file:{}", filePath, e);
            }
        }
        return false;
    }

    /**
     * Like parseJsonMap but never returns null. Rejected, invalid or non-object text gives a new
     * empty LinkedHashMap.
     */
    public static Map<String, Object> parseJsonMapEmpty(String jsonString) {
        final Map<String, Object> items = parseJson(jsonString, HASH_MAP_TYPE_REFERENCE);
        if (items == null) {
            return new LinkedHashMap<>(0);
        }
        return items;
    }

    /**
     * Can return null, unlike parseJsonMapEmpty.
     */
    public static Map<String, Object> parseJsonMap(String jsonString) {
        return parseJson(jsonString, HASH_MAP_TYPE_REFERENCE);
    }

    /**
     * Never returns null. Rejected or unparseable text gives a new empty ArrayList.
     */
    public static List<String> parseJsonList(String jsonString) {
        final List<String> items = parseJson(jsonString, LIST_TYPE_REFERENCE);
        if (items == null) {
            return new ArrayList<>();
        }
        return items;
    }

    /**
     * Converts a bean to its property map with the default mapper, so null members are kept as
     * null entries. Null or unconvertible data gives an empty HashMap.
     */
    public static Map<String, Object> objectToMap(Object data) {
        final Map<String, Object> items = mapData(data, HASH_MAP_TYPE_REFERENCE);
        if (items == null) {
            return new HashMap<>(0);
        }
        return items;
    }

    /**
     * Null input and a serialization error both give an empty string, not null, so callers cannot
     * tell the two apart.
     */
    public static String stringJson(final Object object) {
        if (object != null) {
            try {
                return getObjectMapper().writeValueAsString(object);
            } catch (Exception e) {
                LOG.error("Failed object to sting", e);
            }
        }
        return "";
    }

    /**
     * Missing, unreadable or invalid files all give an empty map.
     */
    public static Map<String, Object> readJson(Path filePath) {
        return parseJsonMapEmpty(PathUtils.getPathContent(filePath));
    }

    public static Map<String, Object> objectCleanToMap(Object data, boolean escapeNull, boolean escapeEmpty) {
        return objectCleanToMap(data, escapeNull, escapeEmpty, null);
    }

    /**
     * Reads fields of any visibility and turns off is-getter detection; regular getters keep
     * Jackson's default visibility. The two inclusion calls overwrite each other, so with both
     * flags set NON_EMPTY wins, and it drops nulls as well. Unlike getObjectMapper, this mapper
     * keeps Jackson's failing defaults for unknown properties and empty beans.
     */
    public static ObjectMapper getMapper(boolean escapeNull, boolean escapeEmpty) {
        final ObjectMapper objectMapper = new ObjectMapper();

        objectMapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        if (escapeNull) {
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }
        if (escapeEmpty) {
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        }

        return objectMapper;
    }

    /**
     * Converts data with getMapper so null or empty members are left out as the flags ask. When a
     * module is given, it is registered before the conversion so its handlers take part. The
     * result is never null; failures give an empty HashMap.
     */
    public static Map<String, Object> objectCleanToMap(Object data, boolean escapeNull, boolean escapeEmpty, final SimpleModule module) {
        Map<String, Object> items = null;
        if (data != null) {
            try {
                ObjectMapper objectMapper = getMapper(escapeNull, escapeEmpty);
                if (module != null) {
                    objectMapper.registerModule(module);
                }
                items = objectMapper.convertValue(data, HASH_MAP_TYPE_REFERENCE);
            } catch (IllegalArgumentException e) {
                LOG.error("Failed map and clean data", e);
            }
        }
        if (items == null) {
            return new HashMap<>(0);
        }
        return items;
    }

    /**
     * A null map or a null value is a no-op, so an existing key is overwritten only by a non-null
     * value.
     */
    public static void addNotNullToMap(Map<String, Object> data, String key, Object value) {
        if (data != null) {
            if (value != null) {
                data.put(key, value);
            }
        }
    }

    /**
     * A load failure, such as a missing file, is logged and leaves the properties empty, so
     * mapData then converts an empty map instead of returning null. Example: a.b=1 and a.c=x,y
     * become {a={b=1, c=[x, y]}}, which mapData binds to clazz.
     */
    public static <T> T readProperties(Path filePath, Class<T> clazz) {
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(filePath)) {
            properties.load(in);
        } catch (Exception e) {
            LOG.error("Failed to load properties:{}", filePath, e);
        }
        final Map<String, Object> data = new HashMap<>(properties.size());
        for (String name : properties.stringPropertyNames()) {
            propertyToMap(data, name, properties.getProperty(name));
        }
        return ObjectUtils.mapData(data, clazz);
    }

    /**
     * Stores value under key in container, going down one nested map for each dot in the key.
     */
    @SuppressWarnings({"unchecked"})
    private static void propertyToMap(Map<String, Object> container, String key, Object value) {
        final Object newValue;
        // Only a property's text is split; a list handed down for a dotted key stays as it is.
        if (value instanceof String && value.toString().contains(",")) {
            // String.split drops trailing empty pieces, so "x,y," gives [x, y] while "x,,y" gives
            // [x, , y].
            newValue = Arrays.asList(value.toString().split(","));
        } else {
            newValue = value;
        }

        if(key.contains(".")) {
            // Limit 2 keeps the rest of the key intact: "a.b.c" splits into "a" and "b.c", and the
            // recursive call splits "b.c" again.
            final String[] keyKeys = key.split("\\.", 2);
            String keyKey = keyKeys[0];
            // Reuses the map an earlier key with the same prefix already built, so siblings merge:
            // a.b and a.c end up in one map under a.
            Map<String, Object> data = (Map<String, Object>)container.get(keyKey);
            if (data == null) {
                data = new HashMap<>(0);
            }
            propertyToMap(data, keyKeys[1], newValue);
            // This put is needed for a newly created map; for a reused map it stores the same
            // reference again.
            container.put(keyKey, data);
        } else {
            container.put(key, newValue);
        }
    }
}
