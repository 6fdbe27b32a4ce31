/*
 * Shared base for archive table configs: subclass constructors fill in name, table, logical table
 * and primary key. A string-keyed attribute map holds extra flags; setting null removes the key,
 * and reads are cast unchecked to the caller's type.
 */
package kd.bos.db.archive.config;

import java.util.HashMap;
import java.util.Map;

abstract class BaseArchiveConfig implements ArchiveConfig {
    protected String name;

    protected String table;

    protected String logicTable;

    protected String primaryKey;

    @Override
    public String getPrimaryKey() {
        return primaryKey;
    }

    private final Map<String, Object> attrMap = new HashMap<>();

    @Override @SuppressWarnings("unchecked")
    public <T> T getAttribute(String attr) {
        return (T) attrMap.get(attr);
    }

    @Override
    public <T> void setAttribute(String attr, T value) {
        if (value == null) attrMap.remove(attr);
        else attrMap.put(attr, value);
    }
}
