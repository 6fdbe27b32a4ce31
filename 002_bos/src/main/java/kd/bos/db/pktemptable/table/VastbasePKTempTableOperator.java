/*
 * Creates and fills primary-key temp tables on Vastbase. create runs the provider's DDL list from
 * PKTempTableConfig settings in a new transaction on the master route. insert always tries COPY
 * FROM STDIN first. It writes comma-separated rows into memory and sends them through the driver's
 * CopyManager in chunks of up to 500000 rows. Each chunk is committed on its own, because copyIn
 * turns autocommit on and ConnectionAutoCommitResetter restores the previous setting afterwards.
 * On failure, the rows that no chunk has copied go to the inherited insert.
 */
package kd.bos.db.pktemptable.table;

import cn.com.vastbase.copy.CopyManager;
import cn.com.vastbase.core.BaseConnection;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.VastbaseDDLSqlProvider;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VastbasePKTempTableOperator extends CommonPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(VastbasePKTempTableOperator.class);
    private final VastbaseDDLSqlProvider provider = new VastbaseDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            TX.__setRouteForceMaster(route.getRouteKey());

            final boolean withIndex = PKTempTableConfig.isTempWithIndex(),
                    withPk = PKTempTableConfig.isTableCreateWithPk();

            final int bigStringLength = PKTempTableConfig.getBigStringLength(),
                    pkStringLength = PKTempTableConfig.getPkStringLength();

            final List<String> sqlList = provider
                    .getCreateTempTableSql(table, withIndex, withPk, bigStringLength, pkStringLength);

            // The DDL statements run in list order inside a fresh transaction. The first failure
            // aborts the rest and is wrapped below.
            try (TXHandle ignored = TX.requiresNew("temp_create")) {
                for (String sql : sqlList) {
                    DB.execute(route, sql);
                }
            }
        } catch (Exception e) {
            log.warn("Create PKTempTable:{} fail,msg: {}", table.getName(), e.getMessage());
            throw new PKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + e.getMessage(), e);
        }
    }

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        logInsertStack(noNullValueSet.size());
        final String pkTable = table.getName();

        TX.__setRouteForceMaster(route.getRouteKey());
        long copyCount = 0;
        // Unlike the other operators' inserts, this one opens a new transaction instead of running
        // outside one.
        try (TXHandle ignored = TX.requiresNew("temp_insert")) {
            try (final DelegateConnection conn = (DelegateConnection) TX
                    .__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {

                final boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();

                // Uses the COPY text format with ',' as the separator. Each row is value,version,
                // or value,pkid,version when the table has a pk.
                String sql = "COPY " + pkTable + "(FID,FVERSION) FROM STDIN DELIMITER AS ','";
                if (tableWithPk) {
                    sql = "/*with_pk*/COPY " + pkTable + "(FID,FPKID,FVERSION) FROM STDIN DELIMITER AS ','";
                }

                // The final SQL, with its dialect wrapping, is used for logging and for every
                // chunk.
                sql = wrapDialectNoShardingSQL(sql);
                logInsertPKSelfExecuteSQL(sql, conn, route);

                // copy in chunks of at most copyBatchSize rows
                final int copyBatchSize = 500000;
                // Sized for one chunk at about 19 characters per row.
                StringBuilder sb = new StringBuilder(Math.min(noNullValueSet.size(), copyBatchSize) * 19);
                int idx = 0;
                boolean executeCopyIn = false;
                long begin = System.currentTimeMillis();
                for (final Object value : noNullValueSet) {
                    // In COPY text format a backslash starts an escape, so it is doubled to keep
                    // it literal. For example, a\b becomes a\\b.
                    sb.append(value.toString().replace("\\", "\\\\"));
                    if (tableWithPk) {
                        sb.append(',').append(ID.genLongId());
                    }
                    sb.append(',').append(version);
                    sb.append("\n");

                    // Marks that the builder holds rows not yet sent.
                    executeCopyIn = true;
                    idx++;
                    // For example, 1,200,000 values flush at row 500000 and row 1000000. The last
                    // 200000 rows are sent by the check after the loop.
                    if (idx % copyBatchSize == 0) {
                        // COPY takes the rows without the final newline.
                        sb.setLength(sb.length() - 1);
                        copyCount += copyIn(sb, sql, conn);
                        executeCopyIn = false;
                        // A fresh builder per chunk, so sent rows are never sent again.
                        sb = new StringBuilder(Math.min(noNullValueSet.size(), copyBatchSize) * 19);
                    }
                }

                // Skipped when the last flush left nothing pending. An empty collection copies
                // nothing and logs copyCount 0.
                if (executeCopyIn) {
                    sb.setLength(sb.length() - 1);
                    copyCount += copyIn(sb, sql, conn);
                }
                if (log.isInfoEnabled()) {
                    log.info("TempTable {} use copy insert succeed, cost ={}ms, copyCount = {}, toInsertCount = {}",
                            pkTable, System.currentTimeMillis() - begin, copyCount, noNullValueSet.size());
                }
            }
        } catch (Exception ex) {
            log.warn("Vastbase use copy in {} fail,will use batch insert . fail msg={}", pkTable, ex.getMessage());
            // No flag is turned off here, so every later call tries COPY again first. Only the rows
            // that no chunk has copied yet go through the batch path.
            super.insert(route, table, noNullValueSet.stream().skip(copyCount).collect(Collectors.toList()), version);
        }
    }

    /**
     * Sends one chunk and returns the row count CopyManager reports, which the caller adds to
     * copyCount. Autocommit is on only for this COPY, so the chunk commits by itself. The stream
     * is closed first and the resetter last, which restores the earlier setting.
     */
    private long copyIn(StringBuilder sb, String sql, DelegateConnection conn) throws Exception {
        try (ConnectionAutoCommitResetter ignored = ConnectionAutoCommitResetter.switchAutoCommit(conn, true);
             ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8))) {

            final BaseConnection baseConn = conn.unwrap(BaseConnection.class);
            final CopyManager mgr = new CopyManager(baseConn);

            return mgr.copyIn(sql, bis);
        }
    }

    /**
     * Sets a connection's autocommit for a try-with-resources block and puts the old value back on
     * close, including when the block throws.
     */
    public static class ConnectionAutoCommitResetter implements AutoCloseable {

        private final DelegateConnection connection;
        private final boolean previousAutoCommit;

        private ConnectionAutoCommitResetter(DelegateConnection connection, boolean autoCommit)
                throws SQLException {
            this.connection = connection;
            // The old value must be read before it is changed, or close would restore the new one.
            this.previousAutoCommit = connection.getAutoCommit();
            connection.__setAutoCommit(autoCommit);
        }

        public static ConnectionAutoCommitResetter switchAutoCommit(DelegateConnection conn, boolean autoCommit)
                throws SQLException {
            return new ConnectionAutoCommitResetter(conn, autoCommit);
        }

        @Override
        public void close() throws Exception {
            if (connection != null) {
                connection.__setAutoCommit(previousAutoCommit);
            }
        }
    }
}
