/*
 * Shared base for the sharding notifiers: a notification is a string written to a ZooKeeper node
 * under the cluster's common property path, with the connection taken from the configUrl system
 * property. fireLimit serializes writers through a distributed lock for each notification kind,
 * and it falls back to an unlocked write when the lock cannot be taken. getAllNodes lists the
 * instance names registered for the cluster, which subclasses use to check which instances have
 * seen a notification.
 */
package kd.bos.db.sharding;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class ZKWatchValueNotifier {

    protected final static Log log = LogFactory.getLog(ZKWatchValueNotifier.class);

    private final static String ZK_URL = System.getProperty("configUrl");
    /**
     * The trailing slash makes a watcher key such as xdb.sharding.table.rw.watcher a direct child
     * node of the common property path.
     */
    private final static String ZK_WATCHER_ROOT_PATH =
            ConfigUtils.getCommonPropertyPath(Instance.getClusterName()) + "/";
    protected final static long LOCK_TIMEOUT = 5000;
    protected final static int RETRY_COUNT = 3;

    protected static void setZKWatchValue(String key, String value) {
        try {
            String fullPath = ZK_WATCHER_ROOT_PATH + key;
            CuratorFramework zkClient = ZKFactory.getZKClient(ZK_URL);
            // Creates the node on first use and overwrites its data afterwards; the bytes use the
            // platform default charset.
            if (zkClient.checkExists().forPath(fullPath) == null) {
                zkClient.create().forPath(fullPath, value.getBytes());
            } else {
                zkClient.setData().forPath(fullPath, value.getBytes());
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    protected static Set<String> getAllNodes() {
        try {
            String path =
                    ZKFactory.getZkRootPath(ZK_URL) + Instance.getClusterName() + "/runtime/monitor/nodes";
            CuratorFramework client = ZKFactory.getZKClient(ZK_URL);
            List<String> nodeList = client.getChildren().forPath(path);
            Set<String> allNodes = new HashSet<>();
            nodeList.forEach(item -> {
                // Keeps the text before the first '(' so a child named n1(x) counts as n1;
                // duplicate prefixes collapse in the set.
                allNodes.add(item.split("\\(")[0]);
            });
            return allNodes;
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    // =========== fire limit
    protected static void fireLimit(String lockKey, String watcherKey, String value) {
        boolean fired = false;
        // 重试三次
        DLock lock = DLock.create(lockKey);
        // There are at most RETRY_COUNT waits of LOCK_TIMEOUT each before the unlocked fallback
        // write below.
        for (int tryTimes = 0; tryTimes < RETRY_COUNT; tryTimes++) {
            boolean locked = lock.tryLock(LOCK_TIMEOUT);
            if (locked) {
                try {
                    setZKWatchValue(watcherKey, value);
                    fired = true;
                } finally {
                    lock.unlock();
                }
                // Success ends the retries. An exception from the write still propagates after the
                // unlock and skips the fallback.
                break;
            }
        }
        if (!fired) { // 如果实在触发不了, 只好自己先改了
            setZKWatchValue(watcherKey, value);
        }

    }

}
