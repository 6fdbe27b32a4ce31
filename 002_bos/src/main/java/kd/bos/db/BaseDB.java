/*
 * Common base of the database access classes. Subclasses implement the abstract update, execute,
 * batch, query and prepare steps, and this class supplies connection lookup, closing with
 * rollback, error logging, SQL cost logs, batch splitting and catalog reads. getConnection parses
 * the SQL to pick the route key and whether a read-only connection will do, and it refuses once
 * access is switched off. Streaming DataSet queries keep their connection open and release it,
 * along with the temp tables, through a listener on the DataSet. Each catalog read opens and
 * closes its own connection through readMeta.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.meta.MetaFactory;
import kd.bos.db.stat.DBStat;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDExceptionKit;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * What the plain and the sharding implementation of {@link DB} share: connections for a route, closing, error
 * wrapping, SQL logging, and the queries and catalog reads that both run the same way.
 */
abstract class BaseDB {
    protected static final Log log = LogFactory.getLog("DB");

    /**
     * Largest slice that splitExecuteBatch hands to one executor call.
     */
    private static final int BATCH_SIZE = 1000;

    static SqlLogger sqlLogger;

    /**
     * Follows the configuration key db.sql.out once init has registered its observer; setSqlOut
     * can also change it directly.
     */
    boolean enableOutSQL;
    int queryTimeoutSeconds = 300;
    /**
     * Prefix of every log line written by this class.
     */
    String dbLogTag = "db ";
    /**
     * Volatile, so a switch-off by setAccessible is seen by other threads when they next call
     * getConnection.
     */
    private volatile boolean accessible = true;

    /**
     * Runs one part of a batch.
     */
    interface BatchExecutor {
        /**
         * Receives one slice of at most BATCH_SIZE rows; the counts it returns are copied in at
         * the slice's offset, so each count is taken to belong to the row at that position.
         */
        int[] execute(List<Object[]> paramsList) throws SQLException;
    }

    /**
     * Reads the catalog through a connection's metadata.
     */
    private interface MetaReader<T> {
        /**
         * readMeta passes in the metadata, catalog and schema of the connection it has just
         * opened.
         */
        T read(DatabaseMetaData md, String catalog, String schema) throws SQLException;
    }

    static void setSqlLogger(SqlLogger logger) {
        sqlLogger = logger;
    }

    /**
     * Registers an observer of db.sql.out, default false, that writes each new value into
     * enableOutSQL.
     */
    protected void init() {
        ConfigurationUtil.observeBoolean("db.sql.out", false, v -> enableOutSQL = v);
    }

    abstract int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts,
            List<AutoCloseable> tempTableReleaseList);

    abstract boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts,
            List<AutoCloseable> tempTableReleaseList);

    abstract int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList, TraceSpan ts,
            List<AutoCloseable> tempTableReleaseList);

    abstract <T> QueryResult<T> query(DBRoute dbRoute, DelegateConnection con, boolean close, String sql,
            ResultSetHandler<T> rsh, boolean convertResultSet, Object... params);

    abstract int update(DBRoute dbRoute, DelegateConnection conn, boolean closeConn, String sql,
            List<AutoCloseable> tempTableReleaseList, Object... params);

    abstract DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit);

    abstract PreparedStatement preparedStatement(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit);

    abstract <T> T callWithExtContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception;

    abstract List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts)
            throws SQLException;

    abstract QueryTimeout timeout(int seconds);

    /**
     * A connection of the route for the SQL: a read-only one may serve a query; a table with a route of its own is
     * served by that route.
     */
    DelegateConnection getConnection(DBRoute dbRoute, String sql, TraceSpan ts) {
        // Checked first, so no SQL is parsed and no connection is taken once access is off.
        if (!accessible) {
            throw new IllegalStateException("DB access is switched off.");
        }
        // The span covers only getting the connection and closes when the method returns.
        try (TraceSpan span = Tracer.create(DB.tracer_type, DB.tracer_dogetconnection)) {
            RWTableInfo info = RWTableInfo.parseRWTableInfo(sql);
            String mainTable = info.getMainTable();
            // With no main table found, the route's own key is used; otherwise the route key of
            // the main table, which can differ when that table is routed elsewhere.
            String routeKey = mainTable == null ? dbRoute.getRouteKey() : dbRoute.getTableRouteKey(mainTable);
            // The second argument is true unless the SQL writes, so only writing SQL insists on a
            // writable connection.
            return (DelegateConnection) TX.__getConnection(routeKey, !info.isWritedSQL(), mainTable,
                    info.getAllTables().toArray(new String[0]));
        }
    }

    /**
     * Adds the SQL to the thread's current DBStat, if one is started.
     */
    void statSQL(String sql) {
        DBStat stat = DBStat.get();
        if (stat != null) {
            stat.getSQLList().add(sql);
        }
    }

    void audit(String sql) {
        // Counted as one run with zero cost; Audit logs it only while audit.enable or
        // audit.enable.db_sql is true.
        Audit.auditDirect("db_sql", 1, 0L, 0L, sql);
    }

    void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // Close failures are logged, not thrown, so cleanup in finally blocks does not
                // replace an error already in flight.
                log.warn(dbLogTag + "close error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Outside a transaction a failed connection is rolled back before it goes back; inside one the transaction
     * decides.
     */
    void close(DelegateConnection con, boolean rollback) {
        try {
            // Rolls back only when asked, outside a transaction, and with auto-commit off; with
            // auto-commit on, nothing is left uncommitted to undo.
            if (rollback && !con.inTX() && !con.getAutoCommit()) {
                con.rollback();
            }
        } catch (SQLException e) {
            log.warn(dbLogTag + "rollback error: " + e.getMessage(), e);
        } finally {
            // The connection is closed even if the rollback fails.
            close(con);
        }
    }

    /**
     * Logs the failure with its SQL and gives the exception for the caller.
     */
    Throwable rethrow(DelegateConnection conn, Throwable e, String sql, Object... params) {
        // The wrapper logs the SQL with its parameters and connection. Its log cause and its
        // rethrow cause are separate, and only the rethrow cause goes back to the caller.
        ExceptionWrapper wrapper = ExceptionWrapper.newBuilder().setConn(conn).setCause(e).setSql(sql)
                .setParams(params).setLogWithParameter(true).setErrorLogWithConnection(true)
                .setThrowWithConnectionLifeCycle(false)
                .setShowExceptionMode(ExceptionWrapper.ShowExceptionMode.STRICT).build();
        log.error(dbLogTag + "execute error", wrapper.getLogCause());
        return wrapper.getRethrowCause();
    }

    void logSQLCost(DBRoute dbRoute, DelegateConnection con, String sql, Object[] params, long startMillis) {
        // The elapsed time runs up to the moment of logging; null params print as [].
        log.info("{}{}ms route={} sql={} params={}", dbLogTag, System.currentTimeMillis() - startMillis,
                DBRoute.getRouteKey(dbRoute), sql, params == null ? "[]" : Arrays.toString(params));
    }

    void logSQLCost(DBRoute dbRoute, DelegateConnection con, String sql, List<Object[]> paramsList,
            long startMillis) {
        // Only the number of rows in the batch is logged, not their parameters; a null list logs
        // 0.
        log.info("{}{}ms route={} sql={} rows={}", dbLogTag, System.currentTimeMillis() - startMillis,
                DBRoute.getRouteKey(dbRoute), sql, paramsList == null ? 0 : paramsList.size());
    }

    /**
     * Runs the rows in parts of at most 1000 and gives the counts of all parts in order.
     */
    int[] splitExecuteBatch(List<Object[]> paramsList, BatchExecutor executor) throws SQLException {
        // One slot per row, so the result lines up with paramsList.
        int[] counts = new int[paramsList.size()];
        // For 2500 rows, from takes the values 0, 1000 and 2000, giving the slices [0,1000),
        // [1000,2000) and [2000,2500). An empty list runs no slice and returns an empty array.
        for (int from = 0; from < paramsList.size(); from += BATCH_SIZE) {
            // subList is a view of paramsList, so the list must not be changed structurally while
            // the executor runs.
            int[] part = executor.execute(paramsList.subList(from, Math.min(from + BATCH_SIZE, paramsList.size())));
            System.arraycopy(part, 0, counts, from, part.length);
        }
        return counts;
    }

    void releaseTempTableList(List<AutoCloseable> tempTableReleaseList) {
        if (tempTableReleaseList != null) {
            // Each temp table is closed on its own; one that fails is logged and the rest are
            // still closed.
            for (AutoCloseable tempTable : tempTableReleaseList) {
                close(tempTable);
            }
        }
    }

    <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh, TraceSpan ts) {
        // Each call takes a fresh connection and passes close as true, unlike the DataSet queries,
        // which keep the connection open.
        return query(dbRoute, getConnection(dbRoute, sql, ts), true, sql, rh, true, params).getResult();
    }

    <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh, TraceSpan ts,
            List<AutoCloseable> tempTableReleaseList) {
        try {
            return query(dbRoute, sql, params, rh, ts);
        } finally {
            // Temp tables are released whether the query succeeds or throws.
            releaseTempTableList(tempTableReleaseList);
        }
    }

    DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, QueryMeta queryMeta,
            TraceSpan ts) {
        return queryDataSet(algoKey, dbRoute, sql, params, queryMeta, ts, null);
    }

    /**
     * The rows are read while the DataSet is iterated; closing it releases the query, its connection and the temp
     * tables.
     */
    DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, QueryMeta queryMeta,
            TraceSpan ts, List<AutoCloseable> tempTableReleaseList) {
        DelegateConnection con = getConnection(dbRoute, sql, ts);
        // close is false because the connection has to stay open while the DataSet reads rows; the
        // handler only wraps the result set.
        QueryResult<DataSet> ret = query(dbRoute, con, false, sql, rs -> {
            // The given meta is created or corrected from the result set's columns and the
            // connection's database type before any row is converted.
            QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs, con.getDBConfig().getDBType());
            return Algo.create(algoKey).createDataSet(qm.convertResultSet(rs), qm.getRowMeta());
        }, false, params);
        // The listener reads ret, so it can only be added after query has returned both the result
        // and its resource.
        ret.getResult().addListener(() -> release(ret.getResource(), tempTableReleaseList));
        return ret.getResult();
    }

    PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params,
            int peekingSize, QueryMeta queryMeta, TraceSpan ts) {
        DelegateConnection con = getConnection(dbRoute, sql, ts);
        QueryResult<PeekingDataSet> ret = query(dbRoute, con, false, sql, rs -> {
            QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs, con.getDBConfig().getDBType());
            return new PeekingDataSet(algoKey, qm.convertResultSet(rs), qm.getRowMeta(), peekingSize);
        }, false, params);
        // No temp tables are tracked for this query, so only the query resource is released.
        ret.getResult().addListener(() -> release(ret.getResource(), null));
        return ret.getResult();
    }

    private void release(QueryResource resource, List<AutoCloseable> tempTableReleaseList) {
        try {
            if (resource != null) {
                // Closes the query resource together with its connection; the finally block still
                // releases the temp tables if this close throws.
                resource.closeWithConnection();
            }
        } finally {
            releaseTempTableList(tempTableReleaseList);
        }
    }

    /**
     * Runs the query outside the current transaction.
     */
    <T> T queryAlone(Callable<T> query) {
        // The handle is closed on every exit, ending the scope without a transaction; checked
        // exceptions from the query come out wrapped as runtime exceptions.
        try (TXHandle h = TX.notSupported("queryAlone")) {
            return query.call();
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    DBType getDBType(DBRoute dbRoute) {
        // Uses a connection for the route itself, not for any table, only to read its configured
        // database type; the connection closes at once.
        try (DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(
                dbRoute.getRouteKey(), false)) {
            return con.getDBConfig().getDBType();
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
    }

    List<String> getPrimaryKeys(DBRoute dbRoute, String table, TraceSpan ts) {
        return readMeta(dbRoute, ts, (md, catalog, schema) -> {
            // Keyed by KEY_SEQ, so the TreeMap returns the key columns in key order whatever order
            // the driver lists them in. For example, seq 2 'B' followed by seq 1 'A' gives [A, B].
            Map<Short, String> keys = new TreeMap<>();
            // The table name is matched ignoring case; an unknown table gives an empty list.
            String name = findTable(md, catalog, schema, table);
            if (name != null) {
                try (ResultSet rs = md.getPrimaryKeys(catalog, schema, name)) {
                    while (rs.next()) {
                        keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                    }
                }
            }
            return new ArrayList<>(keys.values());
        });
    }

    List<IndexInfo> getIndexInfo(DBRoute dbRoute, String table, TraceSpan ts) {
        return readMeta(dbRoute, ts, (md, catalog, schema) -> {
            // Insertion order keeps the indexes in the order the driver first reports them, and
            // each index's columns are added in row order.
            Map<String, IndexInfo> indexes = new LinkedHashMap<>();
            String name = findTable(md, catalog, schema, table);
            if (name != null) {
                // unique=false asks for all indexes, not only unique ones; approximate=false asks
                // for exact values.
                try (ResultSet rs = md.getIndexInfo(catalog, schema, name, false, false)) {
                    while (rs.next()) {
                        String index = rs.getString("INDEX_NAME");
                        // Rows with a null INDEX_NAME, such as JDBC table statistics rows, are
                        // skipped.
                        if (index != null) {
                            // ASC_OR_DESC 'D' maps to DESC; 'A', or null when the sort order is
                            // not supported, maps to ASC.
                            indexes.computeIfAbsent(index, k -> new IndexInfo(k, new ArrayList<>()))
                                    .addIndexFieldInfo(new IndexInfo.IndexFieldInfo(rs.getString("COLUMN_NAME"),
                                            "D".equals(rs.getString("ASC_OR_DESC")) ? "DESC" : "ASC"));
                        }
                    }
                }
            }
            return new ArrayList<>(indexes.values());
        });
    }

    List<FieldInfo> getFieldInfo(DBRoute dbRoute, String table, TraceSpan ts) {
        List<FieldInfo> fields = new ArrayList<>();
        // The columns come from the MetaFactory meta of the route's database type, not from the
        // JDBC column listing.
        for (Column column : columns(dbRoute, table)) {
            fields.add(new FieldInfo(column));
        }
        return fields;
    }

    List<String> getColumnNames(DBRoute dbRoute, String table, TraceSpan ts) {
        List<String> names = new ArrayList<>();
        for (Column column : columns(dbRoute, table)) {
            names.add(column.getColumnName());
        }
        return names;
    }

    boolean columnIsNullable(DBRoute dbRoute, String table, String column, TraceSpan ts) {
        // Column names are matched ignoring case; an unknown column throws instead of giving
        // false.
        Column c = column(dbRoute, table, column);
        if (c == null) {
            throw new IllegalArgumentException("No column " + column + " in table " + table);
        }
        return c.isNullable();
    }

    boolean exitsTable(DBRoute dbRoute, String tableName, TraceSpan ts) {
        // True when any table in the catalog matches the name, ignoring case.
        return readMeta(dbRoute, ts, (md, catalog, schema) -> findTable(md, catalog, schema, tableName) != null);
    }

    boolean existColumn(DBRoute dbRoute, String table, String column, TraceSpan ts) {
        return column(dbRoute, table, column) != null;
    }

    List<String> getTables(DBRoute dbRoute, TraceSpan ts) {
        return readMeta(dbRoute, ts, (md, catalog, schema) -> {
            List<String> tables = new ArrayList<>();
            // Only type TABLE is asked for, so views are left out; the pattern '%' matches every
            // name.
            try (ResultSet rs = md.getTables(catalog, schema, "%", new String[] { "TABLE" })) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
            return tables;
        });
    }

    boolean exitsTableForManger(DBRoute dbRoute, String tableName, TraceSpan ts) {
        return exitsTable(dbRoute, tableName, ts);
    }

    /**
     * No table is split into shards here, so a table is its own original.
     */
    String getProtoTableNameIfShardingTable(String tableName) {
        return tableName;
    }

    String getOriginalsnapTableNameIfShardingTable(String tableName) {
        return tableName;
    }

    boolean existsIndex(DBRoute dbRoute, String table, String index, TraceSpan ts) {
        // The index name is compared ignoring case, and each call reads all of the table's index
        // info again.
        return getIndexInfo(dbRoute, table, ts).stream().anyMatch(i -> i.getIndexName().equalsIgnoreCase(index));
    }

    boolean isUseTheSameDatabase(String... dbRoutes) {
        List<DelegateConnection> cons = new ArrayList<>();
        try {
            // One connection per route key; the finally block closes all of them, including those
            // opened before a failure.
            for (String routeKey : dbRoutes) {
                cons.add((DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(routeKey, false));
            }
            for (DelegateConnection con : cons) {
                // Each connection's config is compared with the first one's, and any that cannot
                // share that database makes the result false. With no route keys the result is
                // true.
                if (!con.getDBConfig().canSharingDB(cons.get(0).getDBConfig())) {
                    return false;
                }
            }
            return true;
        } finally {
            cons.forEach(this::close);
        }
    }

    boolean isSqlOut() {
        return enableOutSQL;
    }

    void setSqlOut(boolean sqlOut) {
        this.enableOutSQL = sqlOut;
    }

    void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    /**
     * The columns of the table, whose name is resolved as the table lookups resolve it.
     */
    private List<Column> columns(DBRoute dbRoute, String table) {
        // The catalog's spelling of the name is used when found, otherwise the name as given.
        String name = readMeta(dbRoute, null, (md, catalog, schema) -> findTable(md, catalog, schema, table));
        return MetaFactory.getMeta(getDBType(dbRoute)).queryColumns(dbRoute, name == null ? table : name);
    }

    private Column column(DBRoute dbRoute, String table, String column) {
        for (Column c : columns(dbRoute, table)) {
            if (c.getColumnName().equalsIgnoreCase(column)) {
                return c;
            }
        }
        return null;
    }

    private <T> T readMeta(DBRoute dbRoute, TraceSpan ts, MetaReader<T> reader) {
        // The fixed SQL gives getConnection something to parse; the connection is closed as soon
        // as the reader returns.
        try (Connection con = getConnection(dbRoute, "SELECT 1", ts)) {
            // The reader must finish with the metadata before this line returns, because the
            // connection closes right after.
            return reader.read(con.getMetaData(), con.getCatalog(), con.getSchema());
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
    }

    /**
     * The table's name as the catalog holds it, whatever its case; null when there is none.
     */
    private static String findTable(DatabaseMetaData md, String catalog, String schema, String table)
            throws SQLException {
        // Lists every table of the catalog and schema and compares each name ignoring case; the
        // first match wins.
        try (ResultSet rs = md.getTables(catalog, schema, "%", new String[] { "TABLE" })) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                if (name.equalsIgnoreCase(table)) {
                    return name;
                }
            }
        }
        return null;
    }
}
