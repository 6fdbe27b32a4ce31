/*
 * Stand-in for the sharding engine: its cache of SQL rewritten for shards.
 */
package kd.bos.xdb.cache.global;

/**
 * The stand-in engine rewrites no SQL, so the cache holds nothing.
 */
public class ShardingSQLCache {

    public void clear() {
    }
}
