/*
 * Bulk-loads primary-key values into an Oracle temporary table and drops such tables, overriding
 * the common operator for these two operations. Insert forces the route to its master and suspends
 * any current transaction. It then sends every value as one JDBC batch through a direct-path
 * INSERT hint whose parallel degree grows with the row count. Both drop forms run in a new
 * transaction bounded by the configured drop timeout. A failure in any of these methods is logged
 * and rethrown as PKTempTableException.
 */
package kd.bos.db.pktemptable.table;

import java.sql.PreparedStatement;
import java.util.Collection;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.xdb.QueryTimeout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * oracle实现 临时表操作
 * 使用
 * {@code INSERT INTO /*+ append parallel(n) &#42;/ *****) VALUES ***} direct 插入
 */
public class OraclePKTempTableOperator extends CommonPKTempTableOperator {
    private final static Logger log = LoggerFactory.getLogger(OraclePKTempTableOperator.class);

    /**
     * Each row gets the value as FID and the given version. When tables are configured with a
     * primary key, a freshly generated long id also fills FPKID. The whole collection goes into a
     * single batch executed once.
     */
    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        final String pkTable = table.getName();
        logInsertStack(noNullValueSet.size());
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle ignored = TX.notSupported("temp_insert");) {
            // Oracle 使用DA写入
            // 非事务环境, 取当前线程连接
            try (DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(),
                    false)) {
                boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
                String sizeComment = "/*ids_" + noNullValueSet.size() + "*/";
                // 临时表并行，插入条数多的插入的更快
                int parallel = noNullValueSet.size() >= 100000 ? 4 : 2;
                // The parallel degree switches exactly at 100,000 rows: 150,000 values give
                // parallel(4), while 50,000 values give parallel(2).
                String sql = wrapDialectNoShardingSQL(sizeComment + "INSERT INTO /*+ append parallel(" + parallel + ")*/ " + pkTable + "(FID,FVERSION) VALUES(?,?)");
                // With a primary key the statement adds FPKID, which moves FVERSION from parameter
                // 2 to parameter 3 in the loop below.
                if (tableWithPk) {
                    sql = wrapDialectNoShardingSQL(sizeComment + "INSERT INTO /*+ append parallel(" + parallel + ")*/ " + pkTable + "(FID,FPKID,FVERSION) VALUES(?,?,?)");
                }
                logInsertPKSelfExecuteSQL(sql, con, route);
                try (PreparedStatement ps = con.prepareStatement(sql);) {
                    for (Object v : noNullValueSet) {
                        ps.setObject(1, v);
                        if (tableWithPk) {
                            ps.setLong(2, ID.genLongId());
                        }
                        ps.setInt(tableWithPk ? 3 : 2, version);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
        } catch (Exception e) {
            log.warn("Insert data in {} fail.msg={}", pkTable, e.getMessage());
            throw new PKTempTableException("Insert data in temptable fail.", e);
        }
    }

    /**
     * Empties the table with TRUNCATE before running DROP ... PURGE, both on the same route inside
     * the new transaction. If the truncate throws, the drop is never attempted.
     */
    @Override
    public void drop(DBRoute route, InnerPKTempTable table) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle ignored = TX.requiresNew("drop__pk_temp_table");) {
            try (QueryTimeout ignored1 = DB.timeout(PKTempTableConfig.getDropTimeoutSecond());) {
                // 强制释放
                String truncateSQL = wrapDialectNoShardingSQL("TRUNCATE TABLE " + table.getName());
                String dropSQL = wrapDialectNoShardingSQL("DROP TABLE " + table.getName() + " PURGE");
                DB.execute(route, truncateSQL);
                DB.execute(route, dropSQL);
            }
        } catch (Exception ex) {
            log.warn("Drop PKTempTable fail,msg: {}", ex.getMessage());
            throw new PKTempTableException("Drop TempTable fail." + ex.getMessage(), ex);
        }
    }

    /**
     * Drops by name alone, without the truncate step that the table overload runs first.
     */
    @Override
    public void drop(DBRoute route, String name) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle ignored = TX.requiresNew("drop__pk_temp_table");) {
            try (QueryTimeout ignored1 = DB.timeout(PKTempTableConfig.getDropTimeoutSecond());) {
                // 强制释放
                String dropSQL = wrapDialectNoShardingSQL("DROP TABLE " + name + " PURGE");
                DB.execute(route, dropSQL);
            }
        } catch (Exception ex) {
            log.warn("Drop PKTempTable fail,msg: {}", ex.getMessage());
            throw new PKTempTableException("Drop TempTable fail." + ex.getMessage(), ex);
        }
    }


}
