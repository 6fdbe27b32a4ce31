package kd.bos.db.privacy;

import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.MappingModel;

/**
 * 敏感数据存储接口
 *
 */
public interface IPrivacyDataStoreService {
    /**
     * 解析保存SessionInfo PageID敏感数据
     *
     * @param dbRoute   dbRoute
     * @param rowSet    解密行数据
     * @param values    分录字段对应的值
     * @param entryName 分录名
     */
    void savePrivacyData(DBRoute dbRoute, Object rowSet, List<Object> values, Map<String, Object> entryName);


    /**
     * 增加亿表分表因子信息
     * @param dbRoute
     * @param rowSet
     * @param shardingTableName 分表名
     * @param shardingFieldName 分表字段
     * @param values
     * @param entryName
     */
    default void savePrivacyData(DBRoute dbRoute, Object rowSet, String shardingTableName, String shardingFieldName, List<Object> values, Map<String, Object> entryName) {}




    /**
     * 删除所有敏感数据
     *
     * @param dbRoute dbroute
     * @param rowSet  数据行
     * @param values  id集合
     */
    void deletePrivacyData(DBRoute dbRoute, Object rowSet, Object[] values);

    /**
     * 插入mapping元数据信息
     *
     * @param entityName   实体名称
     * @param entryName    分录名称
     * @param fieldName    字段名称
     * @param tableName    表名称
     * @param localeId     本地化信息
     * @param dataClassify 数据敏感级别
     * @param commonLang   普通语言数据
     * @param hash         hash值信息
     * @param version      版本信息
     * @throws Exception 抛出异常信息
     */
    void insertMapping(String entityName, String entryName, String fieldName, String tableName, String localeId,
                       String dataClassify, String commonLang, String hash, Integer version) throws Exception;

    /**
     * 删除mapping元数据信息
     *
     * @param mappingId  实体名称
     * @param mappingMap 分录名称
     * @param localeId   本地化信息
     * @param common     普通语言数据
     * @throws Exception 抛出异常信息
     */
    void deleteMapping(String mappingId, Map<String, MappingModel> mappingMap, String localeId, String common)
            throws Exception;

    /**
     * 更新privacy敏感信息属性mapping信息
     *
     * @param fieldName           字段名称
     * @param mappingId           mapping主键值
     * @param newMappingModel     new mappingModel信息
     * @param localeId            本地化信息
     * @param localeId_FlagString 本地化标识
     * @param dataState           数据状态
     * @param version             版本信息
     * @throws Exception 抛出异常信息
     */
    void updatePrivacyMapping(String fieldName, String mappingId, MappingModel newMappingModel, String localeId,
                              String localeId_FlagString, String dataState, Integer version) throws Exception;

    /**
     * 查询所有mapping元数据信息
     *
     * @param mappingId info_mapping主键值
     * @return 返回mapping集合
     */
    Map<String, MappingModel> queryAllMappingModel(String mappingId);
}
