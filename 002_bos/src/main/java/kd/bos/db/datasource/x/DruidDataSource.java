/*
 * Wraps a Druid pool for XDataSource. Unlike the DBCP adapter, a new password is only set, with no
 * restart. Druid exposes its wait, create, destroy, connect and close counters, so getPoolStatus
 * fills every figure.
 */
package kd.bos.db.datasource.x;

/**
 * Adapts a Druid pool to XDataSource. Druid refuses a new user name or URL once the pool has
 * started; a new password is taken.
 */
class DruidDataSource extends XDataSource {

    private com.alibaba.druid.pool.DruidDataSource ds;

    DruidDataSource(com.alibaba.druid.pool.DruidDataSource ds) {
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
        // Goes through this class's own setters, which pass null straight to the pool.
        setUsername(null);
        setPassword(null);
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
            XPoolStatus s = new XPoolStatus(ds.getName());
            s.setActive(ds.getActiveCount());
            // Druid's pooling count, the connections held idle, fills the idle figure; the connect
            // and close counts below fill borrowed and returned.
            s.setIdle(ds.getPoolingCount());
            s.setMaxTotal(ds.getMaxActive());
            s.setMaxIdle(ds.getMaxIdle());
            s.setWaitCount(ds.getWaitThreadCount());
            s.setCreatedCount(ds.getCreateCount());
            s.setDestroyedCount(ds.getDestroyCount());
            s.setBorrowedCount(ds.getConnectCount());
            s.setReturnedCount(ds.getCloseCount());
            return s;
        } catch (Exception e) {
            // A failing getter yields a status named by the error message instead of an exception.
            return new XPoolStatus("getPoolStatus error: " + e.getMessage());
        }
    }
}
