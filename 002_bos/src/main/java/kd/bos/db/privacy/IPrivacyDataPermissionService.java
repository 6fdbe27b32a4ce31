package kd.bos.db.privacy;

/**
 * 敏感数据处理权限控制接口
 *
 */
public interface IPrivacyDataPermissionService {
    /**
     * 获取单据对应字段的脱敏策略
     *
     * @param entityNumber 实体number
     * @param fieldName 字段名
     * @param operateType 操作类型
     * @return 脱敏策略
     */
    String getDesensitizeStrategy(String entityNumber, String fieldName, String operateType);

    /**
     * 获取单据对应字段的脱敏策略
     *
     * @param entityNumber 实体number
     * @param fieldName 字段名
     * @param operateType 操作类型
     * @param dObj 脱敏对象 如 PageId/ pageSession sesssionId
     * @return 脱敏策略
     */
    String getDesensitizeStrategy(String entityNumber, String fieldName, String operateType, Object dObj);

    /**
     * 是否有权限解密 若无权限 抛出异常
     * @param entityNumber 实体number
     * @param fieldName 字段名
     * @param operateType 操作类型
     * @param operateTerminal 来源终端
     */
    void checkDecryptPermission(String entityNumber, String fieldName, String operateType, String operateTerminal);

    /**
     * 是否有权限解密 若无权限 抛出异常
     * @param entityNumber 实体number
     * @param fieldName 字段名
     * @param operateType 操作类型
     * @param operateTerminal 来源终端
     * @param dObj 脱敏对象 如 PageId/ pageSession sesssionId
     */
    default void checkDecryptPermission(String entityNumber, String fieldName, String operateType, String operateTerminal, Object dObj) {}

    /**
     * 获取缺省脱敏策略
     *
     * @return 缺省脱敏策略
     */
    String getDefaultStrategy();

    /**
     * 清除权限脱敏缓存
     */
    void clearCache();

    /**
     * 是否启用敏感数据处理框架, 默认不启用
     * @return true 启用 false 不启用
     */
    default boolean isPrivacyEnable() {
        // Returns false unless an implementation overrides it. PrivacyDataCenterManager.isEnable
        // reports the feature as off whenever this is false, even if all four services loaded.
        return false;
    }
}
