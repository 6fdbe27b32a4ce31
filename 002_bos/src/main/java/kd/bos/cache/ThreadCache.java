package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.util.ThreadLocals;

/**
 * A cache that lives as long as the thread's work on one request.
 */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocals.create(HashMap::new);

    public static Object get(String key) {
        return CACHE.get().get(key);
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void remove(String key) {
        CACHE.get().remove(key);
    }
}
