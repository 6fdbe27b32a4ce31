/*
 * Periodically finds instances in the ZooKeeper-type registry that DLockUtil reports as not alive.
 * It drops each of their registered temp tables, unregisters the instance and adds to the crash
 * statistics. It shares the DB cleaner's lock key and timing, so only one node cleans per round
 * and rounds start one interval apart.
 */
package kd.bos.db.temptable.pk.cleaner;

import java.util.List;
import java.util.Map;

import kd.bos.context.OperationContextCreator;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.db.temptable.pk.stats.PKTempTableStats;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ThreadLocals;

public class PKTempTableZKRegistryClearService implements Runnable {
	private static final Log log = LogFactory.getLog(PKTempTableZKRegistryClearService.class);

	@SuppressWarnings("resource")
	@Override
	public void run() {
		try {
			OperationContextCreator.getOrCreateForBos();
			if (PKTempTableConfig.getClearStartupDelayMinute() > 0) {
				Thread.sleep(PKTempTableConfig.getClearStartupDelayMinute() * 1L * 60 * 1000);
			}
			// Unlike the DB cleaner, this class does not check the registry type; the clear
			// service picks it only for the zookeeper type.
			PKTempTableRegistry reg = PKTempTableRegistry.get();
			while (true) {
				DLock lock = DLock.create(PKTempTableConfig.DLOCK_KEY_CLEAR_SERVICE).fastMode();
				if (!lock.tryLock()) {
					Thread.sleep(PKTempTableConfig.getClearIntervalMinute() * 1L * 60 * 1000);
					continue;
				}
				long ts = System.currentTimeMillis();
				try {
					Map<String, Integer[]> crashNode = PKTempTableStats.getCrashNode();
					for (String instanceId : reg.getRegistInstances()) {
						// Live instances are left alone; each round re-reads the registered list.
						if (!DLockUtil.isInstanceAlive(instanceId)) {
							List<PKTempTablePooledObject> releaseObjs = reg.getRegistPKTempTables(instanceId);
							try {
								for (PKTempTablePooledObject obj : releaseObjs) {
									// Each drop runs under the request context saved with the table,
									// which is closed even if the drop throws. A failed drop ends this
									// instance's turn; the other instances go on.
									try (AutoCloseable ac = obj.getRequestContextInfo().setupThreadRequestContext()) {
										PKTempTableUtil.dropPKTable(obj.getTable(), obj.getRoute());
									}
								}
							} catch (Exception e) {
								log.warn("Clear pkTempTable of instance " + instanceId + " error.", e);
								continue;
							}
							// Reached only when every drop succeeded. After a failure the instance
							// stays registered and uncounted, so its tables are tried again next
							// round.
							reg.unRegistInstance(instanceId);
							if (crashNode.containsKey(instanceId)) {
								Integer[] counts = crashNode.get(instanceId);
								// Per instance: {crash count, tables released}. ++counts[0] also
								// changes the old array.
								crashNode.put(instanceId, new Integer[] { ++counts[0], counts[1] + releaseObjs.size() });
							} else {
								crashNode.put(instanceId, new Integer[] { 1, releaseObjs.size() });
							}
						}
					}
				} catch (Exception e) {
					log.warn("Clear pkTempTable error.", e);
				} finally {
					// Holds the lock for at least a third of the interval, e.g. 600000 ms minus
					// elapsed time for a 30-minute interval, so other nodes' tryLock fails
					// meanwhile.
					long wait = (PKTempTableConfig.getClearIntervalMinute() * 1L * 60 * 1000 / 3)
							- (System.currentTimeMillis() - ts);
					try {
						if (wait > 0) {
							Thread.sleep(wait);
						}
					} finally {
						lock.unlock();
						ThreadLocals.release();
					}
				}
				// Sleeps the rest of one interval counted from ts, then tries the lock again.
				long remainingTime = (PKTempTableConfig.getClearIntervalMinute() * 1L * 60 * 1000)
						- (System.currentTimeMillis() - ts);
				if (remainingTime > 0) {
					Thread.sleep(remainingTime);
				}
			}
		} catch (InterruptedException e) {
			// do nothing
		}
	}
}
