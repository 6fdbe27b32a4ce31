/*
 * Periodically drops the temp tables left by crashed instances recorded in the DB registry and
 * counts them in the crash statistics. A cluster-wide DLock lets one node clean per round. The
 * holder keeps the lock for at least a third of the interval so other nodes' tryLock fails, and
 * rounds are spaced one interval apart from their start.
 */
package kd.bos.db.temptable.pk.cleaner;

import java.util.List;
import java.util.Map;

import kd.bos.context.OperationContextCreator;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.db.temptable.pk.registry.db.DBInstanceClear;
import kd.bos.db.temptable.pk.registry.db.PKTempTableDBRegistry;
import kd.bos.db.temptable.pk.stats.PKTempTableStats;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ThreadLocals;

public class PKTempTableDBRegistryClearService implements Runnable {
	private static final Log log = LogFactory.getLog(PKTempTableDBRegistryClearService.class);

	@Override
	public void run() {
		try {
			// Only InterruptedException is caught below, so this exception ends the thread.
			if (PKTempTableConfig.getRegistryType() != PKTempTableRegistry.RegistryType.db) {
				throw new RuntimeException("PKTempTableDBRegistryClearService start error," + "current instance:" + Instance.getInstanceId()
						+ " PKTempTableRegistryType not DB.");
			}
			OperationContextCreator.getOrCreateForBos();
			if (PKTempTableConfig.getClearStartupDelayMinute() > 0) {
				// The 1L forces long arithmetic so large minute settings do not overflow int.
				Thread.sleep(PKTempTableConfig.getClearStartupDelayMinute() * 1L * 60 * 1000);
			}
			PKTempTableDBRegistry reg = (PKTempTableDBRegistry) PKTempTableRegistry.get();
			while (true) {
				DLock lock = DLock.create(PKTempTableConfig.DLOCK_KEY_CLEAR_SERVICE).fastMode();
				if (!lock.tryLock()) {
					// A node that misses the lock waits a full interval before trying again.
					Thread.sleep(PKTempTableConfig.getClearIntervalMinute() * 1L * 60 * 1000);
					continue;
				}
				long ts = System.currentTimeMillis();
				try {
					for (DBInstanceClear item : reg.getCrashInstancesClear()) {
						item.clear();
						crashNodeStatistics(item.getInstanceMapTableObjects());
					}
				} catch (Exception e) {
					log.warn("Clear pkTempTable error.", e);
				} finally {
					// With a 30-minute interval this is 600000 ms minus the time the clearing
					// took; for example, 120000 ms spent leaves 480000 ms more holding the lock.
					long wait = (PKTempTableConfig.getClearIntervalMinute() * 1L * 60 * 1000 / 3)
							- (System.currentTimeMillis() - ts);
					try {
						if (wait > 0) {
							Thread.sleep(wait);
						}
					} finally {
						lock.unlock();
						// Runs even if the sleep is interrupted, so an interrupted sleep still
						// releases the lock and thread locals before the thread ends.
						ThreadLocals.release();
					}
				}
				// Tops the round up to one full interval from ts: with 30 minutes total and 10
				// already spent holding the lock, it sleeps 20 more.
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

	/**
	 * Adds one crash and the released table count per instance. For example, {2, 5} becomes {3, 5
	 * + n}. ++counts[0] also changes the old array.
	 */
	private void crashNodeStatistics(Map<String, List<PKTempTablePooledObject>> instanceMapTableObjects) {
		Map<String, Integer[]> crashNode = PKTempTableStats.getCrashNode();
		for (Map.Entry<String, List<PKTempTablePooledObject>> entry : instanceMapTableObjects.entrySet()) {
			String instanceId = entry.getKey();
			List<PKTempTablePooledObject> releaseObjs = entry.getValue();
			if (crashNode.containsKey(instanceId)) {
				Integer[] counts = crashNode.get(instanceId);
				crashNode.put(instanceId, new Integer[] { ++counts[0], counts[1] + releaseObjs.size() });
			} else {
				crashNode.put(instanceId, new Integer[] { 1, releaseObjs.size() });
			}
		}
	}
}
