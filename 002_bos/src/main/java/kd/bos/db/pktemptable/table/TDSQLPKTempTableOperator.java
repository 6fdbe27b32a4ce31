/*
 * Creates and fills primary-key temp tables on TDSQL. create runs one dialect DDL statement, built
 * with default options, in a new transaction on the master route. When load-infile mode is on,
 * insert writes the values as tab-separated rows into memory and feeds them to LOAD DATA LOCAL
 * INFILE through the driver's input-stream hook. On failure it turns the flag off and falls back
 * to the inherited insert. validTable probes the table with a one-row query.
 */
package kd.bos.db.pktemptable.table;

import com.tencentcloud.tdsql.mysql.cj.jdbc.JdbcStatement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.Collection;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.TDSQLDialectDDLSqlProvider;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TDSQLPKTempTableOperator extends CommonPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(TDSQLPKTempTableOperator.class);
    private final TDSQLDialectDDLSqlProvider provider = new TDSQLDialectDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            TX.__setRouteForceMaster(route.getRouteKey());
            // A single statement built with a default CreateTableOption, unlike the list-based DDL
            // of the other operators.
            final String sql = provider.getCreateTempTableSql(table, new TDSQLDialectDDLSqlProvider.CreateTableOption());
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

        // The table name is read first, but nothing else is set up when the flag is off.
        if (!PKTempTableConfig.isMysqlUseLoadInfile()) {
            super.insert(route, table, noNullValueSet, version);
            return;
        }

        logInsertStack(noNullValueSet.size());

        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle ignored = TX.notSupported("temp_insert")) {
            try (final DelegateConnection con = (DelegateConnection) TX
                    .__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {

                final boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();

                // The file name 'ids_N' is only a label, because the rows come from the stream set
                // below. IGNORE makes the server skip rows that clash on a unique key instead of
                // failing.
                String sql = "LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size()
                        + "' IGNORE INTO TABLE " + pkTable + "(FID,FVERSION)";

                // The column list must match the row layout built below: FID, then a freshly
                // generated FPKID, then FVERSION.
                if (tableWithPk) {
                    sql = "/*with_pk*/LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size()
                            + "' IGNORE INTO TABLE " + pkTable + "(FID,FPKID,FVERSION)";
                }

                sql = wrapDialectNoShardingSQL(sql);

                logInsertPKSelfExecuteSQL(sql, con, route);

                // The capacity is an estimate of 19 characters per row.
                StringBuilder sb = new StringBuilder(noNullValueSet.size() * 19);
                // Row layout example: value 42, version 3, no pk gives "42\t3\n". With a pk it
                // gives "42\t<generated id>\t3\n".
                for (final Object value : noNullValueSet) {
                    sb.append(escapeText(value));
                    if (tableWithPk) {
                        sb.append('\t').append(ID.genLongId());
                    }
                    sb.append('\t').append(version);
                    sb.append('\n');
                }
                // Drops the final newline. With an empty collection the length is zero, so
                // setLength(-1) throws and the catch path below runs.
                sb.setLength(sb.length() - 1);

                try (final Statement stmt = con.createStatement()) {

                    ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
                    final JdbcStatement js = stmt.unwrap(JdbcStatement.class);
                    // The driver reads the LOCAL INFILE data from this in-memory stream instead of
                    // from a file on disk.
                    js.setLocalInfileInputStream(bis);

                    //noinspection ResultOfMethodCallIgnored
                    stmt.execute(sql);
                }
            }
        } catch (Exception ex) {
            log.warn("TDSQL use load data infile {} fail,will use batch insert . fail msg={}", pkTable, ex.getMessage());
            // This is the same flag the TiDB operator reads, so a failure here also sends later
            // TiDB inserts down the inherited path.
            PKTempTableConfig.setMysqlUseLoadInfile(false);
            super.insert(route, table, noNullValueSet, version);
        }
    }

    @Override
    public boolean validTable(DBRoute route, String tableName) {
        try {
            // The row mapper returns null and the result is discarded. Only whether the query
            // throws decides the answer, and any exception gives false.
            DB.query(route, wrapDialectNoShardingSQL("SELECT 1 FROM " + tableName + " LIMIT 1"), resultSet -> null);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
