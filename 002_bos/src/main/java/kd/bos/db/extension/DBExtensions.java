package kd.bos.db.extension;

import java.util.List;

import kd.bos.db.datasource.DBConfig;

/**
 * 数据库配置扩展接口
 */
public interface DBExtensions {
    /**
     * 获取符合条件的DBConfig实例列表
     *
     * @param tenantId 租户ID
     * @param routeKey 路由键
     * @param accountId 账套ID
     * @param useCache 是否使用缓存
     * @return 数据库配置列表
     */
    List<DBConfig> extendDBConfig(String tenantId, String routeKey, String accountId, boolean useCache);

}
