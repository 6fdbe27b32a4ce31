/*
 * Lists the two archive route targets, each with a short key and a localized display name.
 */
package kd.bos.db.archive;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * 归档路由类型
 */
public enum ArchiveRouteType {
    DB("db", new MultiLangEnumBridge("数据库", "ArchiveRouteType_0", "bos-dbengine")),
    ES("es", new MultiLangEnumBridge("ElasticSearch", "ArchiveRouteType_1", "bos-dbengine"));

    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveRouteType(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Exact, case-sensitive key match; an unknown or null key returns null, e.g. 'db' returns DB
     * but 'DB' returns null.
     */
    public static ArchiveRouteType from(String key) {
        for (ArchiveRouteType type : values()) {
            if (type.key.equals(key))
                return type;
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return multiLangBridge.loadKDString();
    }
}
