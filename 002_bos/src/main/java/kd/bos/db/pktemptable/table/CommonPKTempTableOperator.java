/*
 * Runs the temp-table statements on a route's master. create executes the provider's DDL list;
 * drop, truncate and delete each run in a new transaction; insert writes through a raw connection
 * outside the caller's transaction; exist and validTable probe for the table. Each write first
 * forces the route to its master, and each failing write is logged and rethrown as a
 * PKTempTableException. Settings are read from PKTempTableConfig at every call, so a changed
 * setting applies to the next statement.
 */
package kd.bos.db.pktemptable.table;

import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.exception.PKTempTableExceptions;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.KsqlDDLSqlProvider;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.xdb.QueryTimeout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用的临时表操作, 适用于没有专门实现的库类型, 也是各库实现的父类.
 * <p>DDL 使用 KSQL, 由连接层翻译成库方言; 插入使用 JDBC 批量.
 */
public class CommonPKTempTableOperator implements PKTempTableOperator {

    /**
     * The value in the text format of LOAD DATA and COPY: a backslash, tab, newline or carriage
     * return is written as its escape.
     */
    public static String escapeText(Object value) {
        // The backslash is replaced first; replacing it last would double the backslashes just
        // added for tab, newline and return. A null value throws NullPointerException.
        return value.toString().replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static final Logger log = LoggerFactory.getLogger(CommonPKTempTableOperator.class);

    /**
     * This is the source of the CREATE statements for create; the other operations build their SQL
     * in this class.
     */
    private final KsqlDDLSqlProvider provider;

    public CommonPKTempTableOperator() {
        this(new KsqlDDLSqlProvider());
    }

    /**
     * An operator whose tables are created by the given DDL.
     */
    protected CommonPKTempTableOperator(KsqlDDLSqlProvider provider) {
        this.provider = provider;
    }

    /**
     * Every DDL statement from the provider runs in one new transaction on the master.
     */
    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            // This is set before the new transaction starts, so the connection that transaction
            // takes is the master's.
            TX.__setRouteForceMaster(route.getRouteKey());

            boolean withIndex = PKTempTableConfig.isTempWithIndex();
            boolean withPk = PKTempTableConfig.isTableCreateWithPk();
            int bigStringLength = PKTempTableConfig.getBigStringLength();
            int pkStringLength = PKTempTableConfig.getPkStringLength();

            List<String> sqlList = provider.getCreateTempTableSql(table, withIndex, withPk, bigStringLength, pkStringLength);
            // If a statement fails, the exception leaves the loop, so the rest of the list is not
            // run.
            try (TXHandle ignored = TX.requiresNew("temp_create")) {
                for (String sql : sqlList) {
                    DB.execute(route, sql);
                }
            }
        } catch (Exception e) {
            log.warn("Create PKTempTable:{} fail,msg: {}", table.getName(), e.getMessage());
            throw PKTempTableExceptions.asPKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + e.getMessage(), e);
        }
    }

    @Override
    public void drop(DBRoute route, InnerPKTempTable table) {
        drop(route, table.getName());
    }

    /**
     * Throws on failure: the drop requests learn of a failed drop only by the exception.
     */
    @Override
    public void drop(DBRoute route, String name) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle ignored = TX.requiresNew("drop__pk_temp_table")) {
            try (QueryTimeout ignored1 = DB.timeout(PKTempTableConfig.getDropTimeoutSecond())) {
                // The timeout handle covers just this DROP and is released before the transaction
                // closes.
                DB.execute(route, wrapDialectNoShardingSQL("DROP TABLE " + name));
            }
        } catch (Exception ex) {
            log.warn("Drop PKTempTable fail,msg: {}", ex.getMessage());
            throw new PKTempTableException("Drop TempTable fail." + ex.getMessage(), ex);
        }
    }

    @Override
    public void truncate(DBRoute route, InnerPKTempTable table) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle ignored = TX.requiresNew("truncate_pk_temp_table")) {
            try (QueryTimeout ignored1 = DB.timeout(PKTempTableConfig.getTruncateTimeoutSecond())) {
                // This follows the same pattern as drop, with its own timeout setting; the
                // TRUNCATE runs in its own new transaction, apart from the caller's.
                DB.execute(route, wrapDialectNoShardingSQL("TRUNCATE TABLE " + table.getName()));
            }
        } catch (Exception ex) {
            log.warn("Truncate PKTempTable:{} fail,msg: {}", table.getName(), ex.getMessage());
            throw new PKTempTableException("Truncate TempTable fail." + ex.getMessage(), ex);
        }
    }

    /**
     * Runs outside any caller transaction, on the master of the route, in JDBC batches of
     * batch_insert_count rows, e.g. 12000 ids with 5000 run as 5000, 5000 and 2000.
     */
    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValues, int version) {
        final String pkTable = table.getName();
        logInsertStack(noNullValues.size());
        TX.__setRouteForceMaster(route.getRouteKey());
        // The raw connection taken inside this handle belongs to no caller transaction, and the
        // inner try returns it before the handle closes.
        try (TXHandle ignored = TX.notSupported("temp_insert")) {
            try (DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(),
                    false)) {
                boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
                String sizeComment = "/*ids_" + noNullValues.size() + "*/";
                String sql = wrapDialectNoShardingSQL(sizeComment + "INSERT INTO " + pkTable + "(FID,FVERSION) VALUES(?,?)");
                if (tableWithPk) {
                    // With the primary-key layout, each row also gets a generated FPKID, so it
                    // takes three parameters instead of two.
                    sql = wrapDialectNoShardingSQL(sizeComment + "INSERT INTO " + pkTable + "(FID,FPKID,FVERSION) VALUES(?,?,?)");
                }
                logInsertPKSelfExecuteSQL(sql, con, route);
                // The batch size must be positive; a zero setting would make the modulo below
                // throw ArithmeticException.
                int batchCount = PKTempTableConfig.getBatchInsertCount();
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    int count = 0;
                    for (Object v : noNullValues) {
                        ps.setObject(1, v);
                        if (tableWithPk) {
                            ps.setLong(2, ID.genLongId());
                        }
                        // The version index moves to 3 when FPKID takes index 2.
                        ps.setInt(tableWithPk ? 3 : 2, version);
                        ps.addBatch();
                        count++;
                        if (count % batchCount == 0) {
                            ps.executeBatch();
                        }
                    }
                    // This is skipped when the last full batch has already gone out, e.g. 10000
                    // ids with 5000, so no empty batch is run; an empty collection runs none.
                    if (count % batchCount != 0) {
                        ps.executeBatch();
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Insert data in {} fail.msg={}", pkTable, e.getMessage());
            throw new PKTempTableException("Insert data in temptable fail.", e);
        }
    }

    @Override
    public int delete(DBRoute route, InnerPKTempTable table, Set<Integer> versions) {
        // An empty set returns 0 without any SQL, since IN () would not parse.
        if (versions.isEmpty()) {
            return 0;
        }
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(table.getName())
                .append(" WHERE ").append(table.getVersionFieldName()).append(" IN (");
        // There is one placeholder per version, e.g. {3, 7} gives IN (?,?); versions.toArray()
        // supplies the values in the set's iteration order.
        for (int i = 0; i < versions.size(); i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        sb.append(')');
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle ignored = TX.requiresNew("delete_pk_temp_table")) {
            return DB.update(route, wrapDialectNoShardingSQL(sb.toString()), versions.toArray());
        } catch (Exception ex) {
            log.warn("Delete PKTempTable:{} data fail,msg: {}", table.getName(), ex.getMessage());
            throw new PKTempTableException("Delete TempTable data fail." + ex.getMessage(), ex);
        }
    }

    @Override
    public boolean exist(DBRoute route, String name) {
        // This defers to DB.exitsTable, whereas validTable runs a query against the table itself.
        return DB.exitsTable(route, name);
    }

    /**
     * Probes the table outside any caller transaction, so a missing table cannot abort the
     * caller's transaction (PostgreSQL). Any exception yields false.
     */
    @Override
    public boolean validTable(DBRoute route, String name) {
        try (TXHandle ignored = TX.notSupported("valid_pk_temp_table")) {
            // WHERE 1 = 0 returns no rows, so only whether the statement runs matters; the mapper
            // ignores the empty result.
            DB.query(route, wrapDialectNoShardingSQL("SELECT 1 FROM " + name + " WHERE 1 = 0"), resultSet -> null);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Logs the caller's stack when one insert carries at least db.temptable.log_stack_threshold
     * ids; a threshold of 0 or less logs nothing.
     */
    protected void logInsertStack(int size) {
        int threshold = PKTempTableConfig.getLogStackThreshold();
        // With a threshold of 10000, for example, an insert of 10000 ids is logged and one of 9999
        // is not.
        if (threshold > 0 && size >= threshold) {
            // The Throwable comes last, after the placeholders, so SLF4J logs it with its stack
            // trace, which shows who called insert.
            log.warn("PKTempTable insert {} ids, threshold is {}.", size, threshold,
                    new Throwable("PKTempTable insert stack"));
        }
    }

    protected String wrapDialectNoShardingSQL(String sql) {
        // This delegates to PKTempTableMetaUtils; a subclass can override it to change how each
        // statement in this class is wrapped.
        return PKTempTableMetaUtils.wrapDialectNoShardingSQL(sql);
    }

    /**
     * SQL run on the raw connection bypasses the DB facade and its SQL log, so it is logged here
     * while db.sql.out is on.
     */
    protected void logInsertPKSelfExecuteSQL(String sql, DelegateConnection con, DBRoute route) {
        if (DB.isSqlOut()) {
            log.info("db route={} con={} sql={}", route.getRouteKey(), con, sql);
        }
    }
}
