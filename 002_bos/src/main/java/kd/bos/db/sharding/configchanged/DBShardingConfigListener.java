/*
 * Callback contract for sharding-config reloads, plus the codec between a notification string and
 * DBShardingConfigInfo.
 */
package kd.bos.db.sharding.configchanged;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;
import kd.bos.instance.Instance;

public interface DBShardingConfigListener {

    /**
     * 通知某一模型的分片配置缓存更新
     */
    void onReceiveReloadShardingConfig(DBShardingConfigInfo si) throws Throwable;

    // =========== helper method ======================

    public static String currentKey(String entityName) {
        RequestContextInfo rci = RequestContextInfo.get();
        // The layout is tenant#account#entity#instance#id. The generated long id makes two fires
        // for the same entity produce different values.
        return rci.getTenantId() + "#" + rci.getAccountId() + "#" + entityName + "#" + Instance.getInstanceId()
                + "#" + DB.genGlobalLongId();
    }

    public static DBShardingConfigInfo fromKey(String key) {
        // Only the first four segments are read, so no field may contain '#'; a key with fewer
        // than four segments throws ArrayIndexOutOfBoundsException.
        String[] segs = key.split("#");
        return new DBShardingConfigInfo(segs[0], segs[1], segs[2], segs[3]);
    }

}
