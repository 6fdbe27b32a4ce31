/*
 * Callback contract for table-cache changes, plus the codec between a notification string and
 * ChangeTableCacheInfo.
 */
package kd.bos.db.sharding.tablecache;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;
import kd.bos.instance.Instance;

public interface ChangeTableCacheListener {

    void onReceiveChangeTableCache(ChangeTableCacheInfo si) throws Throwable;

    // =========== helper method ======================

    public static String currentKey(String tableName) {
        RequestContextInfo rci = RequestContextInfo.get();
        // The layout is tenant#account#table#instance#id; the trailing generated id makes repeated
        // fires for one table differ.
        return rci.getTenantId() + "#" + rci.getAccountId() + "#" + tableName + "#" + Instance.getInstanceId()
                + "#" + DB.genGlobalLongId();
    }

    public static ChangeTableCacheInfo fromKey(String key) {
        // Reads segments 0 to 3 only, so no field may contain '#'; shorter keys throw
        // ArrayIndexOutOfBoundsException.
        String[] segs = key.split("#");
        return new ChangeTableCacheInfo(segs[0], segs[1], segs[2], segs[3]);
    }

}
