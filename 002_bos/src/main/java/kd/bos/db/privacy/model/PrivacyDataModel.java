/*
 * A mutable bean for one sensitive field value as stored: identity (id, bizId, shardingId),
 * location (table, field, type, locale), the value in its plain, encrypted and desensitized forms,
 * and search aids (hash, fuzzyHash, fuzzyLength). The encrypt service's encode, decode and
 * desensitize methods take it as a parameter. It contains no logic, so consistency between the
 * related fields is left to whoever fills it in.
 */
package kd.bos.db.privacy.model;

/**
 * 敏感字段入库数据模型
 *
 */
public class PrivacyDataModel {

    /**
     * The row id is a String, while bizId and shardingId are Objects and keep whatever type the
     * caller passes.
     */
    private String id;
    /**
     * 表名
     */
    private String tableName;
    /**
     * 字段名称
     */
    private String fieldName;

    /**
     * 字段类型
     */
    private int fieldType;

    /**
     * 本地化信息
     */
    private String localeId;

    public String getCommonLang() {
        return commonLang;
    }

    public void setCommonLang(String commonLang) {
        this.commonLang = commonLang;
    }

    /**
     * 本地化信息
     */
    private String commonLang;

    /**
     * encrypt and encryptValue are separate Strings; nothing in this class derives one from the
     * other, so each must be set on its own.
     */
    public String getEncrypt() { return encrypt;}

    public void setEncrypt(String encrypt) { this.encrypt = encrypt;}

    /**
     * 加密文本信息
     */
    private String encrypt;

    /**
     * 加密文本
     */
    private String encryptValue;

    /**
     * 脱敏信息
     */
    private String desensitizeValue;

    public String getPageTime() {
        return pageTime;
    }

    public void setPageTime(String pageTime) {
        this.pageTime = pageTime;
    }

    /**
     * 查询时间
     */
    private String pageTime;


    /**
     * The raw value is untyped Object, so it can carry non-string content; desensitizeValue is
     * always a String.
     */
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }


    public String getDesensitizeValue() {
        return desensitizeValue;
    }

    public void setDesensitizeValue(String desensitizeValue) {
        this.desensitizeValue = desensitizeValue;
    }

    /**
     * 数据敏感级别
     */
    private String dataClassify;

    public String getDataClassify() {
        return dataClassify;
    }

    public void setDataClassify(String dataClassify) {
        this.dataClassify = dataClassify;
    }

    /**
     * version信息
     */
    private int version;

    /**
     * shardingId is typed Object and is stored and returned exactly as set, with no conversion.
     */
    public Object getShardingId() {
        return shardingId;
    }

    public void setShardingId(Object shardingId) {
        this.shardingId = shardingId;

    }

    private Object shardingId;

    public String getFuzzyHash() {
        return fuzzyHash;
    }

    public void setFuzzyHash(String fuzzyHash) {
        this.fuzzyHash = fuzzyHash;
    }

    /**
     * fuzzyLength is a boxed Integer and reads null until set, so unboxing it into an int before a
     * set would throw a NullPointerException.
     */
    public Integer getFuzzyLength() {
        return fuzzyLength;
    }

    public void setFuzzyLength(Integer fuzzyLength) {
        this.fuzzyLength = fuzzyLength;
    }

    /**
     * 模糊查询hash
     */
    private String fuzzyHash;
    /**
     * 模糊查询长度key
     */
    private Integer fuzzyLength;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public String getEncryptValue() {
        return encryptValue;
    }

    public void setEncryptValue(String encryptValue) {
        this.encryptValue = encryptValue;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * version is a primitive int, so an unset model reports 0 rather than null.
     */
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    private Object bizId;

    /**
     * hash is a separate field from fuzzyHash; the class keeps the two independent and never
     * computes either.
     */
    private String hash;

    public Object getBizId() {
        return bizId;
    }

    public void setBizId(Object bizId) {
        this.bizId = bizId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
