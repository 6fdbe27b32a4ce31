/*
 * Wraps a pooled JDBC connection handed out by TXContext.getConnection and reports its work back
 * to that context. Prepared SQL passes through onStatementSQL, which records writes with the
 * context inside a transaction and turns KSQL into the route's dialect before the driver sees it;
 * statements come back wrapped in DelegateStatement with this object as owner. close() tells the
 * context, and release() closes registered query resources and parallel connections, then closes
 * the pooled connection only when this object owns it. As a ParallelConnectionHolder it gives the
 * sharding engine the main connection or extra connections from the same data source, and tracks
 * the extra ones until they are released.
 */
package kd.bos.db.tx;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import kd.bos.db.BosDBConstant;
import kd.bos.db.KSqlTransferImpl;
import kd.bos.db.QueryResource;
import kd.bos.db.datasource.DBConfig;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.datasource.DBType;

/**
 * The connection that the engine hands out for a route. Outside a transaction it owns its pooled connection and gives
 * it back to the pool when closed; inside one, the transaction keeps the pooled connection until it ends. SQL reaches
 * the driver translated for the route's database.
 */
public class DelegateConnection implements Connection, ParallelConnectionHolder {
    /**
     * Shared by every instance, so ids are unique in the process and the first connection gets 1.
     */
    private static final AtomicLong ID = new AtomicLong();

    private final long id = ID.incrementAndGet();
    private final TXContext ctx;
    private final String routeKey;
    private final DBConfig dbConfig;
    private final DBType dbType;
    private final DataSource dataSource;
    private final Connection connection;
    /**
     * True when TXContext took the connection straight from the data source for this object alone,
     * outside a transaction or on a read-only database; false when it is the transaction root's
     * shared connection, which must stay open after this object closes.
     */
    private final boolean owned;
    /**
     * Identity-based, so two distinct resources that are equal both stay registered; guarded by
     * this object's monitor through the synchronized add and remove methods and the snapshot in
     * release().
     */
    private final Set<QueryResource> releaseResources = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Extra connections handed to parallel executors; guarded by locking the list itself rather
     * than this object, so requireConnection and closeConnection don't contend with the resource
     * methods.
     */
    private final List<Connection> parallelConnections = new ArrayList<>();
    /**
     * Diagnostic trail read by getLifeCycleMessage; each event appends its name, the epoch millis
     * and the thread name.
     */
    private final StringBuilder lifeCycle = new StringBuilder();
    /**
     * callClosed records the caller's close(); released records that release() ran. Inside a
     * transaction the first turns true while the second waits for the transaction to end.
     */
    private boolean callClosed;
    private boolean released;

    DelegateConnection(TXContext ctx, String routeKey, DBConfig dbConfig, DataSource dataSource, Connection connection,
            boolean owned) {
        this.ctx = ctx;
        this.routeKey = routeKey;
        this.dbConfig = dbConfig;
        // The config's database type is matched to a DBType constant by its lower-cased name; a
        // name with no such constant makes valueOf throw IllegalArgumentException, and no
        // connection object is built.
        this.dbType = DBType.valueOf(dbConfig.getDBType().name().toLowerCase());
        this.dataSource = dataSource;
        this.connection = connection;
        this.owned = owned;
        lifeCycle("opened");
    }

    public long id() {
        return id;
    }

    public TXContext getCtx() {
        return ctx;
    }

    public boolean inTX() {
        return ctx.isInTX();
    }

    public String getRouteKey() {
        return routeKey;
    }

    public DBConfig getDBConfig() {
        return dbConfig;
    }

    @Override
    public DBType getDBType() {
        return dbType;
    }

    /**
     * The pooled connection this one works on.
     */
    public String getRef() {
        return String.valueOf(connection);
    }

    public String getLifeCycleMessage() {
        return lifeCycle.toString();
    }

    public synchronized void addReleaseResource(QueryResource resource) {
        releaseResources.add(resource);
    }

    public synchronized boolean removeReleaseResource(QueryResource resource) {
        return releaseResources.remove(resource);
    }

    public boolean hasCallClosed() {
        return callClosed;
    }

    /**
     * Sets auto-commit on the pooled connection itself, also inside a transaction.
     */
    public void __setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    /**
     * Outside a transaction the pooled connection goes back to the pool; inside one only the caller's use ends, and the
     * transaction releases the pooled connection when it ends.
     */
    @Override
    public void close() throws SQLException {
        // A second close() returns here, so the context hears of the close, and the statistics
        // drop the connection, once per delegate.
        if (callClosed) {
            return;
        }
        callClosed = true;
        lifeCycle("closed");
        // The context returns the connection to its statistics and, outside a transaction, forgets
        // this delegate; inside one it keeps it so the transaction end can release it.
        ctx.onConnectionClosed(this);
        // Only an owned connection is released now; the transaction root's shared connection must
        // stay open for later work and for the final commit or rollback.
        if (owned) {
            release();
        }
    }

    /**
     * Closes the query resources still registered, then gives an owned pooled connection back to its pool.
     */
    void release() throws SQLException {
        // Set before any closing, so a release that fails part way is not run again.
        if (released) {
            return;
        }
        released = true;
        List<QueryResource> resources;
        // A snapshot taken under the lock lets resources be closed without holding it and lets the
        // set change while they close.
        synchronized (this) {
            resources = new ArrayList<>(releaseResources);
        }
        try {
            for (QueryResource resource : resources) {
                resource.close();
            }
            // Copied because closeConnection removes each connection from the list being walked.
            for (Connection c : new ArrayList<>(parallelConnections)) {
                closeConnection(c, false);
            }
        } finally {
            // In finally so an owned pooled connection goes back to the pool even when closing a
            // resource or parallel connection throws; that exception still propagates after this
            // block.
            if (owned) {
                connection.close();
            }
            lifeCycle("released");
        }
    }

    /**
     * Records the tables that the SQL writes in the transaction and gives the SQL in the route's dialect: KSQL is
     * translated, SQL marked as dialect is passed on without its mark.
     */
    String onStatementSQL(String sql) {
        // Writes are recorded only in a transaction, under the config's read-write route key
        // rather than the requested route key, so the context can keep later reads of those tables
        // off read-only databases and see writes to several databases. The SQL is parsed as given,
        // before the dialect mark is removed or KSQL translated.
        if (ctx.isInTX()) {
            RWTableInfo info = RWTableInfo.parseRWTableInfo(sql);
            if (info.isWritedSQL()) {
                ctx.onWrite(dbConfig.getRouteKey(), info.getAllTables());
            }
        }
        // Example: DIALECT_PREFIX followed by native SQL reaches the driver as that native SQL
        // unchanged; any other text is treated as KSQL and translated for dbType.
        if (sql.startsWith(BosDBConstant.DIALECT_PREFIX)) {
            return sql.substring(BosDBConstant.DIALECT_PREFIX.length());
        }
        return KSqlTransferImpl.instance.trans(sql, dbType);
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Plain statements get no SQL at creation, so nothing is translated or recorded here; the
        // wrapper receives this object as owner.
        return new DelegateStatement(connection.createStatement(), this);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return new DelegateStatement(connection.createStatement(resultSetType, resultSetConcurrency), this);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return new DelegateStatement(
                connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // Every prepareStatement overload sends the SQL through onStatementSQL first, so the
        // driver prepares translated SQL and the write is recorded at prepare time, even if the
        // statement never runs.
        return new DelegateStatement(connection.prepareStatement(onStatementSQL(sql)), this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return new DelegateStatement(
                connection.prepareStatement(onStatementSQL(sql), resultSetType, resultSetConcurrency), this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return new DelegateStatement(connection.prepareStatement(onStatementSQL(sql), resultSetType,
                resultSetConcurrency, resultSetHoldability), this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return new DelegateStatement(connection.prepareStatement(onStatementSQL(sql), autoGeneratedKeys), this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return new DelegateStatement(connection.prepareStatement(onStatementSQL(sql), columnIndexes), this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return new DelegateStatement(connection.prepareStatement(onStatementSQL(sql), columnNames), this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Asking for Connection, ParallelConnectionHolder or this class yields this wrapper
        // itself; other interfaces go to the pooled connection's own unwrap.
        return iface.isInstance(this) ? (T) this : connection.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || connection.isWrapperFor(iface);
    }

    /**
     * The pooled connection for the sharding engine; one of its parallel executors gets another connection of the same
     * pool.
     */
    @Override
    public Connection requireConnection(boolean forManager, boolean forParallelExecutor, String querySQL)
            throws SQLException {
        // Non-parallel requests share the main connection, so inside a transaction they see its
        // uncommitted work.
        if (!forParallelExecutor) {
            return connection;
        }
        // Each parallel executor gets its own connection from the same data source; it is not in
        // the context's transaction map, and it is tracked here so release() closes it if the
        // engine has not.
        Connection c = dataSource.getConnection();
        synchronized (parallelConnections) {
            parallelConnections.add(c);
        }
        return c;
    }

    @Override
    public void releaseForSharing(Connection con) {
    }

    @Override
    public void closeConnection(Connection con, boolean rollback) throws SQLException {
        // The main connection is never closed here: its life is governed by close(), release()
        // and, in a transaction, the context's end.
        if (con == connection) {
            return;
        }
        synchronized (parallelConnections) {
            parallelConnections.remove(con);
        }
        try {
            // Rolls back only when asked and the connection is not in auto-commit mode, where
            // there is nothing to undo; the close in finally runs even if the rollback throws.
            if (rollback && !con.getAutoCommit()) {
                con.rollback();
            }
        } finally {
            con.close();
        }
    }

    @Override
    public int getHoldingConnections() {
        synchronized (parallelConnections) {
            // The main connection counts as one; with two parallel executors holding connections
            // this returns 3.
            return 1 + parallelConnections.size();
        }
    }

    @Override
    public boolean isMainConnection(Connection con) {
        return con == connection;
    }

    @Override
    public String toString() {
        // Shows both the requested route and the config's route key, which differ when TXContext
        // mapped the request, for example to an archive route.
        return "DelegateConnection#" + id + "[" + routeKey + "->" + dbConfig.getRouteKey() + ", owned=" + owned
                + ", closed=" + callClosed + "]";
    }

    private void lifeCycle(String event) {
        lifeCycle.append(event).append(" at ").append(System.currentTimeMillis()).append(" by ")
                .append(Thread.currentThread().getName()).append("; ");
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        // Callable statements go to the pooled connection untouched: no wrapper, no translation
        // and no write recording.
        return connection.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return connection.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Acts on the pooled connection itself; inside a transaction that is the root's shared
        // connection, which TXContext opened with auto-commit off and turns back on before
        // closing.
        connection.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return connection.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        // Acts on the shared pooled connection, as rollback() does, so inside a transaction it
        // commits all work the transaction did on that data source, not only this delegate's.
        connection.commit();
    }

    @Override
    public void rollback() throws SQLException {
        connection.rollback();
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports the pooled connection's state, not callClosed: inside a transaction a delegate
        // closed by its caller still answers false until the transaction releases the connection.
        return connection.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        connection.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        connection.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return connection.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        connection.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return connection.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return connection.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        connection.clearWarnings();
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return connection.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        connection.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        connection.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return connection.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Savepoints land on the pooled connection, the same one on which TXContext sets the
        // savepoints of NESTED contexts.
        return connection.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return connection.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        connection.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        connection.releaseSavepoint(savepoint);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public Clob createClob() throws SQLException {
        return connection.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return connection.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return connection.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return connection.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return connection.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        connection.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        connection.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return connection.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return connection.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return connection.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return connection.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        connection.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return connection.getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // Aborts the pooled connection itself, which inside a transaction is shared with every
        // delegate of the root.
        connection.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        connection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return connection.getNetworkTimeout();
    }
}
