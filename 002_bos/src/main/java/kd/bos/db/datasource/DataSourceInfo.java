/*
 * Wraps one pooled XDataSource and its DBConfig, and counts how many holders share it. The count
 * starts at 1. Each reuse raises it through increaseSharingCount, and each close lowers it. The
 * creator's subclasses shut the pool once noSharing reports zero or less. The static
 * setupDataSource overloads do not build pools: they split a comma-separated route-key list into
 * one DBConfig per key and hand the whole list to DBConfig.__replaceDataCenter.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import kd.bos.db.DBType;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.ksql.CONSTANT;
import kd.bos.trace.instrument.jdbc.DataSourceAOP;
import kd.bos.xdb.util.DateUtil;

public class DataSourceInfo implements AutoCloseable
{
    private DataSource dataSource;
    private XDataSource xdataSource;
    private String routeKey;
    private DBConfig conf;
	private String createTime;
    
	//设置数据源
	static void setupDataSource(String routeKeys, DBType dbType, String ip, int port, String db, String user, String pwd, Properties dataSourceProperties) {
		// Shortest form: no tenant or account, load factor 1, and a read-write config.
		setupDataSource(null, null, routeKeys, dbType, ip, port, db, user, pwd, dataSourceProperties, 1, false);
	}
	
	static void setupDataSource(String routeKeys, DBType dbType, String ip, int port, String db, String user, String pwd, Properties dataSourceProperties, int loadFactor, boolean readOnly) {
	    setupDataSource(null, null, routeKeys, dbType, ip, port, db, user, pwd, dataSourceProperties, loadFactor, readOnly);
	}
	
    static void setupDataSource(String tenantId, String accountId, String routeKeys, DBType dbType, String ip, int port, String db, String user, String pwd, Properties dataSourceProperties, int loadFactor, boolean readOnly) {
        // Delegates with a null schema.
        setupDataSource(tenantId, accountId, routeKeys, dbType, ip, port, db, null, user, pwd, dataSourceProperties, loadFactor, readOnly);
    }
    
    static void setupDataSource(String tenantId, String accountId, String routeKeys, DBType dbType, String ip, int port, String db, String schema, String user, String pwd, Properties dataSourceProperties, int loadFactor, boolean readOnly) {
        // Keys are lowercased before the split and trimmed at the next step, so "Main, Backup"
        // yields "main" and "backup". Every key gets the same connection settings.
        String ss[] = routeKeys.toLowerCase().split(",");
        List<DBConfig> list = new ArrayList<>(ss.length);
        for(String routeKey: ss) {
            DBConfig dbConfig = DBConfig.of(tenantId, accountId, routeKey.trim(), dbType, ip, port, db, schema, user, pwd, dataSourceProperties, loadFactor, readOnly);
            list.add(dbConfig);
        }
        // The full list is passed in one call rather than one config at a time.
        DBConfig.__replaceDataCenter(list);
    }
    
    //计数器(默认为1)
    private AtomicInteger sharingCount = new AtomicInteger(1);

    DataSourceInfo(XDataSource dataSource, DBConfig conf) {
        this.xdataSource = dataSource;
        // The wrapper is what getDataSource hands out. Its toString adds the pool status, which
        // the toString of this class prints too.
        this.dataSource = new DataSourceAOP(dataSource) {
            @Override
            public String toString() {
                return super.toString() + '-' + dataSource.getPoolStatus();
            }};
        this.conf = conf;
        // The route key is captured here, and setDBConfig refreshes it only when CONNECTION_SHARD
        // is on.
        this.routeKey = conf.getRouteKey();
		//创建时间
		createTime = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /** 获得数据源 */
    public DataSource getDataSource() {
        return dataSource;
    }
	
	XDataSource getXDataSource() {
        return xdataSource;
    }
    
    //询问是否可共享
    boolean askForSharing(final DBConfig conf) {
    	// Delegates to DBConfig.canSharing and leaves the sharing count unchanged; the caller must
    	// call increaseSharingCount if it reuses this instance.
    	return this.conf.canSharing(conf);
    }

	//计数器增加
	void increaseSharingCount() {
        sharingCount.incrementAndGet();//空新建是1，有复用则计数+1
    }

	//获取主键
	String getRouteKey() {
        return routeKey;
    }

	//获取数据源配置信息
    public DBConfig getDBConfig() {
        return conf;
    }

    //设置数据源配置信息
    protected void setDBConfig(DBConfig conf) {
        this.conf = conf;

        // When CONNECTION_SHARD is off, conf is replaced but routeKey keeps its value from
        // construction, so getRouteKey can differ from getDBConfig().getRouteKey().
        if(CONSTANT.CONNECTION_SHARD) {
            this.routeKey = conf.getRouteKey();
        }
    }

    //判断某个数据源(指定数据源的计数器是否为0)
    boolean noSharing() {
        // Uses <= rather than == so that extra closes past zero still report no sharing. Example:
        // created (1), reused once (2), closed twice gives 0, which returns true.
        return sharingCount.get()<=0;
    }

    /**
     * Returns the live counter, so changes made through it alter the sharing state directly.
     */
    public AtomicInteger getSharingCount() {
        return sharingCount;
    }

	//获取数据源创建时间
	public String getCreateTime() {
		return createTime;
	}

    @Override
    public void close() throws Exception {
        // The base close only decrements; releasing the pool is left to the subclasses built by
        // DataSourceInfoCreator.
        sharingCount.decrementAndGet();
    }

    @Override
    public String toString() {
        return "dataSource=" + dataSource + ", sharingCount=" + sharingCount.get()
                + ", readOnly=" + conf.isReadOnly() + ", loadFactor=" + conf.getLoadFactor()
                + ", jdbcUrl=" + conf.getUrl()
                + ", createTime=" + createTime;
    }

    
}
