package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

import kd.bos.util.ThreadLocals;

/**
 * Values that a thread carries along while it works on one request.
 */
public class ThreadTruck {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocals.create(HashMap::new);

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }
}
