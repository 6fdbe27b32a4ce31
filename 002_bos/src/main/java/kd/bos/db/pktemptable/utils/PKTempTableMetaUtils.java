/*
 * Maintains the T_PKTEMP_META table, which holds one name and creation time per row, and runs its
 * SQL on a given route. initMetaTable prepares the table for a route: if it exists, it adds a
 * missing primary key and drops the name index; if not, it creates the table, the time index and
 * the key. insert and delete add or remove rows by name. queryTimeoutList reads the names whose
 * creation time is past the configured timeout, oldest first. All statements go through the
 * no-sharding hint wrappers.
 */
package kd.bos.db.pktemptable.utils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.constant.PKTempTableConstant;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.hint.NoShardingHint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PKTempTableMetaUtils {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableMetaUtils.class);
    private static final String CREATE_META_TABLE_LOCK_KEY = "/db/pktemptable/init_meta_table/";
    private static final String CREATE_META_TABLE_SQL = wrapNoShardingSQL("CREATE TABLE T_PKTEMP_META(ftable_name varchar(50) not null, fcreate_time datetime not null)");
    private static final String CREATE_META_TABLE_NAME_INDEX_SQL = wrapNoShardingSQL("CREATE UNIQUE INDEX IX_T_PKTEMP_META_FTABLE_NAME ON T_PKTEMP_META(ftable_name)");
    private static final String CREATE_META_TABLE_CREATE_TIME_INDEX_SQL = wrapNoShardingSQL("CREATE INDEX IX_T_PKTEMP_META_FCREATE_TIME ON T_PKTEMP_META(fcreate_time)");
    private static final String CREATE_META_TABLE_PK_SQL = wrapNoShardingSQL("EXEC P_ALTERPK 'PK_PKTEMP_META', 'T_PKTEMP_META', 'ftable_name', '1'");
    private static final String TABLE_NAME_IDX_KEY = "IX_T_PKTEMP_META_FTABLE_NAME";

    private PKTempTableMetaUtils() {
    }

    public static void initMetaTable(DBRoute route, RequestContextInfo rc) {
        // Set before either transaction opens, so the forced-master setting for this route key is
        // in place for both the checks and the DDL.
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle ignored = TX.requiresNew("check_pk_temp_table_meta")) {
            if (DB.exitsTable(route, PKTempTableConstant.META_TABLE_NAME)) {
                List<String> primaryKeys = DB.getPrimaryKeys(route, PKTempTableConstant.META_TABLE_NAME);
                // An existing table with no primary key gets one added; createMetaTable only logs
                // a failure, so the index check below still runs.
                if (primaryKeys.isEmpty()) {
                    createMetaTable(route, CREATE_META_TABLE_PK_SQL);
                }
                 /* 删除不必要的表名字段索引 */
                if (!PKTempTableMetaUtils.idxExist(route, TABLE_NAME_IDX_KEY)) {
                    return;
                }
                // Reached only when the name index is found, and the drop's errors are logged and
                // swallowed. Either way the method returns without reaching the creation block.
                PKTempTableMetaUtils.delTableNameIdx(route);
                return;
            }
        }

        // Reached only when the table does not exist. The table is created first because the index
        // and key statements need it, and each statement swallows its own error, so one failure
        // does not stop the next.
        try (TXHandle createTx = TX.requiresNew("crate_pk_temp_table_meta")) {
            PKTempTableMetaUtils.executeIgnoredException(route, CREATE_META_TABLE_SQL);
            PKTempTableMetaUtils.executeIgnoredException(route, CREATE_META_TABLE_CREATE_TIME_INDEX_SQL);
            PKTempTableMetaUtils.executeIgnoredException(route, CREATE_META_TABLE_PK_SQL);
        } catch (Exception ex) {
            // Only errors raised outside the three statements reach this handler, such as from
            // opening or closing the transaction.
            log.warn("Create MetaTable:{} fail,msg: {},rc:{}", PKTempTableConstant.META_TABLE_NAME, ex.getMessage(), rc);
        }
    }

    private static boolean idxExist(DBRoute route, String idxName) {
        String sql = "SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s'";
        sql = String.format(sql, idxName);
        // True when the catalog query returns at least one row, since ResultSet::next reports
        // whether a first row exists.
        return DB.query(route, sql, ResultSet::next);

    }

    private static void delTableNameIdx(DBRoute route) {
        String sql = "EXEC p_DropIdx 'IX_T_PKTEMP_META_FTABLE_NAME', 'T_PKTEMP_META'";
        executeIgnoredException(route, sql);
    }

    private static void executeIgnoredException(DBRoute route, String sql) {
        try {
            DB.execute(route, sql);
        } catch (Exception ex) {
            log.warn("PKTempTableMetaSqlExecute fail,msg={}", ex.getMessage());
        }
    }

    private static void createMetaTable(DBRoute route, String sql) {
        try {
            DB.execute(route, sql);
        } catch (Exception ex) {
            log.warn("PKTempTableMetaCreateError,msg={}", ex.getMessage());
        }
    }

    public static void insert(DBRoute route, String name, LocalDateTime createTime) {
        try (TXHandle ignored = TX.notSupported()) {
            // The LocalDateTime is read in the JVM default time zone, the same conversion
            // queryTimeoutList uses for its cutoff.
            DB.execute(route,
                    wrapDialectNoShardingSQL("INSERT INTO T_PKTEMP_META (ftable_name,fcreate_time) VALUES (?,?)"),
                    new Object[]{name, Timestamp.from(createTime.atZone(ZoneId.systemDefault()).toInstant())});
        }
    }

    public static void delete(DBRoute route, String name) {
        try (TXHandle ignored = TX.notSupported()) {
            DB.execute(route, wrapDialectNoShardingSQL("DELETE FROM T_PKTEMP_META WHERE ftable_name=?"), new Object[]{name});
        }
    }

    /**
     * Deletes in slices of up to 1000 names, with one IN statement per slice. For 2500 names the
     * slices are 0-1000, 1000-2000 and 2000-2500, which gives three statements with 1000, 1000 and
     * 500 placeholders. An empty list runs no SQL.
     */
    public static void delete(DBRoute route, List<String> names) {
        int batchSize = 1000;
        int size = names.size();
        for (int index = 0; index < size; ) {
            int next = Math.min(size, index + batchSize);
            List<String> batch = names.subList(index, next);
            try (TXHandle ignored = TX.notSupported()) {
                StringBuilder sb = new StringBuilder("DELETE FROM T_PKTEMP_META WHERE ftable_name in (");
                for (int i = 0; i < batch.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append("?");
                }
                sb.append(")");
                DB.execute(route, wrapDialectNoShardingSQL(sb.toString()), batch.toArray());
            }
            index = next;
        }
    }

    public static List<String> queryTimeoutList(DBRoute route, int top) {
        int timeoutMinute = PKTempTableConfig.getTableClearTimeoutMinute();
        // Math.abs makes the sign of the setting irrelevant: 30 and -30 both give a cutoff 30
        // minutes before now.
        LocalDateTime timeout = LocalDateTime.now().plusMinutes(Math.abs(timeoutMinute) * -1);
        // At most top names come back, oldest creation time first.
        String sql = wrapNoShardingSQL("SELECT TOP " + top + " ftable_name FROM T_PKTEMP_META WHERE fcreate_time <= ? order by fcreate_time");
        try (TXHandle ignored = TX.requiresNew()) {
            return DB.query(route, sql, new Object[]{Timestamp.from(timeout.atZone(ZoneId.systemDefault()).toInstant())},
                    rs -> {
                        List<String> result = new ArrayList<>(500);
                        while (rs.next()) {
                            result.add(rs.getString("ftable_name"));
                        }
                        return result;
                    });
        }
    }

    public static String wrapNoShardingSQL(String sql) {
        return NoShardingHint.genNoShardingSQL(sql);
    }

    public static String wrapDialectNoShardingSQL(String sql) {
        return "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
    }


}
