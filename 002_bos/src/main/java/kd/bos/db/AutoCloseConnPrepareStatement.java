/*
 * Wraps a prepared statement together with the connection it was prepared on, so one close
 * releases both: the statement first, then the connection. Errors from either close are discarded.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.util.jdbcproxy.PreparedStatementProxy;

class AutoCloseConnPrepareStatement extends PreparedStatementProxy {

    private final DelegateConnection conn;
    private final PreparedStatement delegate;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    AutoCloseConnPrepareStatement(PreparedStatement delegate, DelegateConnection conn) {
        super(delegate);
        this.conn = conn;
        this.delegate = delegate;
    }

    @Override
    public void close() throws SQLException {
        // compareAndSet lets only the first close call release the statement and connection; later
        // or concurrent calls do nothing.
        if (closed.compareAndSet(false, true)) {
            closeIgnoredException(delegate);
            closeIgnoredException(conn);
        }
    }

    private void closeIgnoredException(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
            DiscardUtil.discard();
        }
    }

    /**
     * Returns the wrapping connection held here, not the one the delegate statement reports.
     */
    @Override
    public Connection getConnection() throws SQLException {
        //do not invoke get delegate connection
        return conn;
    }
}
