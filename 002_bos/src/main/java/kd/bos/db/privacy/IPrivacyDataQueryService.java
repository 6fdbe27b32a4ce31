package kd.bos.db.privacy;

import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.DBIdQueryModel;
import kd.bos.db.privacy.model.DBPrivacyDataModel;
import kd.bos.db.privacy.model.MuiltLocaleResultModel;

/**
 * 敏感数据查询接口
 *
 */
public interface IPrivacyDataQueryService {
    /**
     * 是否是加密字段
     *
     * @param dbPrivacyDataModel 查询敏感字段信息
     * @param operateType 操作类型
     * @return 是否加密字段
     */
    boolean isEncryptField(DBPrivacyDataModel dbPrivacyDataModel, int operateType);


    /**
     * Batch form of the single-model check above. It takes the same operate type for every model
     * in the list.
     */
    List<DBPrivacyDataModel> isEncryptField(List<DBPrivacyDataModel> queryModelList, int operateType);

    /**
     * hash值查询info_mapping,检查是否存在
     *
     * @param dbRoute dbRoute
     * @param queryModelList hash查询信息
     * @return DBRoute值
     */
    List<Object> hashQuery(DBRoute dbRoute, List<DBPrivacyDataModel> queryModelList);

    /**
     * 根据ID单据敏感字段查询
     *
     * @param dbRoute           dbRoute
     * @param dbIdQueryModel Id查询
     * @return 返回敏感字段查询结果本文数据集合
     */
    Map<String, Map<String, Object>> idQuery(DBRoute dbRoute, DBIdQueryModel dbIdQueryModel) throws Exception;

    /**
     * 根据ID单据敏感字段查询
     *
     * @param dbRoute           dbRoute
     * @param dbIdQueryModelList Id查询
     * @return 返回敏感字段查询结果本文数据集合
     */
    Map<String, Map<String, Map<String, Object>>> idQuery(DBRoute dbRoute,List<DBIdQueryModel> dbIdQueryModelList) throws Exception;

    /**
     * 条件id查询文本/hash值的明文/密文，用于页面秒开区分需要单独放在编辑页面处理敏感字段信息
     * @param dbRoute 路由
     * @param dbIdQueryModel id查询
     * @return 返回Map结构
     */
    Map<String, Map<String, MuiltLocaleResultModel>> idMuiltAllQuery(DBRoute dbRoute, DBIdQueryModel dbIdQueryModel) throws Exception;

    /**
     * 根据文本生成hash值
     *
     * @param content 文本信息
     * @return 返回hash值
     */
    Integer toHash(String content);

    /**
     * 针对大对象的hash
     *
     * @param content 文本信息
     * @return hash值
     */
    String toHash512(String content);

    /**
     * 明文插入敏感字段信息（解码，解码插入敏感字段表，敏感字段数据授权模块群控配置打开时，脚本需要单独处理），处理解密插入到对应的表,外部调用无法解析，散列插入数据
     *
     * @param dbRoute dbRoute信息
     * @param rowSet 行数据
     * @param encryptFields 加密字段
     */
    void read(DBRoute dbRoute, Object rowSet, Object[] encryptFields);

    /**
     * 判断DB是否有敏感字段信息数据，包括数据库和主副表打开文件替换名
     * @param tableName 表名
     * @return true 存在敏感数据 false 不存在
     */
    default boolean isTableHaveEncryptField(String tableName) {
        // The default reports no table as having encrypted fields. Implementations must override
        // it for any table to be treated as encrypted.
        return false;
    }


    /**
     * The default returns null, so callers must accept null when no encrypt table name is given.
     */
    default String  getEncryptTableName(String tableName){
        return null;
    }

}
