package kd.bos.cache;

/**
 * Hands out the platform's caches.
 */
public class CacheFactory {
    private static final CacheFactory common = new CacheFactory();

    private final DistributeSessionlessCache distributeSessionlessCache = new DistributeSessionlessCache(
            System.getProperty("redis.url", "127.0.0.1:6379"));

    private CacheFactory() {
    }

    /**
     * The factory of the caches shared by all nodes of the cluster.
     */
    public static CacheFactory getCommonCacheFactory() {
        return common;
    }

    /**
     * The cluster-wide cache, kept in the Redis named by the system property redis.url (default 127.0.0.1:6379).
     */
    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return distributeSessionlessCache;
    }
}
