/*
 * Holds the process-wide archive config registry and fills it from the ArchiveConfigLoader. setup,
 * run from the static initializer, creates the registry and registers listeners that re-read one
 * entity's configs under the tenant and account of each reload notification. The two bulk loaders
 * share one protocol: skip if already loaded unless forced, claim the current account's loader
 * slot under a lock, load outside the lock, then release the claim and wake waiters. Concurrent
 * callers wait for the loading thread, a re-entrant call returns -1, and a failed load clears the
 * registry and resets the loaded flag so the next call retries.
 */
package kd.bos.db.archive;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;
import kd.bos.db.archive.configchanged.DBArchiveConfigNotifier;
import kd.bos.db.archive.configchanged.DBArchiveIndexConfigNotifier;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class DBArchiveManagerImpl implements DBArchiveManager  {

	/**
	 * Assigned before the static block below runs, which then calls setup on it.
	 */
	protected final static DBArchiveManagerImpl INSTANCE = new DBArchiveManagerImpl();
	private static final Log log = LogFactory.getLog(DBArchiveManagerImpl.class);

	static {
		// The library sets itself up once, before first use.
		INSTANCE.setup();
	}

	private IArchiveConfigProvider archiveConfigProvider;

	private DBArchiveManagerImpl() {
	}

	public void setup() {
		// A fresh registry each time, so calling setup again discards every loaded config.
		archiveConfigProvider = new TentantAccountArchiveConfigProvider();
		DBArchiveConfigNotifier.registerReloadArchiveConfigListener(info -> {
			log.info("[DBArchiveConfigNotifier] onReceiveReloadArchiveConfig " + info);
			// The reload runs with the tenant and account carried by the notification, not those
			// of the thread that received it.
			DBArchiveRuntime.getArchiveConfigLoader().runWithDBAccessible(() -> {
				reloadArchiveConfig(info.getEntityName());
			}, new RequestContextInfo(info.getTenantId(), info.getAccountId()));
		});

		DBArchiveIndexConfigNotifier.registerReloadArchiveIndexConfigListener(info -> {
			log.info("[DBArchiveConfigNotifier] onReceiveReloadArchiveIndexConfig " + info);
			DBArchiveRuntime.getArchiveConfigLoader().runWithDBAccessible(() -> {
				reloadArchiveIndexConfig(info.getEntityName());
			}, new RequestContextInfo(info.getTenantId(), info.getAccountId()));
		});
	}

	/**
	 * 加载所有归档配置
	 *
	 * @return 加载成功数量。若未加载，返回-1
	 */
	public int loadArchiveConfigs(boolean forceReload) {
		DBArchiveRuntime runtime = DBArchiveRuntime.get();
		AtomicBoolean configLoaded = runtime.getConfigLoaded();
		// Fast path without the lock; -1 means this call loaded nothing.
		if (!forceReload && configLoaded.get()) {
			return -1;
		}
		// Lock, flag and loader-thread holder come from the current account's runtime, so
		// different accounts load independently.
		Object lock = runtime.getConfigLoadLock();
		synchronized (lock) {
			AtomicReference<Thread> configLoadThread = runtime.getConfigLoadThread();
			// A non-null holder means a load is in progress.
			if (configLoadThread.get() != null) {
				// Waiting here would block on this thread's own load, so a re-entrant call returns
				// at once.
				if (configLoadThread.get() == Thread.currentThread()) {
					// 再入更新
					return -1;
				}
				// 并发更新
				if (configLoaded.get() == false) {
					// Waits up to 60 s for the other thread; if still not loaded it throws, and so
					// does an interrupt, which stays set on the thread. When a forced reload finds
					// the data already loaded, it returns -1 at once.
					try {
						lock.wait(60_000);
						if (configLoaded.get() == false) {
							throw new RuntimeException(
									"loadArchiveConfigs wait another thread done timeout(60s): " + configLoadThread.get());
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new RuntimeException("loadArchiveConfigs wait another thread interrupted: " + configLoadThread.get(), e);
					}
				}
				return -1;
			}
			// Claims the load before releasing the lock; loading then runs unlocked so others can
			// enter, see the claim and wait on the lock.
			configLoadThread.set(Thread.currentThread());
		}
		try {
			Set<ArchiveConfig> configs = DBArchiveRuntime.getArchiveConfigLoader().loadAll();
			// Clearing before adding drops configs that the loader no longer returns.
			archiveConfigProvider.clearConfig();
			archiveConfigProvider.addConfigs(configs.toArray(new ArchiveConfig[configs.size()]));
			// Set only after the registry is filled, so a waiter that wakes and sees true finds
			// the configs in place.
			configLoaded.set(true);
			return configs.size();
		} catch (Exception e) {
			// 加载归档配置异常，清空配置，等待下次加载
			archiveConfigProvider.clearConfig();
			configLoaded.set(false);
			log.error("loadArchiveConfigError:\t\n" + e.getMessage(), e);
			throw new KDException(new ErrorCode("loadArchiveConfigError", e.getMessage()), e);
		} finally {
			synchronized (lock) {
				// Runs on success and failure alike, releasing the claim and waking every waiter;
				// a waiter then throws if the flag is still false.
				runtime.getConfigLoadThread().set(null);
				lock.notifyAll();
			}
		}
	}

	public void notifyReloadArchiveConfig(String entityName) {
		DBArchiveConfigNotifier.fireReloadArchiveConfig(entityName);
	}

	/**
	 * Same claim-and-wait protocol as loadArchiveConfigs but with the runtime's separate route
	 * flag, lock and thread holder, so config and index loads do not block each other.
	 */
	public int loadArchiveIndexConfigs(boolean forceReload) {
		DBArchiveRuntime runtime = DBArchiveRuntime.get();
		AtomicBoolean routeLoaded = runtime.getRouteLoaded();
		if (!forceReload && routeLoaded.get()) {
			return -1;
		}
		Object routeLoadLock = runtime.getRouteLoadLock();
		synchronized (routeLoadLock) {
			AtomicReference<Thread> routeLoadThread = runtime.getRouteLoadThread();
			if (routeLoadThread.get() != null) {
				if (routeLoadThread.get() == Thread.currentThread()) {
					// 再入更新
					return -1;
				}
				// 并发更新
				if (routeLoaded.get() == false) {
					try {
						routeLoadLock.wait(60_000);
						if (routeLoaded.get() == false) {
							throw new RuntimeException("loadArchiveIndexConfigs wait another thread done timeout(60s): "
									+ routeLoadThread.get());
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new RuntimeException("loadArchiveIndexConfigs wait another thread interrupted: " + routeLoadThread.get(), e);
					}
				}
				return -1;
			}
			routeLoadThread.set(Thread.currentThread());
		}

		try {
			Set<ArchiveIndexConfig> configs = DBArchiveRuntime.getArchiveConfigLoader().loadIndexAll();
			// DBArchiveManager.get() returns this same instance, so this is the registry held
			// here.
			DBArchiveManager.get().getArchiveConfigProvider().clearIndexConfig();
			DBArchiveManager.get().getArchiveConfigProvider()
					.addIndexConfigs(configs.toArray(new ArchiveIndexConfig[configs.size()]));
			routeLoaded.set(true);
			return configs.size();
		} catch (Exception e) {
			// 加载归档索引配置异常，清空配置，等待下次加载
			DBArchiveManager.get().getArchiveConfigProvider().clearIndexConfig();
			routeLoaded.set(false);
			log.error("loadArchiveIndexConfigs:\t\n" + e.getMessage(), e);
			throw new KDException(new ErrorCode("loadArchiveIndexConfigs", e.getMessage()), e);
		} finally {
			synchronized (routeLoadLock) {
				runtime.getRouteLoadThread().set(null);
				routeLoadLock.notifyAll();
			}
		}
	}

	public void notifyReloadArchiveIndexConfig(String entityName) {
		DBArchiveIndexConfigNotifier.fireReloadArchiveIndexConfig(entityName);
	}

	public IArchiveConfigProvider getArchiveConfigProvider() {
		return archiveConfigProvider;
	}

	private void reloadArchiveConfig(String entityName) {
		Set<ArchiveConfig> configs = DBArchiveRuntime.getArchiveConfigLoader().load(entityName);
		// A non-empty result replaces entries; null or empty removes the entity's main table
		// together with its group. An entity with no main table removes nothing.
		String mainTable;
		if (configs != null && !configs.isEmpty()) {
			// Overwrites entries only for the configs returned; other entries of the entity stay.
			archiveConfigProvider.replaceConfigs(configs.toArray(new ArchiveConfig[configs.size()]));
		} else if ((mainTable = DBArchiveRuntime.getArchiveConfigLoader().getEntityMainTable(entityName)) != null) {
			archiveConfigProvider.removeConfigs(mainTable);
		}
	}

	private void reloadArchiveIndexConfig(String entityName) {
		ArchiveIndexConfig indexConfig = DBArchiveRuntime.getArchiveConfigLoader().loadIndex(entityName);
		// A null index config removes the entry for the entity's main table, if it has one.
		String mainTable;
		if (indexConfig != null) {
			// Keyed by the config's original table, replacing any previous entry for it.
			archiveConfigProvider.addIndexConfig(indexConfig);
		} else if ((mainTable = DBArchiveRuntime.getArchiveConfigLoader().getEntityMainTable(entityName)) != null) {
			archiveConfigProvider.removeIndexConfig(mainTable);
		}
	}

}
