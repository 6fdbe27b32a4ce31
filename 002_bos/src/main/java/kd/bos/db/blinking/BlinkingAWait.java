/*
 * Decides whether a replica holds the latest data for a set of tables: syncInfo reports sync and
 * freshness per table, and isLastAt folds that into one answer.
 */
package kd.bos.db.blinking;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.datasource.DBConfig;

/* 
 * 用于判断slave是否是最新
 * 
 */
public interface BlinkingAWait {

    /**
     * 返回各表的同步信息，默认全部为未同步、非最新
     *
     * @param conf
     * @param refTables
     * @return
     */
    default Set<BlinkingTableInfo> syncInfo(DBConfig conf, Set<String> refTables) {
        Set<BlinkingTableInfo> rv = new HashSet<>(4);
        // By default every table is reported unsynced and not latest, so isLastAt is false for any
        // non-empty set.
        for (String tablename : refTables) {
            BlinkingTableInfo bti = new BlinkingTableInfo();
            bti.setTableName(tablename);
            bti.setLast(false);
            bti.setSync(false);
            rv.add(bti);
        }
        return rv;
    }

    /**
     * 所有表都已同步且为最新时返回true
     *
     * @param conf
     * @param refTables
     * @return
     */
    default boolean isLastAt(DBConfig conf, Set<String> refTables) {
        Set<BlinkingTableInfo> ss = syncInfo(conf, refTables);
        // An empty set never enters the loop and yields true; any one table that is unsynced or
        // stale yields false.
        for (BlinkingTableInfo ti : ss) {
            if (ti.isSync() && ti.isLast()) {
                continue;
            }
            return false;
        }
        return true;
    }
}
