/*
 * Gives each tenant#account key its own ShardingSQLCache, built on first use by
 * DefaultShardingSQLCacheFactory, so clearing the cache, as config reload does, affects only the
 * current context.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.cache.global.DefaultShardingSQLCacheFactory;
import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;

public final class TentantAccountShardingSQLCacheFactory implements TentantAccountAble, ShardingSQLCacheFactory {
    private Map<String, ShardingSQLCache> thMap;
    public TentantAccountShardingSQLCacheFactory() {
        thMap = new ConcurrentHashMap<>();
    }
    
	@Override
	public ShardingSQLCache getShardingSQLCache() {
		String key = getTentantAccountKey();
        // A plain get serves the usual case; on a miss, computeIfAbsent keeps concurrent first
        // calls from creating two caches for one key.
        ShardingSQLCache ret = thMap.get(key);
        if (ret == null) {
        	ret = thMap.computeIfAbsent(key, k -> {
            	return new DefaultShardingSQLCacheFactory().getShardingSQLCache();
            });
        }
        return ret;
	}
}
