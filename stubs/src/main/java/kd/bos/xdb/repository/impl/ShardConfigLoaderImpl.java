/*
 * Stand-in for the sharding engine: loads sharding configs from the metadata (loaded by name). Here they come from
 * settings:
 * - xdb.entities: the comma-separated entities whose configs loadAll loads;
 * - xdb.entity.<entity>.tables: the comma-separated sharded tables of the entity, its main table first;
 * - xdb.entity.<entity>.enable: whether those configs are enabled (true when unset);
 * - xdb.entity.<entity>.maintable: the entity's main table.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ShardConfigLoader;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Builds the configs from the settings, read through ConfigurationUtil, on every call.
 */
public class ShardConfigLoaderImpl implements ShardConfigLoader {
    private static String setting(String key) {
        String value = ConfigurationUtil.getString(key, null);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static List<String> list(String key) {
        List<String> items = new ArrayList<>();
        String value = setting(key);
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    private static String entityKey(String entityNumber, String item) {
        return "xdb.entity." + entityNumber + "." + item;
    }

    @Override
    public Set<ShardingConfig> loadAll() {
        Set<ShardingConfig> configs = new LinkedHashSet<>();
        for (String entityNumber : list("xdb.entities")) {
            configs.addAll(load(entityNumber));
        }
        return configs;
    }

    /**
     * A MainTableConfig of the first table and a ShardingConfig of each other one; empty when the entity is not
     * sharded.
     */
    @Override
    public Set<ShardingConfig> load(String entityNumber) {
        String enable = setting(entityKey(entityNumber, "enable"));
        boolean enabled = enable == null || Boolean.parseBoolean(enable);
        Set<ShardingConfig> configs = new LinkedHashSet<>();
        for (String table : list(entityKey(entityNumber, "tables"))) {
            configs.add(configs.isEmpty() ? new MainTable(table, enabled) : new Table(table, enabled));
        }
        return configs;
    }

    /**
     * Empty when the entity has no main table, so that a reload of such an entity removes nothing.
     */
    @Override
    public String getEntityMainTable(String entityNumber) {
        String table = setting(entityKey(entityNumber, "maintable"));
        return table == null ? "" : table;
    }

    /**
     * Runs r in a request context of the given tenant and account.
     */
    @Override
    public void runWithDBAccessible(Runnable r, RequestContextInfo rc) {
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            r.run();
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    private static class Table implements ShardingConfig {
        private final String table;
        private final boolean enabled;

        Table(String table, boolean enabled) {
            this.table = table;
            this.enabled = enabled;
        }

        @Override
        public String getTable() {
            return table;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return table + (enabled ? "" : "(disabled)");
        }
    }

    private static final class MainTable extends Table implements MainTableConfig {
        MainTable(String table, boolean enabled) {
            super(table, enabled);
        }
    }
}
