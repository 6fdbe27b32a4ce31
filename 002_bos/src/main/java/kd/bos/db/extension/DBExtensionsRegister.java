/*
 * Static entry point for getting DBConfig lists. It asks the ExtensionFactory for the DBExtensions
 * implementation named by a system property and forwards the request to it. If that implementation
 * cannot be obtained, the whole process is stopped instead of returning an error to the caller.
 */
package kd.bos.db.extension;

import java.util.List;

import kd.bos.db.datasource.DBConfig;
import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据库配置扩展注册器
 */
public class DBExtensionsRegister {
    private final static Log logger = LogFactory.getLog(DBExtensionsRegister.class.getSimpleName());

    private static ExtensionFactory<DBExtensions> extensionFactory = ExtensionFactory
            .getExtensionFacotry(DBExtensions.class);

    private DBExtensionsRegister() {

    }

    /**
     * 返回DBExtensions的实现类实例，加载失败时退出进程
     *
     * @return 数据库扩展的实现类实例
     */
    private static DBExtensions getExtension() {
        try {
            // The key falls back to "bos" when db.extension.type is unset. Both exceptions and
            // Errors are caught, so a class-loading failure also ends the process.
            return extensionFactory.getExtension(System.getProperty("db.extension.type", "bos"));
        } catch (Exception | Error e) {
            logger.error("DBExtensionsRegister init extension implement fail: " + e.getMessage(), e);
            e.printStackTrace();
            try {
                // Pauses 30 seconds before exiting; an interrupt only cuts the pause short, and
                // the exit still follows.
                Thread.sleep(30000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            System.exit(-1);
        }
        // Only here to satisfy the compiler, since System.exit does not return.
        return null;
    }

    /**
     * 获取符合条件的DBConfig实例列表
     *
     * @param tenantId 租户ID
     * @param routeKey 路由键
     * @param accountId 账套ID
     * @param useCache 是否使用缓存
     * @return 数据库配置列表
     */
    public static List<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, boolean useCache) {
        // The extension is fetched from the factory on every call rather than held in a field.
        return DBExtensionsRegister.getExtension().extendDBConfig(tenantId, routeKey, accountId, useCache);
    }

}
