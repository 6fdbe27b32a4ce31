/*
 * Callback for archive entity config reloads, with helpers that build the notice key
 * tenant#account#entity#instance#generatedId and parse it back.
 */
package kd.bos.db.archive.configchanged;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;
import kd.bos.instance.Instance;

public interface DBArchiveConfigListener {
    void onReceiveReloadArchiveConfig(DBArchiveConfigInfo ai) throws Throwable;

    static String currentKey(String entityName) {
        RequestContextInfo rci = RequestContextInfo.get();
        return rci.getTenantId() + "#" + rci.getAccountId() + "#" + entityName + "#" + Instance.getInstanceId() + "#" + DB.genGlobalLongId();
    }

    static DBArchiveConfigInfo fromKey(String key) {
        // Keeps segments 0 to 3 and ignores the generated id. An entity name containing '#' would
        // shift the segments.
        String[] segs = key.split("#");
        return new DBArchiveConfigInfo(segs[0], segs[1], segs[2], segs[3]);
    }
}
