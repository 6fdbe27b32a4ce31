/*
 * Root config of an archived entity, holding its archive route, a numeric suffix and the group of
 * logical tables archived together. The constructor seeds the group with its own lower-cased
 * logical table. Each ChildrenArchiveConfig built under it adds its logical table to the group.
 */
package kd.bos.db.archive.config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MainArchiveConfig extends BaseArchiveConfig implements ArchiveConfig {
    private String archiveRoute;

    private int suffix;

    /**
     * Set semantics keep a logical table once, even if several children share it.
     */
    private Set<String> groupTables = new HashSet<>();

    MainArchiveConfig(String name, String table, String logicTable, String archiveRoute, int suffix, String primaryKey) {
        this.name = name;
        this.table = table.toLowerCase();
        this.logicTable = logicTable.toLowerCase();
        this.archiveRoute = archiveRoute;
        this.suffix = suffix;
        this.primaryKey = primaryKey;
        // 设定主表逻辑表到组表
        groupTables.add(this.logicTable);
    }

    /**
     * 是否表类型插件
     */
    public boolean isTablePluginConfig() {
        Boolean b = (Boolean)getAttribute("is_table_plugin");
        return b != null && b.booleanValue();
    }

    public void setTablePluginConfig() {
        setAttribute("is_table_plugin", Boolean.TRUE);
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTable() {
        return table;
    }

    @Override
    public String getLogicTable() {
        return logicTable;
    }

    public Set<String> getGroupTables() {
        // Read-only view that still shows tables added later by child constructors.
        return Collections.unmodifiableSet(groupTables);
    }

    /**
     * Package-private, so only configs in this package can add to the group.
     */
    void addGroupTable(String table) {
        groupTables.add(table);
    }

    public String getArchiveRoute() {
        return archiveRoute;
    }

    public void setArchiveRoute(String archiveRoute) {
        this.archiveRoute = archiveRoute;
    }

    public int getSuffix() {
        return suffix;
    }

    public void setSuffix(int suffix) {
        this.suffix = suffix;
    }
}
