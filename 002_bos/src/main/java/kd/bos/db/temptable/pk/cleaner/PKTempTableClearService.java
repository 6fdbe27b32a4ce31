/*
 * Starts the background cleaner threads for primary-key temp tables when the class is first
 * loaded. The static block runs start(), which does nothing under the new-version config.
 * Otherwise it launches either the ZooKeeper cleaner or the DB heartbeat and cleaner pair, each on
 * its own named daemon thread.
 */
package kd.bos.db.temptable.pk.cleaner;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.thread.ThreadLifeCycleManager;

public final class PKTempTableClearService {

	static {
		start();
	}

	/**
	 * Loads this class, whose static block starts the cleaners once.
	 */
	public static void ensureStarted() {
	}

	/**
	 * Each call starts new threads; the static block makes class loading call it once.
	 */
	public static void start() {
		if (!PKTempTableConfig.isNewVersion()) {
			if (kd.bos.db.temptable.pk.config.PKTempTableConfig.getRegistryType() == PKTempTableRegistry.RegistryType.zookeeper) {
				startZKRegistryTableClearService();
			} else {
				startDBRegistryTableClearService();
			}
		}
	}

	static void startZKRegistryTableClearService() {
		PKTempTableZKRegistryClearService cs = new PKTempTableZKRegistryClearService();
		java.lang.Runnable wrapRunnable = ThreadLifeCycleManager.wrapRunnable(cs);
		Thread th = new Thread(wrapRunnable, PKTempTableZKRegistryClearService.class.getSimpleName());
		// Daemon, so these endless loops do not keep the JVM alive.
		th.setDaemon(true);
		th.start();
	}

	static void startDBRegistryTableClearService() {
		PKTempTableDBRegistryHeartbeatService hbs = new PKTempTableDBRegistryHeartbeatService();
		java.lang.Runnable hbsRunner = ThreadLifeCycleManager.wrapRunnable(hbs);
		Thread hbsThread = new Thread(hbsRunner, PKTempTableDBRegistryHeartbeatService.class.getSimpleName());
		hbsThread.setDaemon(true);
		hbsThread.start();

		PKTempTableDBRegistryClearService cs = new PKTempTableDBRegistryClearService();
		java.lang.Runnable csRunner = ThreadLifeCycleManager.wrapRunnable(cs);
		Thread csThread = new Thread(csRunner, PKTempTableDBRegistryClearService.class.getSimpleName());
		csThread.setDaemon(true);
		csThread.start();
	}

}
