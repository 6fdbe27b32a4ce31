/*
 * Stand-in for the sharding engine: one caller's context for running SQL.
 */
package kd.bos.xdb.ext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ParallelExecuteContext;
import kd.bos.xdb.datasource.ConnectionProvider;

/**
 * Holds the route, the connection holder and the statements run through it. The first statement takes the main
 * connection from the holder; closeStatements closes the statements (and so their result sets) and gives the
 * connection back. The parallel execute context is kept, but the stand-in starts no worker threads.
 */
public class ExtContext {
    private final String routeKey;
    private final ParallelConnectionHolder holder;
    private final ParallelExecuteContext parallelExecuteContext;
    private final List<Statement> statements = new ArrayList<>(1);
    private Connection connection;

    public ExtContext(String routeKey, ParallelConnectionHolder holder, ParallelExecuteContext parallelExecuteContext) {
        this.routeKey = routeKey;
        this.holder = holder;
        this.parallelExecuteContext = parallelExecuteContext;
    }

    /**
     * Makes the holder this thread's (kd.bos.xdb.datasource.ConnectionProvider) until the closer is closed.
     *
     * @param query whether a query sets it up; the stand-in does the same either way
     */
    public ExtContextThreadCloser setupThread(boolean query) {
        ConnectionProvider cp = ConnectionProvider.get();
        ParallelConnectionHolder old = cp.setConnectionHolder(holder);
        return () -> cp.setConnectionHolder(old);
    }

    /**
     * Closes every statement run through this context, then gives the connection back to the holder. The first
     * failure is thrown after all are closed.
     */
    public void closeStatements() throws SQLException {
        SQLException failure = null;
        for (Statement st : statements) {
            try {
                st.close();
            } catch (SQLException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        statements.clear();
        if (connection != null) {
            holder.releaseForSharing(connection);
            connection = null;
        }
        if (failure != null) {
            throw failure;
        }
    }

    ParallelConnectionHolder getHolder() {
        return holder;
    }

    /**
     * The main connection, taken from the holder on first use.
     */
    Connection getConnection(String sql) throws SQLException {
        if (connection == null) {
            connection = holder.requireConnection(false, false, sql);
        }
        return connection;
    }

    <S extends Statement> S register(S statement) {
        statements.add(statement);
        return statement;
    }
}
