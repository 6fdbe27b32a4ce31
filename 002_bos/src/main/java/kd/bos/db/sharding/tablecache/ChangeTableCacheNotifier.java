/*
 * Publishes and receives table-cache change notifications through the
 * xdb.sharding.tablecache.watcher value. fireAddTable2Cache encodes the caller's tenant, account
 * and table, then writes the value under its own distributed lock. Registered listeners get the
 * decoded ChangeTableCacheInfo whenever the configuration layer reports a change to that key.
 */
package kd.bos.db.sharding.tablecache;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

public class ChangeTableCacheNotifier extends ZKWatchValueNotifier {

    private final static String XDB_SHARDING_TABLE_CACHE_WATCHER = "xdb.sharding.tablecache.watcher";
    /**
     * 触发表缓存变更时使用的分布式锁
     */
    private final static String FIRE_CHANGE_TABLE_CACHE_LOCK_KEY = "/xdbsharding/fire_change_table_cache";

    public static void registChangeTableCacheListener(ChangeTableCacheListener l) {

        /**
         * 集中监听所有表缓存变更事件
         */
        ConfigurationUtil.observeChange(XDB_SHARDING_TABLE_CACHE_WATCHER, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                try {
                    // The new value must be a String. Decode and listener failures are wrapped and
                    // rethrown to the configuration callback.
                    ChangeTableCacheInfo si =
                            ChangeTableCacheListener.fromKey(String.class.cast(newValue));
                    l.onReceiveChangeTableCache(si);
                } catch (Throwable e) {
                    throw ExceptionUtil.wrap(e);
                }
            }
        });

    }

    public static void fireAddTable2Cache(String tableName) {
        // Tenant and account come from RequestContextInfo.get(), so a request context is required.
        String value = ChangeTableCacheListener.currentKey(tableName);
        log.info("fireAddTable2Cache " + tableName + " " + value);
        // 修改ZK值，监听方收到通知后调用onChange
        fireLimit(FIRE_CHANGE_TABLE_CACHE_LOCK_KEY, XDB_SHARDING_TABLE_CACHE_WATCHER, value);
    }

}
