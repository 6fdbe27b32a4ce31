/*
 * Default DBExtensions implementation: every call goes straight to DBConfig.loadFromDataCenter
 * with the same four arguments, so lookup and caching rules live there.
 */
package kd.bos.db.extension;

import java.util.List;

import kd.bos.db.datasource.DBConfig;

/**
 * 数据库配置扩展默认实现类，从数据中心加载配置
 */
public class DBExtensionsDefaultImpl implements DBExtensions {

    @Override
    public List<DBConfig> extendDBConfig(String tenantId, String routeKey, String accountId, boolean useCache) {
        return DBConfig.loadFromDataCenter(tenantId, routeKey, accountId, useCache);
    }

}
