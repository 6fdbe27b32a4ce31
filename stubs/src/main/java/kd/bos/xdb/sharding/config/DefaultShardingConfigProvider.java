/*
 * Stand-in for the sharding engine: the default holder of sharding configs.
 */
package kd.bos.xdb.sharding.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one config per table, keyed by the lower-cased table name, and tells the listeners of each change. The
 * stand-in's configs carry no entity, so getConfigByEntity finds none.
 */
public class DefaultShardingConfigProvider implements ShardingConfigProvider {
    private final Map<String, ShardingConfig> configs = new LinkedHashMap<>();
    private final List<ShardingConfigListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String contextKey;

    private static String key(String table) {
        return table.toLowerCase(Locale.ROOT);
    }

    @Override
    public synchronized Set<ShardingConfig> getConfigs() {
        return new LinkedHashSet<>(configs.values());
    }

    @Override
    public synchronized ShardingConfig getConfig(String table) {
        return configs.get(key(table));
    }

    /**
     * The table's config as a list: empty or one element.
     */
    @Override
    public synchronized List<ShardingConfig> getConfigs(String tableName) {
        List<ShardingConfig> ret = new ArrayList<>(1);
        ShardingConfig sc = tableName == null ? null : configs.get(key(tableName));
        if (sc != null) {
            ret.add(sc);
        }
        return ret;
    }

    @Override
    public void addConfig(ShardingConfig sc) {
        addConfigs(sc);
    }

    @Override
    public void addConfigs(ShardingConfig... scs) {
        synchronized (this) {
            for (ShardingConfig sc : scs) {
                configs.put(key(sc.getTable()), sc);
            }
        }
        for (ShardingConfigListener l : listeners) {
            l.onAdded(scs);
        }
    }

    @Override
    public ShardingConfig removeConfig(String tableName) {
        List<ShardingConfig> removed = removeConfigs(tableName);
        return removed.isEmpty() ? null : removed.get(0);
    }

    @Override
    public List<ShardingConfig> removeConfigs(String tableName) {
        List<ShardingConfig> removed;
        synchronized (this) {
            removed = getConfigs(tableName);
            for (ShardingConfig sc : removed) {
                configs.remove(key(sc.getTable()));
            }
        }
        fireRemoved(removed);
        return removed;
    }

    @Override
    public void clearConfig() {
        List<ShardingConfig> removed;
        synchronized (this) {
            removed = new ArrayList<>(configs.values());
            configs.clear();
        }
        fireRemoved(removed);
    }

    /**
     * Removes the table's config, then adds the given ones.
     */
    @Override
    public void replaceConfigs(String tableName, ShardingConfig... scs) {
        removeConfigs(tableName);
        addConfigs(scs);
    }

    @Override
    public void addShardingConfigListener(ShardingConfigListener scl) {
        listeners.add(scl);
    }

    @Override
    public void removeShardingConfigListener(ShardingConfigListener scl) {
        listeners.remove(scl);
    }

    @Override
    public void setContextKey(String contextKey) {
        this.contextKey = contextKey;
    }

    @Override
    public String getContextKey() {
        return contextKey;
    }

    @Override
    public synchronized boolean hasEnabledShardingConfig() {
        for (ShardingConfig sc : configs.values()) {
            if (sc.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MainTableConfig getConfigByEntity(String entityNumber) {
        return null;
    }

    private void fireRemoved(List<ShardingConfig> removed) {
        if (removed.isEmpty()) {
            return;
        }
        ShardingConfig[] scs = removed.toArray(new ShardingConfig[0]);
        for (ShardingConfigListener l : listeners) {
            l.onRemoved(scs);
        }
    }
}
