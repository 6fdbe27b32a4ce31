/*
 * Wraps a DataSource so that, while the thread is inside a sampled span with tracing on, each
 * getConnection runs inside a child span of type jdbc; every other method goes straight to the
 * wrapped source.
 */
package kd.bos.trace.instrument.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * A DataSource that, while tracing is on, opens a trace span (type jdbc, name getConnection)
 * around every getConnection of the data source it wraps.
 */
public class DataSourceAOP implements DataSource {

    private static final String TRACE_TYPE = "jdbc";

    private final DataSource target;

    public DataSourceAOP(DataSource target) {
        this.target = target;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Without this check Tracer.create would open a root span, starting a new trace for a
        // thread that is not tracing.
        if (!Tracer.isTracing()) {
            return target.getConnection();
        }
        // Closing the span when the connection is returned or an SQLException is thrown times only
        // this call and makes the thread's previous span current again.
        try (TraceSpan ts = Tracer.create(TRACE_TYPE, "getConnection")) {
            return target.getConnection();
        }
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        if (!Tracer.isTracing()) {
            return target.getConnection(username, password);
        }
        try (TraceSpan ts = Tracer.create(TRACE_TYPE, "getConnection")) {
            // The username is recorded only where the jdbc type's username tag is switched on; the
            // password is never tagged.
            ts.addTag("username", username);
            return target.getConnection(username, password);
        }
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return target.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        target.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        target.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return target.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return target.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping to a type the target already is returns the target itself instead of asking
        // it to unwrap further.
        if (iface.isInstance(target)) {
            return iface.cast(target);
        }
        return target.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(target) || target.isWrapperFor(iface);
    }

    @Override
    public String toString() {
        return String.valueOf(target);
    }
}
