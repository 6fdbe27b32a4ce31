package kd.bos.db.archive.config;

public class ChildrenArchiveConfig extends BaseArchiveConfig implements ArchiveConfig {
    /**
     * 归档数据表关联字段
     */
    private String joinField;

    /**
     * 源表关联字段
     */
    private String parentField;

    /**
     * 数据主键对应字段
     */
    private String pkField;

    /**
     * 上级config配置信息
     */
    private ArchiveConfig parent;


    /**
     * Description of an archived table linked to a parent config through a join field. Parents
     * form a chain that must end at a MainArchiveConfig. Construction lower-cases the names and
     * points the primary-key field at the join field. When the parent is itself a child, its
     * primary-key field is overwritten. The logical table is added to the root's group tables.
     * Table kinds (language, group, tc, wb, lk) are boolean flags kept in the inherited attribute
     * map.
     */
    ChildrenArchiveConfig(String name, String table, String logicTable, String joinField, String parentField,
                          ArchiveConfig parent, String primaryKey) {
        this.name = name;
        this.parent = parent;
        // Each of table, logicTable, joinField and parentField must be non-null, or toLowerCase
        // throws.
        this.table = table.toLowerCase();
        this.logicTable = logicTable.toLowerCase();
        this.joinField = joinField.toLowerCase();
        this.parentField = parentField.toLowerCase();
        // 数据主键默认对应关联字段
        this.pkField = this.joinField;
        // A child parent takes its own field that this child links to (parentField) as its
        // pkField.
        if (parent instanceof ChildrenArchiveConfig) {
            ((ChildrenArchiveConfig) parent).setPKField(this.parentField);
        }
        this.primaryKey = primaryKey;
        // Walks up the parents to the root main config. A null parent ends in a
        // NullPointerException, and a parent of any other ArchiveConfig type ends in a
        // ClassCastException.
        ArchiveConfig ac = parent;
        while (!(ac instanceof MainArchiveConfig)) ac = ((ChildrenArchiveConfig) ac).getParent();
        ((MainArchiveConfig) ac).addGroupTable(this.logicTable);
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

    public ArchiveConfig getParent() {
        return parent;
    }

    public String getJoinField() {
        return joinField;
    }

    public String getParentField() {
        return parentField;
    }

    @Override
    public String toString() {
        // For example, table t_entry joined on fid to a parent t_main with parentField fid prints
        // "t_entry.fid=t_main.fid".
        return table + "." + joinField + "=" + parent.getTable() + "." + parentField;
    }

    public String getPKField() {
        return pkField;
    }

    /**
     * A child's constructor calls this on its parent, so when several children attach to one
     * parent, the last one built decides the value.
     */
    public void setPKField(String pkField) {
        this.pkField = pkField;
    }

    public boolean isLangTableConfig() {
        Boolean b = (Boolean)getAttribute("is_lang_table");
        return b != null && b.booleanValue();
    }

    public void setLangTableConfig() {
        setAttribute("is_lang_table", Boolean.TRUE);
    }

    public boolean isGroupTableConfig() {
        Boolean b = (Boolean)getAttribute("is_group_table");
        return b != null && b.booleanValue();
    }

    public void setGroupTableConfig() {
        setAttribute("is_group_table", Boolean.TRUE);
    }

    public boolean isTcTableConfig() {
        Boolean b = (Boolean)getAttribute("is_tc_table");
        return b != null && b.booleanValue();
    }

    public void setTcTableConfig() {
        setAttribute("is_tc_table", Boolean.TRUE);
    }

    public boolean isWbTableConfig() {
        Boolean b = (Boolean)getAttribute("is_wb_table");
        return b != null && b.booleanValue();
    }

    public void setWbTableConfig() {
        setAttribute("is_wb_table", Boolean.TRUE);
    }

    public boolean isLkTableConfig() {
        Boolean b = (Boolean)getAttribute("is_lk_table");
        return b != null && b.booleanValue();
    }

    public void setLkTableConfig() {
        setAttribute("is_lk_table", Boolean.TRUE);
    }

    /**
     * Counts as an entry table unless it is flagged as a language or group table; the tc, wb and
     * lk flags do not affect the result.
     */
    public boolean isEntryTableConfig() {
        return !(isLangTableConfig() || isGroupTableConfig());
    }
}
