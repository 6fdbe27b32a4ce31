/*
 * Creates PostgreSQL temporary tables from provider-generated DDL and loads them with the COPY
 * protocol, keeping the common batch insert as a fallback. Insert turns the values into
 * comma-separated text, sends it in chunks through copyIn, and sums the row counts each chunk
 * reports. If any step throws, only the rows beyond that sum go to the inherited batch insert.
 * copyIn uses ConnectionAutoCommitResetter to switch on auto-commit for one COPY and restore the
 * previous setting afterwards.
 */
package kd.bos.db.pktemptable.table;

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
import kd.bos.db.pktemptable.table.ddl.PostgreSQLDDLSqlProvider;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PostgreSql 版本使用的 PKTempTable 操作
 */
public class PostgreSqlPKTempTableOperator extends CommonPKTempTableOperator {

    private final static Logger log = LoggerFactory.getLogger(PostgreSqlPKTempTableOperator.class);

    private final PostgreSQLDDLSqlProvider provider = new PostgreSQLDDLSqlProvider();

    /**
     * Reads the index, primary-key and two string-length settings on every call, so a config
     * change applies to the next table created. All returned DDL statements run in order inside
     * one new transaction.
     */
    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            TX.__setRouteForceMaster(route.getRouteKey());

            boolean withIndex = PKTempTableConfig.isTempWithIndex();
            boolean withPk = PKTempTableConfig.isTableCreateWithPk();
            int bigStringLength = PKTempTableConfig.getBigStringLength();
            int pkStringLength = PKTempTableConfig.getPkStringLength();

            List<String> sqlList = provider.getCreateTempTableSql(table, withIndex, withPk, bigStringLength, pkStringLength);
            try (TXHandle ignored = TX.requiresNew("temp_create");) {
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
        // When COPY is disabled in config, the inherited batch insert handles the whole
        // collection.
        if (!PKTempTableConfig.isPgUseCopyIn()){
            super.insert(route, table, noNullValueSet, version);
            return;
        }
        logInsertStack(noNullValueSet.size());
        final String pkTable = table.getName();
        TX.__setRouteForceMaster(route.getRouteKey());
        // Counts the rows the server reports as copied, not the rows appended. It is declared
        // outside the try so the catch block can read it.
        long copyCount = 0;
        try (TXHandle ignored = TX.requiresNew("temp_insert");) {
            try (DelegateConnection conn = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(),
                    false)) {

                boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
                String sql = wrapDialectNoShardingSQL("COPY " + pkTable + "(FID,FVERSION) FROM STDIN DELIMITER AS ','");
                if (tableWithPk) {
                    sql = wrapDialectNoShardingSQL("/*with_pk*/COPY " + pkTable + "(FID,FPKID,FVERSION) FROM STDIN DELIMITER AS ','");
                }

                logInsertPKSelfExecuteSQL(sql, conn, route);

                // 每 50 万行执行一次 copy
                int copyBatchSize = 50_0000;
                // Capacity assumes about 19 characters per row, capped at one chunk of 500,000
                // rows; for example, 1,000 values reserve 19,000 chars.
                StringBuilder sb = new StringBuilder(Math.min(noNullValueSet.size(), copyBatchSize) * 19);
                int idx = 0;
                boolean executeCopyIn = false;
                long begin = System.currentTimeMillis();
                for (Object value : noNullValueSet) {
                    // Each row is the value's string form followed by comma-separated fields. COPY
                    // splits fields on ',' and rows on newline, and reads '\' as an escape, so it is
                    // doubled.
                    sb.append(value.toString().replace("\\", "\\\\"));
                    if (tableWithPk) {
                        sb.append(',').append(ID.genLongId());
                    }
                    sb.append(',').append(version);
                    sb.append("\n");
                    executeCopyIn = true;
                    idx++;
                    // At every 500,000th row the trailing newline is dropped, the chunk is sent
                    // and a fresh builder starts. For example, 1,200,000 values send chunks at
                    // rows 500,000 and 1,000,000 and leave 200,000 rows for after the loop.
                    if (idx % copyBatchSize == 0) {
                        sb.setLength(sb.length() - 1);
                        copyCount += copyIn(sb, sql, conn);
                        executeCopyIn = false;
                        sb = new StringBuilder(Math.min(noNullValueSet.size(), copyBatchSize) * 19);
                    }
                }

                // The flag is true only when rows were appended since the last send. So an empty
                // collection, or an exact multiple of 500,000 rows, issues no empty COPY.
                if (executeCopyIn) {
                    sb.setLength(sb.length() - 1);
                    copyCount += copyIn(sb, sql, conn);
                }

                if (log.isInfoEnabled()) {
                    log.info("TempTable use copy insert succeed, cost ={}ms, copyCount = {}, toInsertCount = {}"
                            , System.currentTimeMillis() - begin, copyCount, noNullValueSet.size());
                }
            }
        } catch (Exception ex) {
            // On any failure the rows that no chunk has copied yet go through the batch path; the
            // copied chunks are already committed.
            log.warn("PostgreSQL use copy in {} fail,will use batch insert . fail msg={}", pkTable, ex.getMessage());
            // Skipping copyCount rows assumes the collection iterates in the same order here as in
            // the loop above.
            super.insert(route, table, noNullValueSet.stream().skip(copyCount).collect(Collectors.toList()), version);
        }
    }


    /**
     * Sends one chunk as UTF-8 bytes through the driver's CopyManager on the unwrapped PgJDBC
     * connection and returns the row count the server reports. Resources close in reverse order,
     * so the stream is closed before auto-commit is restored.
     */
    private long copyIn(final StringBuilder sb, final String sql, final DelegateConnection conn) throws Exception {
        try (ConnectionAutoCommitResetter ignored = ConnectionAutoCommitResetter.switchAutoCommit(conn, true);
             ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
        ) {
            BaseConnection baseConn = conn.unwrap(BaseConnection.class);
            CopyManager mgr = new CopyManager(baseConn);
            return mgr.copyIn(sql, bis);
        }
    }

    /**
     * Scopes an auto-commit switch for use in try-with-resources. The constructor records the
     * current setting before changing it, and close puts the recorded value back.
     */
    public static class ConnectionAutoCommitResetter implements AutoCloseable {
        private final DelegateConnection connection;
        private final boolean previousAutoCommit;

        private ConnectionAutoCommitResetter(DelegateConnection connection, boolean autoCommit) throws SQLException {
            this.connection = connection;
            this.previousAutoCommit = connection.getAutoCommit();
            connection.__setAutoCommit(autoCommit);
        }

        public static ConnectionAutoCommitResetter switchAutoCommit(DelegateConnection conn, boolean autoCommit) throws SQLException {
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
