/*
 * Stand-in for the sharding engine: the default SQL cache factory.
 */
package kd.bos.xdb.cache.global;

public class DefaultShardingSQLCacheFactory implements ShardingSQLCacheFactory {

    /**
     * A new cache each call.
     */
    @Override
    public ShardingSQLCache getShardingSQLCache() {
        return new ShardingSQLCache();
    }
}
