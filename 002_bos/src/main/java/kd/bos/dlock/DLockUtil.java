package kd.bos.dlock;

import kd.bos.exception.KDExceptionKit;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * Helpers around the cluster's locks.
 */
public class DLockUtil {
    /**
     * Whether the instance is alive: its node under {@code <root><cluster>/runtime/monitor/nodes} in the ZooKeeper of
     * the system property configUrl exists. That node is ephemeral, made by the instance's ZooKeeper client
     * ({@link ZKFactory#getZKClient}), and goes when the instance's session ends.
     */
    public static boolean isInstanceAlive(String instanceId) {
        String zkUrl = System.getProperty("configUrl");
        String path = ZKFactory.getZkRootPath(zkUrl) + Instance.getClusterName() + "/runtime/monitor/nodes/" + instanceId;
        try {
            return ZKFactory.getZKClient(zkUrl).checkExists().forPath(path) != null;
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }
}
