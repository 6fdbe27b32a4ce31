package kd.bos.db.privacy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.privacy.model.PrivacyDataModel;

/**
 * 敏感数据加解密接口
 *
 */
public interface IPrivacyEncryptService {
    /**
     * 内存加密（自定义数据）
     *
     * @param modelList 加密模型信息
     * @throws Exception 抛出异常
     */
    void encode(List<PrivacyDataModel> modelList) throws Exception;

    /**
     * 内存加密（自定义数据）
     *
     * @param model 加密模型信息
     * @throws Exception 抛出异常
     */
    void encode(PrivacyDataModel model) throws Exception;

    /**
     * 内存解密（目前只支持单据额查询操作,外部调用无法解析，需要在DB内调用DBRoute查询接口）
     *
     * @param modelList 加密模型信息
     * @throws Exception 抛出异常
     */
    void decode(List<PrivacyDataModel> modelList) throws Exception;

    /**
     * 内存解密（目前只支持单据额查询操作,外部调用无法解析，需要在DB内调用DBRoute查询接口）
     *
     * @param modelMap 加密模型信息
     * @throws Exception 抛出异常
     */
    void decode(Map<String, List<PrivacyDataModel>> modelMap) throws Exception;


    /**
     * 内存解密（目前只支持DB内调用DBRoute查询接口脚本全量数据）
     *
     * @param model 加密模型信息
     * @throws Exception 抛出异常
     */
    void decode(PrivacyDataModel model) throws Exception;

    /**
     * 内存脱敏
     *
     * @param model 脱敏模型信息
     * @throws Exception 抛出异常
     */
    void desensitize(PrivacyDataModel model) throws Exception;

    /**
     * 内存脱敏
     *
     * @param modelList 脱敏模型数据
     * @throws Exception 抛出异常
     */
    void desensitize(List<PrivacyDataModel> modelList) throws Exception;


    /**
     * 通过字段名称和实体名称校验是否是加密字段
     *
     * @param entityNumber 实体名称
     * @param fieldName    字段名
     * @return 是否是加密字段
     */
    boolean isEncryptField(String entityNumber, String fieldName);


    /**
     * 判断数据是否需要脱敏
     *
     * @param entityNumber 实体名称
     * @param fieldName 字段名称
     * @return true 需要脱敏 false 不需要脱敏
     */
    boolean isDesensitizeField(String entityNumber, String fieldName);

    /**
     * 判断数据是否需要脱敏
     *
     * @param entityNumber 实体名称
     * @param fieldName    字段名称
     * @param billNumber   单据号
     * @param dObj         默认策略下Session 其他策略下PageId
     * @return 返回true 需要脱敏 返回 false 不需要脱敏
     */
    boolean isDesensitizeField(String entityNumber, String fieldName, String billNumber, Object dObj);

    /**
     * 判断数据是否需要脱敏
     *
     * @param entityNumber 实体名称
     * @param fieldName    字段名称
     * @param localeId     本地化信息
     * @return 返回true 需要脱敏 返回 false 不需要脱敏
     */
    default boolean isDesensitizeField(String entityNumber, String fieldName, String localeId) {
        // Unlike the other isDesensitizeField overloads, this one is optional. Implementations
        // that do not override it never desensitize by locale.
        return false;
    }

    /**
     * 获取脱敏后的字段数据(字符串专用）
     *
     * @param entityNumber 实体名称
     * @param fieldName    字段名称
     * @param billNumber   单据号
     * @param value        敏感对象
     * @param dObj 默认策略下Session 其他策略下PageId
     * @return 脱敏后的值
     */
    Object getDesensitizeValue(String entityNumber, String fieldName, String billNumber, Object value, Object dObj);

    /**
     * 获取加密字段
     *
     * @param entityNumber 实体
     * @return 加密集合字段
     */
    Set<String> getEncryptFields(String entityNumber);

    /**
     * 清除缓存
     */
    void clearCache();

    /**
     * 清除单个实体缓存
     *
     * @param entityNumber 清除单个实体加密信息
     */
    void clearCache(String entityNumber);
}
