package kd.bos.db.archive.config;

public interface ArchiveConfig {
    /**
     * Creates a root config. Table and logicTable are stored lower-cased, so neither may be null.
     */
    static ArchiveConfig table(String name, String table, String logicTable, String archiveRoute, int suffix,
                               String primaryKey) {
        return new MainArchiveConfig(name, table, logicTable, archiveRoute, suffix, primaryKey);
    }

    /**
     * 归档数据表
     * @param name      归档数据表名称
     * @param table     归档数据实体名称
     * @param logicTable 归档数据逻辑表
     * @param joinField  归档数据关联数据真实表字段
     * @param parentField 真实表归档数据关联字段
     * @param parent      上级归档数据表config信息
     * @param primaryKey  主键
     */
    static ArchiveConfig childrenTable(String name, String table, String logicTable, String joinField,
                                       String parentField,
                                       ArchiveConfig parent, String primaryKey) {
        // Construction adds the child's logic table to the main config at the top of its parent
        // chain, and may reset the parent's pkField.
        return new ChildrenArchiveConfig(name, table, logicTable, joinField, parentField, parent
                , primaryKey);
    }

    String getName();

    String getTable();

    String getLogicTable();

    String getPrimaryKey();

    <T> T getAttribute(String attr);

    <T> void setAttribute(String attr, T value);

}
