/*
 * Wraps a Curator lock recipe behind DLock. The constructor builds the ZooKeeper path and picks
 * the recipe once, and lock, tryLock and unlock each forward to it, turning its checked exceptions
 * into unchecked ones. A reentrant lock uses InterProcessMutex, which lets the thread holding it
 * acquire it again. Otherwise it uses InterProcessSemaphoreMutex, which does not. Each unlock is
 * meant to pair with a successful lock or tryLock.
 */
package kd.bos.dlock;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;

import kd.bos.exception.KDExceptionKit;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * A lock in the ZooKeeper of the system property configUrl, under {@code <root><cluster>/dlock/<key>}. A holder's
 * node is ephemeral, so the lock of a node that dies is freed when its session ends.
 */
class ZKDLock extends DLock {
    private final InterProcessLock mutex;

    ZKDLock(String key, String description, boolean reentrant) {
        super(key, description, reentrant);
        String zkUrl = System.getProperty("configUrl");
        CuratorFramework client = ZKFactory.getZKClient(zkUrl);
        // The key's slashes are trimmed so the path has no doubled or trailing slash; for example
        // "/order/1/" becomes "order/1".
        String path = ZKFactory.getZkRootPath(zkUrl) + Instance.getClusterName() + "/dlock/" + trimSlashes(key);
        this.mutex = reentrant ? new InterProcessMutex(client, path) : new InterProcessSemaphoreMutex(client, path);
    }

    /**
     * Returns the key without leading and trailing slashes. A key of only slashes, such as "//",
     * moves begin to 2, leaves end at 2, and so becomes empty.
     */
    private static String trimSlashes(String key) {
        int begin = 0;
        int end = key.length();
        while (begin < end && key.charAt(begin) == '/') {
            begin++;
        }
        while (end > begin && key.charAt(end - 1) == '/') {
            end--;
        }
        return key.substring(begin, end);
    }

    @Override
    public void lock() {
        try {
            mutex.acquire();
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    public boolean tryLock(long waitMillis) {
        try {
            // Returns false when the lock is not acquired within waitMillis.
            return mutex.acquire(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    public void unlock() {
        try {
            mutex.release();
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }
}
