/*
 * Coordinates table read/write changes across the instances of the cluster. doFireLimitTableRW
 * writes the encoded change to the watched value and returns it. Each instance's registered
 * listener applies the change and then records the value it received in a shared distributed
 * cache. confirmNotifierTableRW then polls that cache for every registered node and reports which
 * nodes hold the exact value. The value returned by the fire must be passed to the confirm step,
 * within the same tenant and account context.
 */
package kd.bos.db.sharding.tablerw;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;

public class DBTableRWNotifier extends ZKWatchValueNotifier {

    private final static String XDB_SHARDING_TABLE_RW_WATCHER = "xdb.sharding.table.rw.watcher";
    
    /**
     * 触发表读写变更时使用的分布式锁
     */
    private final static String FIRE_TABLE_RW_LOCK_KEY = "/xdbsharding/fire_table_rw";
    public final static String TABLE_RW_LOCK_CACHE_KEY = "xdb_table_rw";

    /**
     * Shared across instances. Acknowledgements written by listeners on other nodes are read here
     * during confirmation.
     */
    private final static DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    public static void registTableRWListener(DBTableRWListener l) {

        /**
         * 集中监听所有表变更RW事件
         */
        ConfigurationUtil.observeChange(XDB_SHARDING_TABLE_RW_WATCHER, (key, newValue) -> {
            try {
                DBTableRWInfo ti = DBTableRWListener.fromKey(String.class.cast(newValue));
                l.onReceiveChangeTableRW(ti);
                // This step is reached only after the listener returned normally, so a failing
                // listener leaves no acknowledgement for this instance. The key combines the table
                // string from the value with this instance's id.
                String cacheKey = getObserveCachkey(ti.getTenantId(), ti.getAccountId(), Instance.getInstanceId(),
                        ti.getTableName());
                // 记录本实例已收到通知，缓存保留两天
                cache.put(cacheKey, (String)newValue, 2, TimeUnit.DAYS);
            } catch (Throwable e) {
                throw ExceptionUtil.wrap(e);
            }
        });

    }

    public static String doFireLimitTableRW(String tableNames, boolean r, boolean w) {
        String value = DBTableRWListener.currentKey(tableNames, r, w);
        log.info("doFireLimitTableRW " + tableNames + " " + value);
        // 修改ZK值，监听方收到通知后调用onChange
        fireLimit(FIRE_TABLE_RW_LOCK_KEY, XDB_SHARDING_TABLE_RW_WATCHER, value);
        // The caller keeps this exact string, because confirmation compares cached
        // acknowledgements against it.
        return value;
    }

    public static ZKWatichConfirmNotifier confirmNotifierTableRW(String entitynumber, String tableName, String value) {
        Set<String> allNodes = getAllNodes();
        // DEV模式不做检查
        if (XDBConfig.get().isDevMode()) {
            // All known nodes are reported as confirmed and none as pending, without reading the
            // cache.
            return new ZKWatichConfirmNotifier(true, allNodes, new HashSet<>());
        }
        return confirmNotify(entitynumber, tableName, value, allNodes);
    }

    private static ZKWatichConfirmNotifier confirmNotify(String entitynumber, String tableName, String value,
            Set<String> otherNodes) {
        // 确认哪些实例已经写入
        Set<String> hasNotifier = new HashSet<>();
        // 待通知的节点
        Set<String> tobeNotifier = new HashSet<>();
        // With an empty node set the first round confirms trivially, and an all-true result with
        // empty sets is returned.
        boolean confirmAll = true;
        RequestContextInfo rc = RequestContextInfo.get();
        for (int i = 0; i < RETRY_COUNT; i++) {
            confirmAll = true;
            tobeNotifier = new HashSet<>();
            for (String item : otherNodes) {
                // Tenant and account come from the caller's request context, so they must match
                // those encoded when the change was fired.
                String cacheKey = getObserveCachkey(rc.getTenantId(), rc.getAccountId(), item, tableName);
                String cacheValue = (String)cache.get(cacheKey);
                if (value.equals(cacheValue)) {
                    hasNotifier.add(item);
                } else {
                    // Falls back to an acknowledgement stored under the entity number. After this
                    // branch, the log shows the entity key.
                    cacheKey = getObserveCachkey(rc.getTenantId(), rc.getAccountId(), item, entitynumber);
                    cacheValue = (String)cache.get(cacheKey);
                    if (value.equals(cacheValue)) {
                        hasNotifier.add(item);
                    } else {
                        tobeNotifier.add(item);
                        confirmAll = false;
                    }
                }
                log.info("confirmNotify,cacheKey: " + cacheKey + ", cacheValue: " + cacheValue);
            }
            if (confirmAll) {
                break;
            }
            // 只尝试确认未确认的
            otherNodes = tobeNotifier;
            // Only nodes still pending are rechecked in the next round. A sleep also follows the
            // last failing round, so the worst case is about three seconds plus cache reads.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
        // hasNotifier accumulates across rounds. tobeNotifier holds only the nodes that failed the
        // final round.
        return new ZKWatichConfirmNotifier(confirmAll, hasNotifier, tobeNotifier);
    }

    public static String getObserveCachkey(String tenantId, String accountId, String instanceId, String tableName) {
        // For example, tenant t, account a, node n1 and table T_X give t#a#xdb_table_rw#n1#t_x.
        // Lowercasing makes table-name case irrelevant.
        return tenantId + "#" + accountId + "#" + TABLE_RW_LOCK_CACHE_KEY
                + "#" + instanceId + "#" + tableName.toLowerCase();
    }

}
