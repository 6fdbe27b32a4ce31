/*
 * Executes SQL for the DB layer: queries with result handlers, updates, single and batched
 * statements, reusable prepared batches, auto-closing prepared statements and extract queries.
 * Most paths stat, log and audit the SQL, build forward-only, read-only statements with the
 * thread's timeout, bind parameters through fillStatement and record cost when SQL output is
 * enabled. Connections are released when the caller asks or after a failure; the update and batch
 * paths do so only outside a transaction. Otherwise a returned QueryResource, batch or statement
 * owns them. A thread-local chain of QueryTimeout objects overrides the configured default
 * timeout.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.audit.sql.ForbidHardSQL;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.extract.ExtractQueryImpl;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXImplicitObject;
import kd.bos.exception.KDExceptionKit;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.merge.WrapCloseResultSet;
import kd.bos.xdb.parameter.ParameterFillerFactory;

public final class DBImpl extends BaseDB {

    /**
     * Eagerly built singleton; its constructor runs init, so the config observer is registered
     * when the class is initialized.
     */
    private final static DBImpl self = new DBImpl();

    /**
     * Innermost QueryTimeout opened on this thread by timeout(). Each TimeoutImpl links to the one
     * it replaced, forming a stack; an empty slot means the global setting applies.
     */
    private static final ThreadLocal<QueryTimeout> thTimeout = new ThreadLocal<>();

    public final static DBImpl getInstance() {
        return self;
    }

    private DBImpl() {
        init();
    }

    @Override
    protected void init() {
        super.init();
        SpaceAsEmptyString.setupSpaceAsEmptyStringByConfig();
        // Re-reads db.query.timeout on change, defaulting to 300 seconds; the value is used by
        // getQueryTimeoutSeconds on threads without an override.
        ConfigurationUtil.observeInteger("db.query.timeout", 300, s -> queryTimeoutSeconds = s);
    }

    /**
     * Runs with close=false so the statement stays open behind the returned ResultSet. Closing
     * that ResultSet closes the query resource and the connection, so the caller must close it.
     */
    public ResultSet queryExtracted(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        DelegateConnection con = getConnection(dbRoute, sql, ts);
        QueryResult<ResultSet> ret = query(dbRoute, con, false, sql, rs -> rs, true, params);
        try {
            // The callback is the only place the deferred QueryResource is released, since query
            // ran with close=false.
            return new WrapCloseResultSet(ret.getResult(), () -> {
                if (ret.getResource() != null) {
                    ret.getResource().closeWithConnection();
                }
            }, false);
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
    }

    @Override
    int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts, final List<AutoCloseable> tempTableReleaseList) {
        return update(dbRoute, getConnection(dbRoute, sql, ts), true, sql, tempTableReleaseList, params);
    }

    @Override
    boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts, final List<AutoCloseable> tempTableReleaseList) {
        // A single params array becomes a one-element list, so executeBatch takes its single
        // prepared execute path; null becomes an empty list, which runs the SQL as a plain
        // Statement.
        List<Object[]> paramsList;
        if (params != null) {
            paramsList = new ArrayList<>(1);
            paramsList.add(params);
        } else {
            paramsList = Collections.emptyList();
        }

        final int[] uc = executeBatch(dbRoute, sql, paramsList, ts, tempTableReleaseList);

        // Returns true as soon as any count is positive. Example: counts {0} or {-1} (no update
        // count, as JDBC reports for a result set) give false; {3} gives true.
        for (int c : uc) {
            if (c > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList, TraceSpan ts, final List<AutoCloseable> tempTableReleaseList) {
        return executeBatch(dbRoute, getConnection(dbRoute, sql, ts), true, sql, paramsList, tempTableReleaseList);
    }

    @Override
    @SuppressWarnings("resource")
    <T> QueryResult<T> query(DBRoute dbRoute, final DelegateConnection con, final boolean close, final String sql, final ResultSetHandler<T> rsh,
                             boolean convertResultSet, final Object... params) {
        // Registers the SQL with the context's implicit transaction handling before any statement
        // runs. The returned object, when non-null, is released either in the finally block or by
        // the QueryResource callback.
        final TXImplicitObject.ImplicitObject implicitObject = con.getCtx().getImplicitObject().handleImplicitTransaction(sql, con);

        boolean rollback = false;
        QueryResource resource = null;
        try {
            Statement stmt = null;
            ResultSet rs = null;
            T result = null;
            long startMillis = System.currentTimeMillis();
            try {
                statSQL(sql);
                if (sqlLogger != null) {
                    sqlLogger.logSQL(sql, params);
                }
                if (Audit.isEnable()) {
                    audit(sql);
                }
                // No parameters means a plain Statement with the SQL passed to execute; otherwise
                // a PreparedStatement is filled first. Both branches use forward-only, read-only
                // cursors fetching 5000 rows at a time and the thread's current timeout.
                if (params == null || params.length == 0) {// 无参数
                    stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);// ResultSet.CONCUR_READ_ONLY
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(5000);
                    // ExResultSetHandler receives the statement and connection instead of one
                    // ResultSet, plus whether the first result is a ResultSet, so it can walk
                    // results or update counts itself. The convertResultSet step does not apply to
                    // it.
                    if (rsh instanceof ExResultSetHandler) {
                        boolean firstIsResultSet = stmt.execute(sql);
                        try (TraceSpan tts = Tracer.create(DB.tracer_type, "result_handle")) {
                            result = ((ExResultSetHandler<T>) rsh).handle(firstIsResultSet, stmt, con);
                        }
                    } else {
                        stmt.execute(sql);
                        rs = stmt.getResultSet();
                        try (TraceSpan tts = Tracer.create(DB.tracer_type, "result_handle")) {
                            // When requested, the driver ResultSet is replaced by one converted
                            // through query metadata built for this database type. The handler and
                            // any QueryResource then see the converted set.
                            if (convertResultSet) {
                                rs = QueryMeta.createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType()).convertResultSet(rs);
                            }
                            result = rsh.handle(rs);
                        }
                    }
                    // The hard-SQL audit runs only on the no-parameter path and only after the
                    // query succeeded.
                    if (Audit.isEnable()) {
                        ForbidHardSQL.audit(sql);
                    }
                } else {
                    stmt = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);// ResultSet.CONCUR_READ_ONLY
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(5000);
                    fillStatement((PreparedStatement) stmt, params, con);
                    if (rsh instanceof ExResultSetHandler) {
                        boolean firstIsResultSet = ((PreparedStatement) stmt).execute();
                        try (TraceSpan tts = Tracer.create(DB.tracer_type, "result_handle")) {
                            result = ((ExResultSetHandler<T>) rsh).handle(firstIsResultSet, stmt, con);
                        }
                    } else {
                        ((PreparedStatement) stmt).execute();
                        rs = stmt.getResultSet();
                        try (TraceSpan tts = Tracer.create(DB.tracer_type, "result_handle")) {
                            if (convertResultSet) {
                                rs = QueryMeta.createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType()).convertResultSet(rs);
                            }
                            result = rsh.handle(rs);
                        }
                    }
                }
            } catch (Throwable e) {
                // Set before closing and rethrowing, so the finally block takes the release
                // branch. rethrow builds the exception from the connection, SQL and params, and
                // the outer catch wraps it as a runtime exception.
                rollback = true;
                close(rs);
                close(stmt);
                throw rethrow(con, e, sql, params);
            } finally {
                if (enableOutSQL) {
                    logSQLCost(dbRoute, con, sql, params, startMillis);
                }
                // A failed query always releases what it holds, since no resource reaches the
                // caller; outside a transaction its connection is also rolled back. Inside a
                // transaction closing the connection leaves it to the transaction.
                if (close || rollback) {
                    if (implicitObject != null) {
                        implicitObject.release();
                    }
                    close(rs);
                    close(stmt);
                    close(con, rollback);
                } else {
                    // These copies exist because the lambda can only capture effectively final
                    // locals. The callback closes the result set and statement later and leaves
                    // the connection to the QueryResource.
                    final ResultSet frs = rs;
                    final Statement fstmt = stmt;
                    resource = new QueryResource(con, sql, () -> {
                        if (implicitObject != null) {
                            implicitObject.release();
                        }

                        close(frs);
                        close(fstmt);
                    });
                }
            }
            // resource is null when everything was closed here, so callers passing close=true get
            // only the handler's result.
            return new QueryResult<>(result, resource);
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    int update(DBRoute dbRoute, DelegateConnection conn, boolean closeConn, String sql, final List<AutoCloseable> tempTableReleaseList, final Object... params) {
        try {
            boolean rollback = false;
            Statement stmt = null;
            int rows = 0;
            long startMillis = System.currentTimeMillis();
            try {
                statSQL(sql);
                if (sqlLogger != null) {
                    sqlLogger.logSQL(sql, params);
                }
                if (Audit.isEnable()) {
                    audit(sql);
                }
                // Unlike the query path, the no-parameter update sets no fetch direction or size,
                // and the hard-SQL audit runs only here.
                if (params == null || params.length == 0) {// 无参数
                    stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    rows = stmt.executeUpdate(sql);
                    if (Audit.isEnable()) {
                        ForbidHardSQL.audit(sql);
                    }
                } else {
                    stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(5000);
                    fillStatement((PreparedStatement) stmt, params, conn);
                    rows = ((PreparedStatement) stmt).executeUpdate();
                }
            } catch (Throwable e) {
                rollback = true;
                throw rethrow(conn, e, sql, params);
            } finally {
                if (enableOutSQL) {
                    logSQLCost(dbRoute, conn, sql, params, startMillis);
                }
                // The statement is closed on every path. The connection and temp tables are
                // released only when the caller passed closeConn or the update failed outside a
                // transaction; otherwise the connection stays with the caller.
                close(stmt);
                if (closeConn || (rollback && !TX.inTX())) {
                    close(conn, rollback);
                    releaseTempTableList(tempTableReleaseList);
                }
            }
            return rows;
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
        return prepareBatch(dbRoute, getConnection(dbRoute, sql, ts), true, sql, ts, audit);
    }

    private DefaultPreparedBatch prepareBatch(DBRoute dbRoute, DelegateConnection conn, boolean closeConn,
        String sql, TraceSpan ts, Auditable audit) {
        try {
            // Tracks whether the returned batch has been closed, so close runs its release steps
            // once and the failure path below does not repeat them.
            AtomicBoolean closed = new AtomicBoolean(false);
            try {
                PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                stmt.setQueryTimeout(getQueryTimeoutSeconds());
                stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                stmt.setFetchSize(5000);
                // The batch owns the statement, connection, audit and trace span from here on.
                // Callers fill parameters, add batches, execute, optionally commit, and must call
                // close to release them.
                return new DefaultPreparedBatch(stmt) {
                    // Set by any failed fill, add or execute and cleared by a successful
                    // commitCurrent. close passes it on when closing the connection, and outside a
                    // transaction it alone makes close release the connection.
                    private boolean rollback = false;

                    @Override
                    public void addBatch() {
                        try {
                            stmt.addBatch();
                        } catch (Throwable e) {
                            rollback = true;
                            throw KDExceptionKit.wrapRuntimeException(e);
                        }
                    }

                    @Override
                    public int[] executeBatch() {
                        long startMillis = System.currentTimeMillis();
                        statSQL(sql);
                        if (sqlLogger != null) {
                            // An empty array is logged because the parameters were bound earlier
                            // through setParams and setParam.
                            sqlLogger.logSQL(sql, new Object[] {});
                        }
                        if (Audit.isEnable()) {
                            audit(sql);
                        }
                        try {
                            return stmt.executeBatch();
                        } catch (Throwable e) {
                            rollback = true;
                            throw KDExceptionKit.wrapRuntimeException(rethrow(conn, e, sql, (Object[]) null));
                        } finally {
                            if (enableOutSQL) {
                                logSQLCost(dbRoute, conn, sql, (List<Object[]>) null, startMillis);
                            }
                        }
                    }

                    @Override
                    public void commitCurrent() {
                        try {
                            conn.commit();
                            // After a commit the earlier failures are settled, so a later close no
                            // longer closes the connection with rollback.
                            rollback = false;
                        } catch (Throwable e) {
                            throw KDExceptionKit.wrapRuntimeException(e);
                        }
                    }

                    @Override
                    public void close() {
                        if (closed.compareAndSet(false, true)) {
                            try {
                                DBImpl.this.close(stmt);
                                if (closeConn || (rollback && !TX.inTX())) {
                                    DBImpl.this.close(conn, rollback);
                                }
                            } catch (Throwable e) {
                                throw KDExceptionKit.wrapRuntimeException(e);
                            } finally {
                                // The audit and trace span are closed even if releasing the
                                // statement or connection throws.
                                audit.close();
                                ts.close();
                            }
                        }
                    }

                    @Override
                    public void setParams(Object[] params) {
                        try {
                            fillStatement(stmt, params, conn);
                        } catch (Throwable e) {
                            rollback = true;
                            throw KDExceptionKit.wrapRuntimeException(e);
                        }
                    }

                    @Override
                    public void setParam(int index, Object param) {
                        try {
                            fillStatement(stmt, index, param, conn);
                        } catch (Throwable e) {
                            rollback = true;
                            throw KDExceptionKit.wrapRuntimeException(e);
                        }
                    }
                };
            } catch (Throwable e) {
                // Reached when preparing or configuring the statement fails, before any batch
                // reaches the caller. The connection is closed with rollback unless it was passed
                // in while a transaction is active, and the audit and span are closed here instead
                // of by the batch.
                if (!closed.get()) {
                    if (closeConn || !TX.inTX()) {
                        close(conn, true);
                    }
                    audit.close();
                    ts.close();
                }
                throw rethrow(conn, e, sql);
            }
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    PreparedStatement preparedStatement(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
        DelegateConnection opened = null;
        PreparedStatement prepared = null;
        try {
            DelegateConnection conn = opened = getConnection(dbRoute, sql, ts);
            PreparedStatement stmt = prepared = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stmt.setQueryTimeout(getQueryTimeoutSeconds());
            stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
            stmt.setFetchSize(5000);
            statSQL(sql);
            if (sqlLogger != null) {
                sqlLogger.logSQL(sql, new Object[] {});
            }
            if (Audit.isEnable()) {
                audit(sql);
            }
            // The returned statement closes its connection when it is closed; executeBatch is
            // overridden only to record batch cost when SQL output is enabled.
            return new AutoCloseConnPrepareStatement(stmt, conn) {
                @Override
                public int[] executeBatch() throws SQLException {
                    if (enableOutSQL) {
                        long startMillis = System.currentTimeMillis();
                        int[] ret = super.executeBatch();
                        logSQLCost(dbRoute, conn, sql, (List<Object[]>) null, startMillis);
                        return ret;
                    }
                    return super.executeBatch();
                }
            };
        } catch (Exception ex) {
            // No statement reached the caller, so the statement and its connection are released here.
            close(prepared);
            if (opened != null) {
                close(opened, true);
            }
            throw KDExceptionKit.wrapRuntimeException(ex);
        } finally {
            // The audit is closed when this method returns or fails, unlike prepareBatch, where
            // the batch closes it. The trace span is not closed here.
            closeIgnoredException(audit);
        }
    }

    /**
     * Swallows close errors so the finally block in preparedStatement cannot replace the returned
     * statement or the exception being thrown.
     */
    private void closeIgnoredException(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
            DiscardUtil.discard();
        }

    }

    private int[] executeBatch(DBRoute dbRoute, DelegateConnection conn, boolean closeConn, String sql, List<Object[]> paramsList, List<AutoCloseable> tempTableList) {
        try {
            // This check sits inside the outer try, so the IllegalArgumentException reaches
            // callers wrapped as a runtime exception.
            if (paramsList == null) {
                throw new IllegalArgumentException("ExecuteBatch's paramsList can not be null.");
            }
            boolean rollback = false;
            Statement stmt = null;
            int[] counts;
            long startMillis = System.currentTimeMillis();
            try {
                statSQL(sql);
                if (sqlLogger != null) {
                    // The whole list is logged as one parameter element rather than one entry per
                    // row.
                    sqlLogger.logSQL(sql, new Object[] { paramsList });
                }
                if (Audit.isEnable()) {
                    audit(sql);
                }
                final int N = paramsList.size();

                // The list size picks the path: 0 runs plain SQL, 1 runs a single prepared
                // execute, and more are sent in shards. Example: a list of 3 arrays goes to
                // splitExecuteBatch. The 0 and 1 cases yield a one-entry count array.
                if (N == 0) {// 无参数
                    stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(5000);
                    stmt.execute(sql);
                    if (Audit.isEnable()) {
                        ForbidHardSQL.audit(sql);
                    }
                    counts = new int[] { stmt.getUpdateCount() };
                } else {
                    stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(5000);

                    if (N == 1) {
                        Object[] params = paramsList.get(0);
                        fillStatement((PreparedStatement) stmt, params, conn);
                        ((PreparedStatement) stmt).execute();
                        counts = new int[] { stmt.getUpdateCount() };
                    } else {
                        final Statement finalStmt = stmt;
                        // splitExecuteBatch divides the list and calls this callback for each
                        // shard. The same statement is refilled and executed per shard, and the
                        // result of splitExecuteBatch becomes counts.
                        counts = splitExecuteBatch(paramsList, shardParamsList -> {
                            // The config flag chooses between the per-database filler and the
                            // generic ParameterSetter, as in the single-parameter fill below.
                            if (XDBConfig.paramUseOpenGaussFiller()) {
                                ParameterFillerFactory.get(conn.getDBType()).fillBatch(conn.getDBType(), false, (PreparedStatement) finalStmt, shardParamsList);
                            } else {
                                ParameterSetter.fillBatch(false, (PreparedStatement) finalStmt, shardParamsList);
                            }
                            return finalStmt.executeBatch();
                        });
                    }
                }
            } catch (Throwable e) {
                rollback = true;
                throw rethrow(conn, e, sql, paramsList.toArray());
            } finally {
                if (enableOutSQL) {
                    logSQLCost(dbRoute, conn, sql, paramsList, startMillis);
                }
                // Same release rule as update: temp tables are released only together with the
                // connection.
                close(stmt);
                if (closeConn || (rollback && !TX.inTX())) {
                    close(conn, rollback);
                    releaseTempTableList(tempTableList);
                }
            }
            return counts;
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    <T> T callWithExtContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception {
        // No extra context is set up here. Route and readOnly are unused, and the callable runs
        // directly on the calling thread.
        return callable.call();
    }

    /**
     * i is zero-based while JDBC parameter positions start at 1, so params[0] binds to position 1.
     * A null value is bound with setNull and Types.NULL instead of going through a filler.
     */
    private void fillStatement(PreparedStatement stmt, int i, Object param, DelegateConnection conn) throws SQLException {
        if (param != null) {
            try {
                if (XDBConfig.paramUseOpenGaussFiller()) {
                    ParameterFillerFactory.get(conn.getDBType()).set(stmt, param,i + 1);
                } else {
                    ParameterSetter.set(stmt, param,i + 1);
                }
            } catch (SQLException e) {
                // The message carries the position, value and Java type of the failing parameter
                // before SecureExceptionUtil wraps it.
                String msg = "ParameterSetter.set error: pos=" + (i + 1) + ",value=" + param + ", type="
                    + param.getClass().getName();
                throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e));
            }
        } else {
            stmt.setNull(i + 1, Types.NULL);
        }
    }

    private void fillStatement(PreparedStatement stmt, Object[] params, DelegateConnection conn) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            fillStatement(stmt, i, params[i], conn);
        }
    }

    @Override
    List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) throws SQLException {
        // The connection is opened only to learn its database type for translation and is closed
        // before returning. The ExtractQuery carries the translated SQL for later execution.
        try (DelegateConnection con = getConnection(dbRoute, sql, ts)) {
            List<ExtractQuery> ret = new ArrayList<>(1);
            String dialectSQL = BosDBConstant.DIALECT_PREFIX + KSqlTransferImpl.instance.trans(sql, con.getDBType());
            ret.add(new ExtractQueryImpl(dbRoute, dialectSQL, params));
            return ret;
        }
    }

    @Override
    QueryTimeout timeout(int seconds) {
        // Pushes a new timeout whose parent is the current one. Example: timeout(60) then
        // timeout(10) makes queries use 10. Closing the inner restores 60, and closing the outer
        // clears the override so the configured default applies again. Closes are expected in
        // reverse order of opening.
        TimeoutImpl to = new TimeoutImpl(seconds, thTimeout.get());
        thTimeout.set(to);
        return to;
    }

    private int getQueryTimeoutSeconds() {
        QueryTimeout to = thTimeout.get();
        return to == null ? queryTimeoutSeconds : to.getSeconds();
    }

    private static class TimeoutImpl implements QueryTimeout {

        private int seconds;

        private QueryTimeout parent;

        public TimeoutImpl(int seconds, QueryTimeout parent) {
            this.seconds = seconds;
            this.parent = parent;
        }

        @Override
        public void close() {
            // Restoring the parent, or removing the entry when there is none, undoes this push.
            if (parent != null) {
                thTimeout.set(parent);
            } else {
                thTimeout.remove();
            }
        }

        @Override
        public int getSeconds() {
            return this.seconds;
        }
    }
}
