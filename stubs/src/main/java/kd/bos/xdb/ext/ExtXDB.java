/*
 * Stand-in for the sharding engine: running SQL through an extension context.
 */
package kd.bos.xdb.ext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.sql.SQLInfo;

/**
 * Runs each SQL once, unsplit, on the main connection of the context's holder. KSQL is translated for the holder's
 * database by the KSQL transfer of XDBConfig (when it is set and KSQL is on); the dialect mark is taken off. The
 * statements stay open until ExtContext#closeStatements, so a returned result set stays readable until then.
 */
public final class ExtXDB {
    private static final ThreadLocal<QueryTimeout> threadTimeout = new ThreadLocal<>();

    private ExtXDB() {
    }

    public static ResultSet query(ExtContext ctx, String sql) throws SQLException {
        return query(ctx, sql, null);
    }

    /**
     * @return the first result, or null when the SQL gives none
     */
    public static ResultSet query(ExtContext ctx, String sql, Object[] params) throws SQLException {
        try (ExtContextThreadCloser tc = ctx.setupThread(true)) {
            Connection con = ctx.getConnection(sql);
            String dsql = toDriverSQL(ctx, sql);
            Statement st;
            if (params == null || params.length == 0) {
                st = ctx.register(con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
                setupQuery(st);
                st.execute(dsql);
            } else {
                PreparedStatement ps = ctx.register(
                        con.prepareStatement(dsql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
                setupQuery(ps);
                fill(ps, params);
                ps.execute();
                st = ps;
            }
            return st.getResultSet();
        }
    }

    public static int update(ExtContext ctx, String sql) throws SQLException {
        return update(ctx, sql, null);
    }

    public static int update(ExtContext ctx, String sql, Object[] params) throws SQLException {
        try (ExtContextThreadCloser tc = ctx.setupThread(false)) {
            Connection con = ctx.getConnection(sql);
            String dsql = toDriverSQL(ctx, sql);
            if (params == null || params.length == 0) {
                Statement st = ctx.register(con.createStatement());
                st.setQueryTimeout(timeoutSeconds());
                return st.executeUpdate(dsql);
            }
            PreparedStatement ps = ctx.register(con.prepareStatement(dsql));
            ps.setQueryTimeout(timeoutSeconds());
            fill(ps, params);
            return ps.executeUpdate();
        }
    }

    /**
     * Runs the SQL once without parameters.
     *
     * @return its update count (-1 when it gave a result set)
     */
    public static int[] executeBatch(ExtContext ctx, String sql) throws SQLException {
        try (ExtContextThreadCloser tc = ctx.setupThread(false)) {
            Statement st = ctx.register(ctx.getConnection(sql).createStatement());
            st.setQueryTimeout(timeoutSeconds());
            st.execute(toDriverSQL(ctx, sql));
            return new int[] { st.getUpdateCount() };
        }
    }

    /**
     * One row is executed on its own (so it may be any statement), more rows as a JDBC batch.
     */
    public static int[] executeBatch(ExtContext ctx, String sql, List<Object[]> paramsList) throws SQLException {
        try (ExtContextThreadCloser tc = ctx.setupThread(false)) {
            PreparedStatement ps = ctx.register(ctx.getConnection(sql).prepareStatement(toDriverSQL(ctx, sql)));
            ps.setQueryTimeout(timeoutSeconds());
            if (paramsList.size() == 1) {
                fill(ps, paramsList.get(0));
                ps.execute();
                return new int[] { ps.getUpdateCount() };
            }
            ParameterSetter.fillBatch(false, ps, paramsList);
            return ps.executeBatch();
        }
    }

    /**
     * Runs the callable with the context set up on this thread.
     */
    public static <T> T call(ExtContext ctx, Callable<T> callable) throws Exception {
        try (ExtContextThreadCloser tc = ctx.setupThread(false)) {
            return callable.call();
        }
    }

    /**
     * The SQL as it would run: one SQLInfo, translated and marked as dialect when the engine translates KSQL.
     */
    public static List<SQLInfo> extractSQLs(ExtContext ctx, String sql, Object[] params) throws SQLException {
        String s = sql;
        if (!KSQL.isDialect(sql) && translates()) {
            s = KSQL.DIALECT_PREFIX + XDBConfig.get().getKSqlTransfer().trans(sql, ctx.getHolder().getDBType());
        }
        return Collections.singletonList(new SQLInfo(s, params));
    }

    /**
     * Sets the statement timeout of this thread's SQL run through the engine until the result is closed. Timeouts
     * nest: closing one brings back the one before it, closing the outermost the configured one.
     */
    public static QueryTimeout timeout(int seconds) {
        QueryTimeout parent = threadTimeout.get();
        QueryTimeout to = new QueryTimeout() {
            @Override
            public int getSeconds() {
                return seconds;
            }

            @Override
            public void close() {
                if (parent != null) {
                    threadTimeout.set(parent);
                } else {
                    threadTimeout.remove();
                }
            }
        };
        threadTimeout.set(to);
        return to;
    }

    private static int timeoutSeconds() {
        QueryTimeout to = threadTimeout.get();
        return to == null ? XDBConfig.get().getQueryTimeoutSeconds() : to.getSeconds();
    }

    private static void setupQuery(Statement st) throws SQLException {
        st.setQueryTimeout(timeoutSeconds());
        st.setFetchDirection(ResultSet.FETCH_FORWARD);
        int fetchSize = XDBConfig.get().getQueryFetchSize();
        if (fetchSize > 0) {
            st.setFetchSize(fetchSize);
        }
    }

    private static void fill(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ParameterSetter.set(ps, params[i], i + 1);
        }
    }

    private static boolean translates() {
        XDBConfig config = XDBConfig.get();
        return config.isUseKSQL() && config.getKSqlTransfer() != null;
    }

    private static String toDriverSQL(ExtContext ctx, String sql) {
        if (KSQL.isDialect(sql)) {
            return sql.substring(KSQL.DIALECT_PREFIX.length());
        }
        if (translates()) {
            return XDBConfig.get().getKSqlTransfer().trans(sql, ctx.getHolder().getDBType());
        }
        return sql;
    }
}
