/*
 * Stand-in for the archive module's loader of archive configs from the metadata (loaded by name by the DB engine).
 * Settings:
 * - archive.entities: the comma-separated entities whose configs loadAll and loadIndexAll load;
 * - archive.entity.<entity>.configs: the entity's archive table configs, a JSON array of main tables
 *   [{"name", "table", "logicTable", "archiveRoute", "suffix", "primaryKey", "children": [...]}], each child
 *   {"name", "table", "logicTable", "joinField", "parentField", "primaryKey", "children": [...]}; "table" (and for a
 *   child "joinField" and "parentField") is required, "name" and "logicTable" default to "table", "suffix" to 0;
 * - archive.entity.<entity>.index: the entity's archive index config, table:field,field (the fields optional);
 * - archive.entity.<entity>.maintable: the logic table of the entity's main table, which a reload that finds no
 *   configs removes the configs of.
 */
package kd.bos.archive.repository.impl;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.archive.config.ArchiveSettings;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.ArchiveConfigLoader;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;
import kd.bos.exception.KDExceptionKit;
import kd.bos.util.JSONUtils;

/**
 * Builds the configs from the archive settings on every call.
 */
public class ArchiveConfigLoaderImpl implements ArchiveConfigLoader {
    private static final String ARCHIVE_ENTITIES = "archive.entities";

    private static String entityKey(String entityNumber, String item) {
        return "archive.entity." + entityNumber + "." + item;
    }

    @Override
    public Set<ArchiveConfig> loadAll() {
        Set<ArchiveConfig> configs = new LinkedHashSet<>();
        for (String entityNumber : ArchiveSettings.list(ARCHIVE_ENTITIES)) {
            configs.addAll(load(entityNumber));
        }
        return configs;
    }

    /**
     * The main table configs and their children, parents before children; empty when the entity has none.
     */
    @Override
    public Set<ArchiveConfig> load(String entityNumber) {
        String key = entityKey(entityNumber, "configs");
        String json = ArchiveSettings.get(key);
        Set<ArchiveConfig> configs = new LinkedHashSet<>();
        if (json == null) {
            return configs;
        }
        List<?> tables;
        try {
            tables = JSONUtils.cast(json, List.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(key + " is not a JSON array: " + e.getMessage(), e);
        }
        for (Object o : tables) {
            Map<?, ?> m = asMap(key, o);
            String table = required(key, m, "table");
            ArchiveConfig main = ArchiveConfig.table(text(m, "name", table), table, text(m, "logicTable", table),
                    text(m, "archiveRoute", null), Integer.parseInt(text(m, "suffix", "0")),
                    text(m, "primaryKey", null));
            configs.add(main);
            addChildren(key, m, main, configs);
        }
        return configs;
    }

    private static void addChildren(String key, Map<?, ?> m, ArchiveConfig parent, Set<ArchiveConfig> configs) {
        Object children = m.get("children");
        if (children == null) {
            return;
        }
        if (!(children instanceof List)) {
            throw new IllegalArgumentException(key + ": \"children\" is not an array: " + children);
        }
        for (Object child : (List<?>) children) {
            Map<?, ?> c = asMap(key, child);
            String table = required(key, c, "table");
            ArchiveConfig config = ArchiveConfig.childrenTable(text(c, "name", table), table,
                    text(c, "logicTable", table), required(key, c, "joinField"), required(key, c, "parentField"),
                    parent, text(c, "primaryKey", null));
            configs.add(config);
            addChildren(key, c, config, configs);
        }
    }

    private static Map<?, ?> asMap(String key, Object o) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException(key + ": a table config is not a JSON object: " + o);
        }
        return (Map<?, ?>) o;
    }

    private static String text(Map<?, ?> m, String field, String defaultValue) {
        Object value = m.get(field);
        return value == null ? defaultValue : value.toString().trim();
    }

    private static String required(String key, Map<?, ?> m, String field) {
        String value = text(m, field, "");
        if (value.isEmpty()) {
            throw new IllegalArgumentException(key + ": a table config has no \"" + field + "\": " + m);
        }
        return value;
    }

    @Override
    public Set<ArchiveIndexConfig> loadIndexAll() {
        Set<ArchiveIndexConfig> configs = new LinkedHashSet<>();
        for (String entityNumber : ArchiveSettings.list(ARCHIVE_ENTITIES)) {
            ArchiveIndexConfig config = loadIndex(entityNumber);
            if (config != null) {
                configs.add(config);
            }
        }
        return configs;
    }

    /**
     * null when the entity has no index config.
     */
    @Override
    public ArchiveIndexConfig loadIndex(String entityNumber) {
        String key = entityKey(entityNumber, "index");
        String value = ArchiveSettings.get(key);
        if (value == null) {
            return null;
        }
        int p = value.indexOf(':');
        String table = (p == -1 ? value : value.substring(0, p)).trim();
        if (table.isEmpty()) {
            throw new IllegalArgumentException(key + " names no table: " + value);
        }
        if (p == -1) {
            return new ArchiveIndexConfig(table);
        }
        List<String> fields = ArchiveSettings.split(value.substring(p + 1));
        return new ArchiveIndexConfig(table, fields.toArray(new String[fields.size()]));
    }

    /**
     * null when the entity has no main table.
     */
    @Override
    public String getEntityMainTable(String entityNumber) {
        return ArchiveSettings.get(entityKey(entityNumber, "maintable"));
    }

    /**
     * Runs r in a request context of the given tenant and account.
     */
    @Override
    public void runWithDBAccessible(Runnable r, RequestContextInfo rc) {
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            r.run();
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }
}
