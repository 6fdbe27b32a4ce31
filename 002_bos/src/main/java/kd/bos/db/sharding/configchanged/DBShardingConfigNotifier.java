/*
 * Publishes and receives entity sharding-config reload notifications through the
 * xdb.sharding.entity.config.watcher value. fireReloadShardingConfig encodes the caller's tenant,
 * account and entity, then writes the value under its own distributed lock. Each registered
 * listener is called with the value decoded by fromKey whenever the configuration layer reports a
 * change to that key.
 */
package kd.bos.db.sharding.configchanged;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

public class DBShardingConfigNotifier extends ZKWatchValueNotifier {
    
    private final static String XDB_SHARDING_ENTITY_CONFIG_WATCHER = "xdb.sharding.entity.config.watcher";    
    /**
     * 触发重载分片配置时使用的分布式锁
     */
    private final static String FIRE_RELOAD_ENTITY_CONFIG_LOCK_KEY = "/xdbsharding/fire_reload_entity_config";

    public static void registReloadShardingConfigListener(DBShardingConfigListener l) {
        
        /**
         * 集中监听所有分片配置变更
         */
        ConfigurationUtil.observeChange(XDB_SHARDING_ENTITY_CONFIG_WATCHER, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                try {
                    // The cast expects the new value to be a String; a failed cast, a bad key or a
                    // listener Throwable is wrapped and rethrown to the configuration layer.
                    DBShardingConfigInfo si = DBShardingConfigListener.fromKey(String.class.cast(newValue));
                    l.onReceiveReloadShardingConfig(si);                  
                } catch (Throwable e) {
                    throw ExceptionUtil.wrap(e);
                }
            }
        });

    }
    
    public static void fireReloadShardingConfig(String entityName) {
        // Reads tenant and account from RequestContextInfo.get(), so it must run inside a request
        // context.
        String value = DBShardingConfigListener.currentKey(entityName);
        log.info("fireReloadShardingConfig " + entityName + " " + value);
        // 修改ZK值，监听方收到通知后调用onChange
        fireLimit(FIRE_RELOAD_ENTITY_CONFIG_LOCK_KEY, XDB_SHARDING_ENTITY_CONFIG_WATCHER, value);
    }

     

}
