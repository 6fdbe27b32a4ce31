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
import kd.bos.db.pktemptable.table.ddl.MySQLDialectDDLSqlProvider;
import kd.bos.db.pktemptable.utils.DBFeaturesUtils;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

import org.mariadb.jdbc.MariaDbStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Temp-table operator for MySQL (and MariaDB, which is served as MySQL). Inserts stream rows
 * through LOAD DATA LOCAL INFILE from memory when the data source and the server allow it, with the
 * batch insert as fallback.
 */
public class MySQLPKTempTableOperator extends CommonPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(MySQLPKTempTableOperator.class);
    private final MySQLDialectDDLSqlProvider provider = new MySQLDialectDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            TX.__setRouteForceMaster(route.getRouteKey());
            final String sql = provider.getCreateTempTableSql(table, new MySQLDialectDDLSqlProvider.CreateTableOption());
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

        if (noNullValueSet.isEmpty() || !PKTempTableConfig.isMysqlUseLoadInfile()
                || !DBFeaturesUtils.supportedLoadDataInfile(route)) {
            super.insert(route, table, noNullValueSet, version);
            return;
        }

        logInsertStack(noNullValueSet.size());

        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle ignored = TX.notSupported("temp_insert")) {
            try (final DelegateConnection con = (DelegateConnection) TX
                    .__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {

                final boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();

                // 'ids_N' only labels the load with its row count; the rows come from the stream
                // set on the statement. The rows are sent as UTF-8 whatever the database charset.
                String sql = "LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size()
                        + "' IGNORE INTO TABLE " + pkTable + " CHARACTER SET utf8mb4 (FID,FVERSION)";
                if (tableWithPk) {
                    sql = "/*with_pk*/LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size()
                            + "' IGNORE INTO TABLE " + pkTable + " CHARACTER SET utf8mb4 (FID,FPKID,FVERSION)";
                }
                sql = wrapDialectNoShardingSQL(sql);

                logInsertPKSelfExecuteSQL(sql, con, route);

                // Fields are tab-separated and rows end with a newline, so a tab, newline or
                // backslash inside a value is written as its LOAD DATA escape.
                StringBuilder sb = new StringBuilder(noNullValueSet.size() * 19);
                for (final Object value : noNullValueSet) {
                    sb.append(escapeText(value));
                    if (tableWithPk) {
                        sb.append('\t').append(ID.genLongId());
                    }
                    sb.append('\t').append(version);
                    sb.append('\n');
                }
                sb.setLength(sb.length() - 1);

                try (final Statement stmt = con.createStatement()) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
                    // The statement type to unwrap follows the driver the data source uses.
                    if (DataSourceURLs.isUseMariaDbDriver()) {
                        stmt.unwrap(MariaDbStatement.class).setLocalInfileInputStream(bis);
                    } else {
                        stmt.unwrap(JdbcStatement.class).setLocalInfileInputStream(bis);
                    }
                    //noinspection ResultOfMethodCallIgnored
                    stmt.execute(sql);
                }
            }
        } catch (Exception ex) {
            log.warn("MySQL use load data infile {} fail,will use batch insert . fail msg={}", pkTable, ex.getMessage());
            PKTempTableConfig.setMysqlUseLoadInfile(false);
            super.insert(route, table, noNullValueSet, version);
        }
    }
}
