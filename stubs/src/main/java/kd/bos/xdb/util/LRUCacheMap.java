/*
 * Stand-in for the sharding engine: a map that keeps its most recently used entries.
 */
package kd.bos.xdb.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Past maxSize entries the least recently read or written one is dropped. Not thread-safe: callers keep one per
 * thread.
 */
public class LRUCacheMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LRUCacheMap(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
