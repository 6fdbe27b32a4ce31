/*
 * Calls the registry heartbeat once per configured period in an endless loop, after first waiting
 * one period. It exits at once under the ZooKeeper registry and ends on interruption.
 */
package kd.bos.db.temptable.pk.cleaner;

import kd.bos.context.OperationContextCreator;
import kd.bos.db.pktemptable.utils.PKTempTableThreadUtils;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PKTempTableDBRegistryHeartbeatService implements Runnable {

	private static final Log log = LogFactory.getLog(PKTempTableDBRegistryHeartbeatService.class);

	@Override
	public void run() {

		OperationContextCreator.getOrCreateForBos();
		String instanceId = Instance.getInstanceId();
		if (PKTempTableConfig.getRegistryType() == PKTempTableRegistry.RegistryType.zookeeper) {
			log.warn("DBInstanceTable instance:" + instanceId
					+ " pktemp registry type is zookeeper,PKTempTableDBRegistryHeartbeatService not run.");
			return;
		}

		try {
			// do not check on startup
			Thread.sleep(PKTempTableConfig.getHeartbeatMinute() * 60 * 1000);
		} catch (InterruptedException e) {
			log.warn("DBInstanceTable instanceId:" + instanceId
					+ " delay start PKTempTableDBRegistryHeartbeatService fail,thread interrupted.");
			return;
		}

		while (true) {

			PKTempTableThreadUtils.resetThread(); // 初始化ThreadLocal变量

			long startMillisecond = System.currentTimeMillis();
			// Deadline for this beat: with a 1-minute period, a heartbeat that takes 200 ms leaves
			// a 59800 ms sleep.
			long endMillisecond = startMillisecond + (PKTempTableConfig.getHeartbeatMinute() * 60 * 1000);
			try {
				PKTempTableRegistry.get().heartbeat();
				long current = System.currentTimeMillis();
				if (current >= endMillisecond) {
					log.warn("DBInstanceTable DBRegistryHeartbeat one time use " + (current - startMillisecond)
							+ " ms");
					// An overrun skips the sleep and starts the next beat immediately.
					continue;
				}
				Thread.sleep(endMillisecond - current);
			} catch (Exception e) {

				log.warn("DBInstanceTable update instance:" + instanceId + " lastHeartbeatTime exception,msg="
						+ e.getMessage(), e);

				// Any other failure is only logged. Because the sleep is skipped, the next beat is
				// tried right away, while an interrupt ends the thread.
				if (e instanceof InterruptedException) {
					return;
				}
			}
		}
	}
}
