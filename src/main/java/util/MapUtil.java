package util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Small helpers for the generic maps and lists that JSON answers come in.
 */
public class MapUtil {

    /**
     * The map stored under key in a parsed JSON object, or null when the map is null, the key is
     * absent or its value is not an object.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, Object> map, String key) {
        if (map == null) {
            return null;
        }
        Object value = map.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** An unmodifiable list of the given strings, in order. */
    public static List<String> listOf(String[] values) {
        return Collections.unmodifiableList(Arrays.asList(values.clone()));
    }
}
