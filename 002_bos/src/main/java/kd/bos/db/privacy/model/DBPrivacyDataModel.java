/*
 * A mutable bean that describes one sensitive-field lookup: table, field, hash, data, locale and
 * business id, plus two int switches. It has no logic or validation, and every property is set and
 * read independently.
 */
package kd.bos.db.privacy.model;

/**
 * DB敏感字段数据模型
 *
 */
public class DBPrivacyDataModel {
    /**
     * 表名
     */
    private String tableName;
    /**
     * 字段名称
     */
    private String filedName;
    /**
     * hash
     */
    private String hashValue;
    /**
     * 数据信息
     */
    private String data;
    /**
     * 本地化信息
     */
    private String localeId;
    /**
     * Kept as Object, so the id passes through in whatever type the caller gives; nothing here
     * converts it.
     */
    private Object bizId;

    /**
     * queryType is never initialised, so it reads 0, which is exact query by its field note, until
     * it is set.
     */
    public int getQueryType() {
        return queryType;
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    /**
     * 0 精准查询 1 模糊查询
     */
    private int queryType;

    /**
     * Unlike queryType, fuzzySearch starts at 1, so a fresh model asks for fuzzy retrieval unless
     * a caller sets it to 0.
     */
    public int getFuzzySearch() {
        return fuzzySearch;
    }

    public void setFuzzySearch(int fuzzySearch) {
        this.fuzzySearch = fuzzySearch;
    }

    /**
     * 0 精准检索 1 模糊检索
     */
    private int fuzzySearch=1;

    public Object getBizId() {
        return bizId;
    }

    public void setBizId(Object bizId) {
        this.bizId = bizId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public String getHashValue() {
        return hashValue;
    }

    public void setHashValue(String hashValue) {
        this.hashValue = hashValue;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }
}
