/*
 * Base of the pool adapters. It holds the wrapped DataSource and forwards each JDBC DataSource
 * call to it, leaving credentials, URL, close and status to each subclass. The subclasses' close
 * reads the allowClose flag. setDBConfig only changes what toString shows.
 */
package kd.bos.db.datasource.x;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import kd.bos.db.datasource.DBConfig;

/**
 * A pool (DBCP, Druid or Hikari) behind one interface: connections, credentials, URL, status and
 * close. close() refuses unless allowClose is set, which is done where the pool is released for
 * good.
 */
public abstract class XDataSource implements DataSource {

    private final DataSource dataSource;
    /**
     * This field is optional; while it is null, toString falls back to the URL.
     */
    private DBConfig dbConfig;
    /**
     * The field is volatile, so a setAllowClose on one thread is seen by a close running on
     * another.
     */
    protected volatile boolean allowClose;

    protected XDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** The wrapped pool. */
    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDBConfig(DBConfig dbConfig) {
        this.dbConfig = dbConfig;
    }

    public void setAllowClose(boolean allowClose) {
        this.allowClose = allowClose;
    }

    public abstract String getUsername();

    public abstract void setUsername(String username);

    public abstract String getPassword();

    public abstract void setPassword(String password);

    public abstract void clearUsernameAndPassword();

    public abstract String getUrl();

    public abstract void setUrl(String url);

    public abstract void close() throws Exception;

    public abstract XPoolStatus getPoolStatus();

    @Override
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return dataSource.getConnection(username, password);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return dataSource.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        dataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        dataSource.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return dataSource.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return dataSource.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // When the wrapped pool already has the requested type, it is returned itself; otherwise
        // the request goes on to the pool's own unwrap, which decides what to return or throw.
        if (iface.isInstance(dataSource)) {
            return iface.cast(dataSource);
        }
        return dataSource.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // This mirrors unwrap: it is true for the pool's own type or for anything the pool reports
        // it wraps.
        return iface.isInstance(dataSource) || dataSource.isWrapperFor(iface);
    }

    @Override
    public String toString() {
        // For example, the result is DruidDataSource(<sharing id>) once a DBConfig is set, and the
        // subclass name with the URL before that.
        return getClass().getSimpleName() + '(' + (dbConfig == null ? getUrl() : dbConfig.getSharingId()) + ')';
    }
}
