/*
 * Creates and fills primary-key temp tables on TiDB. create runs one dialect DDL statement, built
 * with default options, in a new transaction on the master route. When load-infile mode is on,
 * insert builds tab-separated rows in memory and streams them into LOAD DATA LOCAL INFILE. It
 * picks the statement type from either the older Kingdee TiDB driver or the MySQL Connector/J
 * driver, based on DataSourceURLs. On failure it clears the shared flag and uses the inherited
 * insert. validTable reports whether a one-row query succeeds.
 */
package kd.bos.db.pktemptable.table;

import com.mysql.cj.jdbc.JdbcStatement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.Collection;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.TiDBDialectDDLSqlProvider;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TiDBPKTempTableOperator extends CommonPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(TiDBPKTempTableOperator.class);
    private final TiDBDialectDDLSqlProvider provider = new TiDBDialectDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            TX.__setRouteForceMaster(route.getRouteKey());
            // One DDL statement built with a default CreateTableOption.
            final String sql = provider
                    .getCreateTempTableSql(table, new TiDBDialectDDLSqlProvider.CreateTableOption());
            try (TXHandle ignored = TX.requiresNew("temp_create")) {
                DB.execute(route, sql);
            }
        } catch (Exception e) {
            log.warn("Create PKTempTable:{} fail,msg: {}", table.getName(), e.getMessage());
            throw new PKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + e.getMessage(), e);
        }
    }

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        final String pkTable = table.getName();

        // When load-infile is off, the inherited insert handles the whole collection.
        if (!PKTempTableConfig.isMysqlUseLoadInfile()) {
            super.insert(route, table, noNullValueSet, version);
            return;
        }

        logInsertStack(noNullValueSet.size());

        TX.__setRouteForceMaster(route.getRouteKey());
        // The load runs outside the caller's transaction, on a connection taken with the master
        // route forced above.
        try (TXHandle ignored = TX.notSupported("temp_insert")) {
            try (final DelegateConnection con = (DelegateConnection) TX
                    .__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {

                final boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();

                // 'ids_N' is a label for the logs and the statement. The data comes from the
                // stream attached below. IGNORE skips rows that hit an existing unique key.
                String sql = "LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size()
                        + "' IGNORE INTO TABLE " + pkTable + "(FID,FVERSION)";

                // With a pk, FPKID sits between FID and FVERSION, in the same order the rows are
                // written below.
                if (tableWithPk) {
                    sql = "/*with_pk*/LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size()
                            + "' IGNORE INTO TABLE " + pkTable + "(FID,FPKID,FVERSION)";
                }

                sql = wrapDialectNoShardingSQL(sql);

                logInsertPKSelfExecuteSQL(sql, con, route);

                // Reserves about 19 characters per row as a size estimate.
                StringBuilder sb = new StringBuilder(noNullValueSet.size() * 19);
                // Each row is the escaped value, an optional generated id, and the version,
                // separated by tabs and ending in a newline. For example, "7\t2\n" for value 7 and
                // version 2.
                for (final Object value : noNullValueSet) {
                    sb.append(escapeText(value));
                    if (tableWithPk) {
                        sb.append('\t').append(ID.genLongId());
                    }
                    sb.append('\t').append(version);
                    sb.append('\n');
                }
                // Removes the last newline. An empty collection leaves length zero, so this throws
                // and control reaches the fallback in the catch.
                sb.setLength(sb.length() - 1);

                try (final Statement stmt = con.createStatement()) {

                    ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
                    // The stream hook sits on a different class in each driver, so the statement
                    // is unwrapped to whichever driver is configured.
                    if (DataSourceURLs.isTiDBUseDriver5()) {
                        final com.kingdee.tidb.mysql.jdbc.Statement js = stmt
                                .unwrap(com.kingdee.tidb.mysql.jdbc.Statement.class);
                        js.setLocalInfileInputStream(bis);
                    } else {
                        final com.mysql.cj.jdbc.JdbcStatement js = stmt.unwrap(JdbcStatement.class);
                        js.setLocalInfileInputStream(bis);
                    }

                    //noinspection ResultOfMethodCallIgnored
                    stmt.execute(sql);
                }
            }
        } catch (Exception ex) {
            log.warn("TiDB use load data infile {} fail,will use batch insert . fail msg={}", pkTable, ex.getMessage());
            // The flag is shared with the TDSQL operator and stays off for later calls of both.
            PKTempTableConfig.setMysqlUseLoadInfile(false);
            super.insert(route, table, noNullValueSet, version);
        }
    }

    @Override
    public boolean validTable(DBRoute route, String tableName) {
        try {
            // Any exception from the probe query, such as a missing table, yields false. The
            // mapped result is ignored.
            DB.query(route, wrapDialectNoShardingSQL("SELECT 1 FROM " + tableName + " LIMIT 1"), resultSet -> null);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
