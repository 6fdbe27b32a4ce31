/*
 * Stand-in for the sharding engine: where it gets its SQL cache.
 */
package kd.bos.xdb.cache.global;

public interface ShardingSQLCacheFactory {

    ShardingSQLCache getShardingSQLCache();
}
