/*
 * Wraps a DBCP BasicDataSource for XDataSource. Credential and URL accessors forward to the pool,
 * close obeys the allowClose flag, and getPoolStatus copies the pool's figures into an
 * XPoolStatus.
 */
package kd.bos.db.datasource.x;

import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;

import kd.bos.exception.SecureExceptionUtil;

/**
 * Adapts a DBCP BasicDataSource to XDataSource. DBCP reads the credentials and the URL when the
 * pool starts, so a new password restarts the pool.
 */
class DBCPDataSource extends XDataSource {

    /**
     * This is the same object the parent keeps as its delegate, held here with its DBCP type so
     * DBCP calls need no cast.
     */
    private BasicDataSource ds;

    DBCPDataSource(BasicDataSource ds) {
        super(ds);
        this.ds = ds;
    }

    @Override
    public String getUsername() {
        return ds.getUsername();
    }

    @Override
    public void setUsername(String username) {
        ds.setUsername(username);
    }

    @Override
    public String getPassword() {
        return ds.getPassword();
    }

    @Override
    public void setPassword(String password) {
        ds.setPassword(password);
        try {
            // The password is already set on the pool before the restart, so a failed restart
            // leaves it changed; the SQLException comes out unchecked through SecureExceptionUtil.
            ds.restart();
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
    }

    @Override
    public void clearUsernameAndPassword() {
        // Both values go to the pool as null, and no restart follows.
        ds.setUsername(null);
        ds.setPassword(null);
    }

    @Override
    public String getUrl() {
        return ds.getUrl();
    }

    @Override
    public void setUrl(String url) {
        ds.setUrl(url);
    }

    @Override
    public void close() throws Exception {
        if (this.allowClose) {
            this.ds.close();
        } else {
            // Until setAllowClose(true) is called, close leaves the pool open and throws.
            throw new IllegalAccessException("DataSource not allow close!");
        }
    }

    @Override
    public XPoolStatus getPoolStatus() {
        try {
            // The status is named by the pool's JMX name, or by its URL when no JMX name is set.
            XPoolStatus s = new XPoolStatus(ds.getJmxName() == null ? ds.getUrl() : ds.getJmxName());
            s.setActive(ds.getNumActive());
            s.setIdle(ds.getNumIdle());
            s.setMaxTotal(ds.getMaxTotal());
            s.setMaxIdle(ds.getMaxIdle());
            // The pool's own counters are not public in DBCP; -1 marks them unknown.
            s.setWaitCount(-1);
            s.setCreatedCount(-1L);
            s.setDestroyedCount(-1L);
            s.setBorrowedCount(-1L);
            s.setReturnedCount(-1L);
            return s;
        } catch (Exception e) {
            // Any failure while reading the pool yields a status named by the error message, so
            // callers get a value rather than an exception.
            return new XPoolStatus("getPoolStatus error: " + e.getMessage());
        }
    }
}
