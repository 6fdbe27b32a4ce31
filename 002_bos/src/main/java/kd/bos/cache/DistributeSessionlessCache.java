package kd.bos.cache;

import java.util.concurrent.TimeUnit;

import kd.bos.redis.JedisClient;

import redis.clients.jedis.params.SetParams;

/**
 * A cache that all nodes of the cluster see, with no session behind it: string values under string keys, each with
 * its own time to live, kept in Redis.
 */
public class DistributeSessionlessCache {
    private final String redisUrl;

    DistributeSessionlessCache(String redisUrl) {
        this.redisUrl = redisUrl;
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        try (JedisClient client = new JedisClient(redisUrl)) {
            client.set(key, value, SetParams.setParams().px(unit.toMillis(timeout)));
        }
    }

    /**
     * The value, or null when the key is absent or has expired.
     */
    public Object get(String key) {
        try (JedisClient client = new JedisClient(redisUrl)) {
            return client.get(key);
        }
    }
}
