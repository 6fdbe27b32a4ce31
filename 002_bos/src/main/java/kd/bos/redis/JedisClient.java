package kd.bos.redis;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.params.SetParams;

/**
 * A Redis connection borrowed from the pool of its url; close() gives it back, so use try-with-resources and do not
 * hold it. The url is {@code host:port} or a {@code redis://[:password@]host:port[/db]} URI; there is one pool per
 * url.
 */
public class JedisClient implements AutoCloseable {
    private static final Map<String, JedisPool> pools = new ConcurrentHashMap<>();

    private final Jedis jedis;

    public JedisClient(String url) {
        this.jedis = pools.computeIfAbsent(url.trim(), JedisClient::createPool).getResource();
    }

    private static JedisPool createPool(String url) {
        if (url.contains("://")) {
            return new JedisPool(URI.create(url));
        }
        int p = url.lastIndexOf(':');
        return p == -1 ? new JedisPool(url, Protocol.DEFAULT_PORT) : new JedisPool(url.substring(0, p), Integer.parseInt(url.substring(p + 1)));
    }

    public List<String> hmget(String key, String... fields) {
        return jedis.hmget(key, fields);
    }

    public String get(String key) {
        return jedis.get(key);
    }

    /**
     * @return "OK" when the value was set; null when a condition of the params (e.g. NX) kept it from being set
     */
    public String set(String key, String value, SetParams params) {
        return jedis.set(key, value, params);
    }

    public Object eval(String script, List<String> keys, List<String> args) {
        return jedis.eval(script, keys, args);
    }

    @Override
    public void close() {
        jedis.close();
    }
}
