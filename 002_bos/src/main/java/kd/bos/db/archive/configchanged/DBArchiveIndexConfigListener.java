/*
 * Callback for archive index config reloads. Its key helpers match DBArchiveConfigListener's:
 * currentKey joins tenant, account, entity, instance id and a generated id with '#', and fromKey
 * keeps the first four.
 */
package kd.bos.db.archive.configchanged;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;
import kd.bos.instance.Instance;

public interface DBArchiveIndexConfigListener {
    void onReceiveReloadArchiveIndexConfig(DBArchiveConfigInfo ai) throws Throwable;

    static String currentKey(String entityName) {
        RequestContextInfo rci = RequestContextInfo.get();
        return rci.getTenantId() + "#" + rci.getAccountId() + "#" + entityName + "#" + Instance.getInstanceId() + "#" + DB.genGlobalLongId();
    }

    static DBArchiveConfigInfo fromKey(String key) {
        String[] segs = key.split("#");
        return new DBArchiveConfigInfo(segs[0], segs[1], segs[2], segs[3]);
    }
}
