/*
 * Singleton that wires the XDB sharding layer into the platform and loads sharding configs
 * separately for each tenant and account. setupXDB must run first: it binds configuration keys,
 * creates the config provider and SQL cache factory the other methods use, installs transaction,
 * DB access, distributed lock and ID callbacks, and registers listeners for reload and table cache
 * notices. loadShardingConfigs fills the provider for the current context, with one thread loading
 * while others wait. reloadShardingConfig swaps the configs of one entity when a reload notice
 * arrives, and the notify methods hand off to the runtime notifiers.
 */
package kd.bos.db.sharding;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.KSqlTransferImpl;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.configchanged.DBShardingConfigNotifier;
import kd.bos.db.sharding.tablecache.ChangeTableCacheNotifier;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockFactory;
import kd.bos.dlock.DLockType;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.id.IDGenner;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.util.Closeable;

final class ShardingManagerImpl implements ShardingManager {
    protected static final ShardingManagerImpl INSTANCE = new ShardingManagerImpl();
    private final static Log log = LogFactory.getLog(ShardingManagerImpl.class);
    
    /**
     * Both fields stay null until setupXDB runs; loading or reloading before that throws
     * NullPointerException.
     */
    private TentantAccountShardingConfigProvider shardingConfigProvider;
    private TentantAccountShardingSQLCacheFactory shardingSQLCacheFactory;
    
    private ShardingManagerImpl(){
    }
    
    @Override
	public void setupXDB(int queryFetchSize) {
    	XDBConfig xconfig = XDBConfig.get();
    	// Each observe call binds a configuration key and its default value to one XDBConfig
    	// setter.
    	ConfigurationUtil.observeBoolean("xdb.enable", false, val -> xconfig.setEnableSharding(val));
    	ConfigurationUtil.observeBoolean("xdb.shardingSameGroupTable", true, val -> xconfig.setShardingSameGroupTable(val));
    	ConfigurationUtil.observeBoolean("xdb.devmode", false, val -> xconfig.setDevMode(val));
    	ConfigurationUtil.observeBoolean("xdb.pkseg", false, val -> xconfig.setPkSeg(val));
    	ConfigurationUtil.observeInteger("xdb.mod.max", 10000, val -> xconfig.setModMax(val));
    	ConfigurationUtil.observeBoolean("xdb.log.sharding", true, val -> xconfig.setEnableLogShardingSQL(val));
    	ConfigurationUtil.observeBoolean("xdb.log.nosharding", false, val -> xconfig.setEnableLogNoShardingSQL(val));
    	ConfigurationUtil.observeBoolean("xdb.log.stat", false, val -> xconfig.setEnableLogStat(val));
    	ConfigurationUtil.observeInteger("xdb.single.parallel_query_size", 3, val -> xconfig.setSingleParallelSize(val));
    	xconfig.setUseKSQL(true);
    	xconfig.setKSqlTransfer(KSqlTransferImpl.instance);
    	xconfig.setQueryFetchSize(queryFetchSize);
    	shardingConfigProvider 	= new TentantAccountShardingConfigProvider();
    	shardingSQLCacheFactory = new TentantAccountShardingSQLCacheFactory();
		// The last argument is a factory, so each XDBExternal it makes has its own transaction
		// handle and closeable list.
		XDBConfig.setup(new TentantAccountTableManagerFactory(), 
				shardingSQLCacheFactory,
				shardingConfigProvider, 
				null, 
				() -> new XDBExternal() {
            private TXHandle handle;
            private List<Closeable> closeables = null;

            @Override
            public void close() {
                // handle is set only by doRequiresNew or doNotSupported, so one of them must run
                // before close. Listeners are closed after the handle, in the order they were
                // added.
                handle.close();
                if (closeables != null) {
                    for (Closeable c : closeables) {
                        c.close();
                    }
                }
            }

            @Override
            public void markRollback() {
                handle.markRollback();
            }

            @Override
            protected void doRequiresNew(String tag) {
                this.handle = TX.requiresNew(tag);
            }

            @Override
            protected void doNotSupported(String tag) {
                this.handle = TX.notSupported(tag);
            }

            @Override
            protected void addCloseableListener(Closeable c) {
                if (this.closeables == null) {
                    this.closeables = new ArrayList<>(2);
                }
                this.closeables.add(c);
            }

            @Override
            protected boolean doExecute(String dbRoute, String sql, Object[] params) {
                return DB.execute(DBRoute.of(dbRoute), sql, params);
            }

            @Override
            protected void doQuery(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer) {
                // The DB.query callback must return a value; the consumer does all the work, so
                // null is returned.
                DB.query(DBRoute.of(dbRoute), sql, params, (rs) -> {
                    rsConsumer.accept(rs);
                    return null;
                });
            }

            @Override
            public boolean isUseTheSameDatabase(String... dbRoutes) {
                return DB.isUseTheSameDatabase(dbRoutes);
            }
        });
		
		//dlocktype
        final boolean isHaEnable = Boolean.parseBoolean(System.getProperty("ha.component.enable"));
        // zookeeper is used when ha.component.enable is "true"; otherwise xdb.dlock.type names the
        // type, with redis as the default. DLockType.valueOf throws on an unknown name.
        final DLockType dlockType = isHaEnable ? DLockType.zookeeper : DLockType.valueOf(System.getProperty("xdb.dlock.type", DLockType.redis.name()));
        XDBConfig.setupDLock(key -> {
    		// The lock is taken before the closure is returned, and the closure releases it, so
    		// the caller must run it exactly once.
    		DLock lock = DLockFactory.getDLockerManager(dlockType).createLock(key, "xdb-sharding-manager", true);
    		lock.lock();
    		return () -> lock.unlock();
    	});
        
        XDBConfig.setupIDGenner(new IDGenner() {
			@Override
			public long id() {
				return ID.genLongId();
			}
			@Override
			public Date getCreateTime(long id) {
				return ID.getCreateTime(id);
			}
			@Override
			public Date getCreateTime(String id) {
				return ID.getCreateTime(id);
			}
			@Override
			public String stringId36() {
				// Makes a fresh long id and renders it in radix 36.
				return ID.longTo36Radix(ID.genLongId());
			}
			@Override
			public String stringId39() {
				return ID.genStringId();
			}
        });
        XDBConfig.setupXDBEnable(() -> {
        	return DB.isXDBEnable();
        });
    	
		DBShardingConfigNotifier.registReloadShardingConfigListener((si) -> {
            log.info("[DBShardingConfigListener] onReceiveReloadShardingConfig " + si);
            // Reload runs with DB access allowed, under the tenant and account named in the
            // notice.
            DBShardingRuntime.getShardingConfigLoader().runWithDBAccessible(
                    () -> reloadShardingConfig(si.getEntityName()),
                    new RequestContextInfo(si.getTenantId(), si.getAccountId())
            );
        });
		
		ChangeTableCacheNotifier.registChangeTableCacheListener((ci) -> {
            log.info("[ChangeTableCacheListener] onReceiveChangeTableCache " + ci);
            //本机变更已经写缓存，避免再次写缓存
            if (!ci.getInstanceId().equals(Instance.getInstanceId())) {
                try (AutoCloseable ac = new RequestContextInfo(
                        ci.getTenantId(), ci.getAccountId()
                ).setupThreadRequestContext();) {
                    XDBConfig.getTableManager().add2Cahce(ci.getTableName());
                }
            }
        });
	}

	@Override
	public int loadShardingConfigs(boolean forceReload) {
        // While a SkipLoadShardingConfigContext is open on this thread, nothing is loaded; -1
        // means no configs were loaded by this call.
        if (SkipLoadShardingConfigContext.get() != null) {
            return -1;
        }

        DBShardingRuntime runtime = DBShardingRuntime.get();

        AtomicBoolean configLoaded =  runtime.getConfigLoaded();
        // Without forceReload, an account whose configs are already loaded returns at once.
        if (!forceReload && configLoaded.get()) {
            return -1;
        }

        Object lock = runtime.getConfigLoadLock();
        synchronized (lock) {
            AtomicReference<Thread> configLoadThread = runtime.getConfigLoadThread();
            // Only one thread loads at a time. A reentrant call from the loading thread returns at
            // once instead of waiting on itself. Other threads wait up to 60 seconds and throw if
            // configs are still not loaded, or if interrupted meanwhile.
            if (configLoadThread.get() != null) {
                if (configLoadThread.get() == Thread.currentThread()) {
                    return -1;
                }

                if (!configLoaded.get()) {
                    try {
                        //等待其他线程(主线程)加载数据完毕
                        lock.wait(60000);
                        if (!configLoaded.get()) {
                            throw new RuntimeException("loadShardingConfigs wait another thread done timeout(60s): " + configLoadThread.get());
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("loadShardingConfigs wait another thread interrupted: " + configLoadThread.get(), e);
                    }
                }
                return -1;
            }

            // The claim is made while holding the monitor, but the load itself runs outside it so
            // waiters can block in wait().
            configLoadThread.set(Thread.currentThread()); //本线程(主线程)加载数据
        }

        try (DBAnyRWContext ctx = runtime.setupThreadDBAnyRWContext()) {
        	// While loading, table read/write status is cleared and set with (false, false) on
        	// this node; the finally block sets (true, true) whether or not the load succeeds.
        	runtime.clearTableRW();//table rw status
        	runtime.setAllTableRWAtCurrentNode(false, false);//table rw status
        	log.info("LoadShardingConfigs loadAll tentantAccountKey: " + runtime.getTentantAccountKey() + ",threadName:" + Thread.currentThread().getName());
            Set<ShardingConfig> configs = DBShardingRuntime.getShardingConfigLoader().loadAll();
            // Clearing before adding lets a forced reload drop configs that loadAll no longer
            // returns.
            shardingConfigProvider.clearConfig();
            for (ShardingConfig sc : configs) {
                shardingConfigProvider.addConfig(sc);
            }

            configLoaded.set(true);
            return configs.size();
        } catch (Exception e) {
            // On failure the provider is left empty and the loaded flag is reset, so the next call
            // loads again.
            shardingConfigProvider.clearConfig();
            configLoaded.set(false);
            throw ExceptionUtil.wrap(e);
        } finally {
        	runtime.setAllTableRWAtCurrentNode(true, true);
            // The claim is released and every waiter is woken under the same monitor that guards
            // the check in the block above.
            synchronized (lock) {
                runtime.getConfigLoadThread().set(null);
                lock.notifyAll();
            }
        }
    }

	@Override
    public void notifyReloadShardingConfig(String entityName) {
        DBShardingConfigNotifier.fireReloadShardingConfig(entityName);
    }

	@Override
    public String notifyLimitTableRW(String tableName, boolean rw) {
        return DBShardingRuntime.get().fireLimitTableRW(tableName, rw);
    }

	@Override
    public void notifyLimitTaskPaused(boolean paused, String tableName) {
    	ShardTaskRuntime.get().fireLimitTaskPaused(paused, tableName);
    }
	
	private void reloadShardingConfig(String entityName) {
        Set<ShardingConfig> configs = DBShardingRuntime.getShardingConfigLoader().load(entityName);
        // Null or empty means the entity no longer has sharding configs, so every config of its
        // main table is removed.
        if (configs == null || configs.isEmpty()) {
            shardingConfigProvider.removeConfigs(
                    DBShardingRuntime.getShardingConfigLoader().getEntityMainTable(entityName)
            );
        } else {
            String mainTableName = null;
            for (ShardingConfig sc : configs) {
                // The first MainTableConfig found names the table to replace; if there is none,
                // replaceConfigs gets a null table name.
                if (sc instanceof MainTableConfig) {
                    mainTableName = sc.getTable();
                    if (sc.isEnabled()) {
                        // Clears the whole SQL cache for the current tenant and account, not only
                        // the entries for this table.
                        shardingSQLCacheFactory.getShardingSQLCache().clear();
                    }
                    break;
                }
            }
            shardingConfigProvider.replaceConfigs(mainTableName, configs.toArray(new ShardingConfig[configs.size()]));
        }
    }

}
