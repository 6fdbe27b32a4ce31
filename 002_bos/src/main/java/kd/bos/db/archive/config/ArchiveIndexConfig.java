/*
 * Mutable holder for one archive index table: its name, the fields to index, and a flag telling
 * whether the index table has been generated. The flag starts false and only setIndexTbExists
 * changes it. With the one-argument constructor, index fields stay null. The array is kept and
 * returned as passed, without copying.
 */
package kd.bos.db.archive.config;

public class ArchiveIndexConfig {
    /**
     * 归档索引数据表
     */
    private String table;
    /**
     * 是否生成索引表
     */
    private boolean indexTbExists = false;
    /**
     * 索引字段
     */
    private String[] indexFields;

    public ArchiveIndexConfig(String table) {
        this.table = table;
    }

    public ArchiveIndexConfig(String table, String[] indexFields) {
        this.table = table;
        this.indexFields = indexFields;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public boolean isIndexTbExists() {
        return indexTbExists;
    }

    public void setIndexTbExists(boolean indexTbExists) {
        this.indexTbExists = indexTbExists;
    }

    public String[] getIndexFields() {
        return indexFields;
    }

    public void setIndexFields(String[] indexFields) {
        this.indexFields = indexFields;
    }
}
