/*
 * Adapts a HikariDataSource to the XDataSource interface, passing credential and URL calls to the
 * pool and turning its MXBean counters into an XPoolStatus.
 */
package kd.bos.db.datasource.x;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

class XHikariDataSource extends XDataSource {

    private HikariDataSource ds;

    XHikariDataSource(HikariDataSource ds) {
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
    }

    @Override
    public void clearUsernameAndPassword() {
        setUsername(null);
        setPassword(null);
    }

    @Override
    public String getUrl() {
        return ds.getJdbcUrl();
    }

    @Override
    public void setUrl(String url) {
        ds.setJdbcUrl(url);
    }

    @Override
    public void close() throws Exception {
        // Closing depends on the allowClose flag inherited from XDataSource; when it is false the
        // pool stays open and the caller gets an IllegalAccessException.
        if (this.allowClose) {
            this.ds.close();
        } else {
            throw new IllegalAccessException("DataSource not allow close!");
        }
    }

    @Override
    public XPoolStatus getPoolStatus() {
        // Any Exception while reading the MXBean yields a status holding only an error message
        // instead of being thrown.
        try {
            XPoolStatus s = new XPoolStatus(ds.toString());
            HikariPoolMXBean hb = ds.getHikariPoolMXBean();
            s.setActive(hb.getActiveConnections());
            s.setIdle(hb.getIdleConnections());
            // maxTotal here is the number of connections currently open, not the configured
            // maximum.
            s.setMaxTotal(hb.getTotalConnections());
            // Counts with no MXBean source are set to -1, which toString omits and sum skips.
            s.setMaxIdle(-1);
            s.setWaitCount(hb.getThreadsAwaitingConnection());
            s.setCreatedCount(-1L);
            s.setDestroyedCount(-1L);
            s.setReturnedCount(-1L);
            s.setBorrowedCount(-1L);
            return s;
        } catch (Exception e) {
            return new XPoolStatus("getPoolStatus error: " + e.getMessage());
        }
    }
}
