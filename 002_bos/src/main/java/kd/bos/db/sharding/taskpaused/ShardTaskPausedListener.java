/*
 * Builds and parses the '#'-joined string that carries a table-pause event: the sender adds the
 * current request's tenant and account, the table, the pause flag and a generated id, and
 * receivers decode it back into an info object.
 */
package kd.bos.db.sharding.taskpaused;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;

/**
 * 任务暂停事件监听器接口
 *
 */
public interface ShardTaskPausedListener {

    /**
     * 任务动作事件
     * 
     * @param shardTaskPausedInfo
     */
    void onReceiveChangeTableMV(ShardTaskPausedInfo shardTaskPausedInfo);

    //value : tenantId#accountId#tableName#paused#globalLongId
    static String currentKey(String tableName, boolean paused) {
        RequestContextInfo rci = RequestContextInfo.get();
        return rci.getTenantId() + "#" + rci.getAccountId() + "#" + tableName + "#" + paused + "#"
            + DB.genGlobalLongId();
    }

    static ShardTaskPausedInfo fromKey(String key) {
        // Segment order must match currentKey: tenant, account, table, flag, id.
        String[] segs = key.split("#");
        return new ShardTaskPausedInfo(segs[0], segs[1], segs[2], Boolean.parseBoolean(segs[3]), segs[4]);
    }
}
