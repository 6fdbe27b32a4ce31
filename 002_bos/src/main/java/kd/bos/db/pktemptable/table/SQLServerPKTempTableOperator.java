/*
 * Creates and fills primary-key temp tables on SQL Server. create builds the DDL statement list
 * from PKTempTableConfig settings and runs it in its own transaction on the master route. When
 * bulk mode is on, insert sends the values through SQLServerBulkInsert over the unwrapped SQL
 * Server driver connection. On any bulk failure it turns the shared bulk flag off and hands the
 * same values to the inherited insert.
 */
package kd.bos.db.pktemptable.table;

import com.microsoft.sqlserver.jdbc.SQLServerConnection;

import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.SQLServerDDLSqlProvider;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLServerPKTempTableOperator extends CommonPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(SQLServerPKTempTableOperator.class);
    private final SQLServerDDLSqlProvider provider = new SQLServerDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            // Pins the route to the master before any statement runs, so the DDL goes there.
            TX.__setRouteForceMaster(route.getRouteKey());

            final boolean withIndex = PKTempTableConfig.isTempWithIndex(),
                    withPk = PKTempTableConfig.isTableCreateWithPk();

            final int bigStringLength = PKTempTableConfig.getBigStringLength(),
                    pkStringLength = PKTempTableConfig.getPkStringLength();

            final List<String> sqlList = provider
                    .getCreateTempTableSql(table, withIndex, withPk, bigStringLength, pkStringLength);

            // The statements run in list order inside a new transaction. The first failure stops
            // the rest and is wrapped below.
            try (TXHandle ignored = TX.requiresNew("temp_create")) {
                for (String sql : sqlList) {
                    DB.execute(route, sql);
                }
            }
        } catch (Exception e) {
            log.warn("Create PKTempTable:{} fail,msg: {}", table.getName(), e.getMessage());
            // Every failure in this method is rethrown as PKTempTableException, including errors
            // from reading the configuration.
            throw new PKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + e.getMessage(), e);
        }
    }

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {

        // With bulk mode off, none of the bulk setup below happens.
        if (!PKTempTableConfig.isSqlServerUseBulk()) {
            super.insert(route, table, noNullValueSet, version);
            return;
        }

        final String pkTable = table.getName();

        logInsertStack(noNullValueSet.size());

        TX.__setRouteForceMaster(route.getRouteKey());


        // notSupported runs the bulk load outside any transaction the caller has open.
        try (TXHandle ignored = TX.notSupported("temp_insert")) {
            try (final DelegateConnection con = (DelegateConnection) TX
                    .__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {

                // Logs a label rather than real SQL. For example, table T with 3 values gives
                // "BULK INSERT T ids_3".
                logInsertPKSelfExecuteSQL("BULK INSERT " + pkTable + " ids_" + noNullValueSet.size(), con, route);

                new SQLServerBulkInsert(con.unwrap(SQLServerConnection.class), table, noNullValueSet, version)
                        .insert();
            }
        } catch (Exception e) {
            log.warn("SQLServer use bulk Insert data in {} fail,will use batch insert.msg={}", pkTable, e.getMessage());
            // The flag lives in the shared configuration, so after one failure every later call
            // takes the inherited path until something sets it back.
            PKTempTableConfig.setSqlServerUseBulk(false);
            super.insert(route, table, noNullValueSet, version);
        }
    }
}
