/*
 * Callback contract for table read/write changes, plus the codec between a notification string and
 * DBTableRWInfo.
 */
package kd.bos.db.sharding.tablerw;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;

public interface DBTableRWListener {

    void onReceiveChangeTableRW(DBTableRWInfo si) throws Throwable;

    // =========== helper method ======================

    public static String currentKey(String tableNames, boolean readable, boolean writable) {
        RequestContextInfo rci = RequestContextInfo.get();
        // The layout is tenant#account#tables#r#w#id. For example, tenant t, account a, table T1,
        // true, false gives t#a#T1#true#false#<id>.
        return rci.getTenantId() + "#" + rci.getAccountId() + "#" + tableNames + "#" + readable + "#" + writable
                + "#" + DB.genGlobalLongId();
    }

    public static DBTableRWInfo fromKey(String key) {
        String[] segs = key.split("#");
        // Boolean.parseBoolean yields true only for "true" in any case. The table string must not
        // contain '#', or later segments shift.
        return new DBTableRWInfo(segs[0], segs[1], segs[2], Boolean.parseBoolean(segs[3]),
                Boolean.parseBoolean(segs[4]), segs[5]);
    }

}
