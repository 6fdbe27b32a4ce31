package kd.bos.db.blinking;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.redis.JedisClient;
import kd.bos.util.ConfigurationUtil;

/**
 * Blinking settings, read from the system properties. The sync service keeps the table positions in the Redis of
 * blinking.redis.url; a slave database, named by its biz db key, is read only when it has caught up.
 */
public class BlinkingUtil {

    /**
     * blinking.redis.url: {@code host:port} or a {@code redis://} URI; no default.
     */
    public static String getBlinkingRedisUrl() {
        return ConfigurationUtil.getString("blinking.redis.url", null);
    }

    /**
     * blinking.enable, default false.
     */
    public static boolean isBlinkingEnable() {
        return ConfigurationUtil.getBoolean("blinking.enable", false);
    }

    /**
     * blinking.live, default true: whether the sync service that writes the positions is running. Set it false to
     * stop waiting on a service that is down.
     */
    public static boolean isBlinkingLive() {
        return ConfigurationUtil.getBoolean("blinking.live", true);
    }

    /**
     * blinking.sync.timeout: how long to wait for a slave to catch up, in seconds; default 3.
     */
    public static int getSyncTimeOut() {
        return ConfigurationUtil.getInteger("blinking.sync.timeout", 3);
    }

    /**
     * blinking.bizdbkey.&lt;tenantId&gt;.&lt;accountId&gt;.&lt;routeKey&gt;: the slave database's key in the
     * position names; null when the route has no slave the sync service keeps.
     */
    public static String getBizDbKey(String tenantId, String routeKey, String accountId) {
        return ConfigurationUtil.getString("blinking.bizdbkey." + tenantId + "." + accountId + "." + routeKey, null);
    }

    /**
     * blinking.synctables.&lt;tenantId&gt;.&lt;accountId&gt;.&lt;routeKey&gt;: the tables the sync service copies,
     * comma separated, lower-cased here; null when not set.
     */
    public static Set<String> syncTableSet(String tenantId, String routeKey, String accountId) {
        String tables = ConfigurationUtil.getString("blinking.synctables." + tenantId + "." + accountId + "." + routeKey,
                null);
        if (tables == null) {
            return null;
        }
        return Arrays.stream(tables.split(",")).map(t -> t.trim().toLowerCase()).filter(t -> !t.isEmpty())
                .collect(Collectors.toSet());
    }

    /**
     * A connection to the blinking Redis; close it after use.
     */
    public static JedisClient getJedis() {
        return new JedisClient(getBlinkingRedisUrl());
    }
}
