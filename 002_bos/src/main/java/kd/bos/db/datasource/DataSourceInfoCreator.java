/*
 * Builds a DataSourceInfo for one DBConfig on a dbcp, druid or hikari pool, and any other type
 * falls through to hikari. createDataSource opens a trace span and an audit record for the route
 * key. It then rewrites the caller's default properties in place into the chosen pool's key names
 * and dispatches to a builder. Each builder stacks properties in order, with later layers
 * overwriting earlier ones: pool sizes from DBConfig (dbcp and druid), then the caller defaults,
 * then the DBConfig's own defaults, then the fixed connection constants. Each result closes its
 * pool when its sharing count drops to zero or below. Failures become a KDException with the
 * dataSource code.
 */
package kd.bos.db.datasource;

import com.alibaba.druid.filter.stat.StatFilterContext;
import com.alibaba.druid.pool.DruidDataSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.db.DBType;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.db.datasource.x.XDataSourceFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.instrument.druid.DruidStatFilterContextListener;

class DataSourceInfoCreator{
	
	/**
	 * Each map takes a generic key to the pool's own name for it. An empty target means the pool
	 * has no equivalent, and the key is removed.
	 */
	private static final Map<String, String> dbcp_keymap = new HashMap<String, String>();
	private static final Map<String, String> druid_keymap = new HashMap<String, String>();
	private static final Map<String, String> hikari_keymap = new HashMap<String, String>();
	/**
	 * Process-wide flag that makes sure the Druid stat listener is registered at most once.
	 */
	private static final AtomicBoolean druidStatListenerAdded = new AtomicBoolean(false);
	
	static {

		dbcp_keymap.put("initialSize", "initialSize");
		dbcp_keymap.put("maxTotal", "maxTotal");
		dbcp_keymap.put("maxIdle", "maxIdle");
		dbcp_keymap.put("minIdle", "minIdle");
		dbcp_keymap.put("maxWait", "maxWaitMillis");
		
		druid_keymap.put("initialSize", "initialSize");
		druid_keymap.put("maxTotal", "maxActive");
		druid_keymap.put("maxIdle", "maxIdle");
		druid_keymap.put("minIdle", "minIdle");
		druid_keymap.put("maxWait", "maxWait");
		
		// Hikari has no initialSize or maxIdle, so these keys are simply deleted from the
		// defaults.
		hikari_keymap.put("initialSize", "");
		hikari_keymap.put("maxTotal", "maximumPoolSize");
		hikari_keymap.put("maxIdle", "");
		hikari_keymap.put("minIdle", "minimumIdle");
		hikari_keymap.put("maxWait", "connectionTimeout");
	}
	
	/**
	 * Modifies the caller's Properties in place, and keys absent from the map are left alone.
	 * Example for hikari: maxTotal=200 with no maximumPoolSize becomes maximumPoolSize=200 and
	 * loses maxTotal. If maximumPoolSize was already set, it keeps its value and maxTotal is just
	 * dropped.
	 */
	private static void transProperties(Properties defaultProps, DataSourceType type) {
		if (defaultProps == null || defaultProps.isEmpty())
			return;
		Map<String, String> keyMap = null;
		switch(type) {
    	case dbcp:
    		keyMap = dbcp_keymap;
    		break;
    	case druid:
    		keyMap = druid_keymap;
    		break;
    	case hikari:
    		keyMap = hikari_keymap;
    		break;
		default:
			return;
		}
		Set<String> keys = new HashSet<>(keyMap.keySet());
		for(String oldKey : keys) {
			String newKey = keyMap.get(oldKey);
			// Keys whose pool name matches the generic one, such as initialSize for dbcp and
			// druid, stay as they are.
			if (newKey.equals(oldKey)) {
				continue;
			}
			else if (newKey.length() == 0) {
				defaultProps.remove(oldKey);
			}
			else {
				String value = defaultProps.getProperty(oldKey);
				if (value != null) {
					// An explicit pool-specific value takes precedence over the generic one.
					if (defaultProps.containsKey(newKey) == false) {
						defaultProps.put(newKey, value);
					}
					defaultProps.remove(oldKey); //为了去掉无效属性，所以删除
				}
			}
		}
	}
	
    static DataSourceInfo createDataSource(DBConfig dbInfo, Properties defaultProps, DataSourceType type) {

         // Both the span and the audit record are closed on return and on exception.
         try(TraceSpan ts = Tracer.create("datasource", "createDataSource"); Auditable audit = Audit.audit("datasource", "createDataSource", dbInfo.getRouteKey())) {
        	ts.addTag("routeKey", dbInfo.getRouteKey());
        	
        	// Runs before the switch so that the druid branch below sees the renamed keys.
        	transProperties(defaultProps, type);

        	//比如:type=dbcp,defaultProps['initialSize']=5,maxTotal=200
        	//比如:type=druid,defaultProps['initialSize']=5,maxActive=200
            switch (type) {
            case dbcp:
                return createDBCPDataSource(dbInfo, defaultProps);
            case druid:
            	// After transProperties, druid defaults no longer hold maxTotal, so with non-empty
            	// defaults the second branch runs. For example, maxTotal=200 becomes
            	// maxActive=200, and this step copies it back into maxTotal=200.
            	if (defaultProps != null) {
	            	if (defaultProps.containsKey("maxTotal"))
	            		defaultProps.setProperty("maxActive", defaultProps.getProperty("maxTotal"));
	            	else if (defaultProps.containsKey("maxActive"))
	            		defaultProps.setProperty("maxTotal", defaultProps.getProperty("maxActive"));
            	}
                return createDruidDataSource(dbInfo, defaultProps);
            case hikari:
            // Hikari is also the fallback for any other pool type.
            default:
                return createHikariDataSource(dbInfo, defaultProps);
            }
        }
    }

    // 获得HikariDataSource数据源对象
    private static DataSourceInfo createHikariDataSource(final DBConfig dbInfo, Properties defaultProps) {
        try {
            // A fresh Properties keeps the DBConfig layer out of the caller's object.
            Properties props = new Properties();
            if (defaultProps != null) {
                props.putAll(defaultProps);
            }
            // DBConfig defaults overwrite caller defaults. Hikari skips putConstants, and the
            // factory receives dbInfo itself for the connection details.
            props.putAll(dbInfo.getDefaultProperties());

            final XDataSource ds = XDataSourceFactory.hikariDataSource(dbInfo.getSharingId(), dbInfo, props);
            // The pool is given its DBConfig before it is wrapped.
            ds.setDBConfig(dbInfo);
            return new DataSourceInfo(ds, dbInfo) {
				@Override
				public void close() throws Exception {
					super.close();
					// Allows the pool to close and then closes it, only once the last holder has
					// released this instance.
					if (noSharing()) {
						ds.setAllowClose(true);
						ds.close();
					}
				}
			};
        }
        catch (Exception e) {
            // Only the hikari path adds the JDBC URL to the error message.
            throw new KDException(e, BosErrorCode.dataSource, e.getMessage()+"\nurl="+dbInfo.getUrl());
        }
    }

    private static DataSourceInfo createDBCPDataSource(final DBConfig dbInfo, Properties defaultProps) {
        try {
            Properties props = new Properties();
            // Base pool sizes from DBConfig can be overwritten by the later layers. Example:
            // getPoolMaxActive 100 with a default maxTotal=200 ends with maxTotal=200, and a
            // generic maxWait default arrives already renamed to maxWaitMillis.
            props.setProperty("initialSize", String.valueOf(dbInfo.getPoolInitialSize()));
            props.setProperty("minIdle", String.valueOf(dbInfo.getPoolMinIdle()));
            props.setProperty("maxIdle", String.valueOf(dbInfo.getPoolMaxIdle()));
            props.setProperty("maxTotal", String.valueOf(dbInfo.getPoolMaxActive()));
            props.setProperty("maxWaitMillis", String.valueOf(dbInfo.getPoolMaxWait()));
            // Abandoned-connection removal is turned off both on borrow and on maintenance.
            props.setProperty("removeAbandonedOnBorrow", Boolean.FALSE.toString());
            props.setProperty("removeAbandonedOnMaintenance", Boolean.FALSE.toString());
            
            if (defaultProps != null) {
                props.putAll(defaultProps); //允许动态修改以上属性(如initialSize等)
            }
            props.putAll(dbInfo.getDefaultProperties());

            // Runs after both default layers, so url, username, password and the validation
            // settings cannot be overridden by defaults; driverClassName is filled only when no
            // layer set it.
            putConstants(dbInfo, props);

            // Set last, so these two return behaviours win over every layer above.
            props.setProperty("rollbackOnReturn", "false");
            props.setProperty("enableAutoCommitOnReturn", "true");

            final XDataSource ds = XDataSourceFactory.dbcpDataSource(dbInfo.getSharingId(), props);
            ds.setDBConfig(dbInfo);
            return new DataSourceInfo(ds, dbInfo) {
				@Override
				public void close() throws Exception {
					super.close();
					if (noSharing()) {
						ds.setAllowClose(true);
						ds.close();
					}
				}
			};
        }
        catch (Exception e) {
            throw new KDException(e, BosErrorCode.dataSource, e.getMessage());
        }
    }
    
    private static DataSourceInfo createDruidDataSource(final DBConfig dbInfo, Properties defaultProps) {
    	try {
    		Properties props = new Properties();
    		// Same layering as dbcp, but using Druid's maxActive and maxWait names; unlike dbcp,
    		// no return-time commit or rollback settings are added.
    		props.setProperty("initialSize", String.valueOf(dbInfo.getPoolInitialSize()));
    		props.setProperty("minIdle", String.valueOf(dbInfo.getPoolMinIdle()));
    		props.setProperty("maxIdle", String.valueOf(dbInfo.getPoolMaxIdle()));
            props.setProperty("maxActive", String.valueOf(dbInfo.getPoolMaxActive())); //druid
            props.setProperty("maxWait", String.valueOf(dbInfo.getPoolMaxWait()));
    		
    		if (defaultProps != null) {
                props.putAll(defaultProps); //允许动态修改以上属性(如initialSize等)
    		}
    		props.putAll(dbInfo.getDefaultProperties());
    		
    		putConstants(dbInfo, props);
    		
    		// The stat filter is attached to the underlying DruidDataSource obtained from the
    		// wrapper, right after the DBConfig is set.
    		final XDataSource ds = XDataSourceFactory.druidDataSource(dbInfo.getSharingId(), props);
    		ds.setDBConfig(dbInfo);
    		((DruidDataSource)ds.getDataSource()).addFilters("stat"); //启用filter for jdbc-stat
    		
    		// Druid's stat context is global, so its listener is registered once, with the first pool.
    		if (druidStatListenerAdded.compareAndSet(false, true)) {
    			StatFilterContext.getInstance().addContextListener(new DruidStatFilterContextListener()); //统计sql，比如调用次数，总耗时，平均耗时等
    		}
    		return new DataSourceInfo(ds, dbInfo) {
				@Override
				public void close() throws Exception {
					super.close();
					if (noSharing()) {
						ds.setAllowClose(true);
						ds.close();
					}
				}
			};
    	}
    	catch (Exception e) {
    		throw new KDException(e, BosErrorCode.dataSource, e.getMessage());
    	}
    }

    /**
     * Connection identity comes from DBConfig and replaces any earlier value, except that a
     * driverClassName already present is kept.
     */
    private static void putConstants(DBConfig dbInfo, Properties props) {
        if(props.getProperty("driverClassName")==null) {
            props.setProperty("driverClassName", dbInfo.getDriver());
        }
        props.setProperty("url", dbInfo.getUrl());
        props.setProperty("username", dbInfo.getUser());
        props.setProperty("password", dbInfo.getPassword());

        // Auto-commit is forced on for every pool built here.
        props.setProperty("defaultAutoCommit", "true");
        // MySQL-protocol databases also get READ_COMMITTED isolation.
        if (DataSourceURLs.isMySQLProtocol(dbInfo.getDBType())) {
            props.setProperty("defaultTransactionIsolation", "READ_COMMITTED");
        }
        String validationQuery = "SELECT 1";
        // Oracle, DM and YasDB need a table in the query, so they use "SELECT 1 FROM DUAL"; every
        // other type uses "SELECT 1".
        if (dbInfo.getDBType()==DBType.Oracle || dbInfo.getDBType()==DBType.DM || dbInfo.getDBType()==DBType.YasDB) {
            validationQuery += " FROM DUAL";
        }
        props.setProperty("validationQuery", validationQuery);

        // Connections are checked on borrow and while idle using the validation query above.
        props.setProperty("testOnBorrow", "true");
        props.setProperty("testWhileIdle", "true");
        props.setProperty("timeBetweenEvictionRunsMillis", "600000"); // 10分钟检测回收一次

        props.setProperty("timeBetweenConnectErrorMillis", "180000"); //3分钟尝试重连一次
    }
}
