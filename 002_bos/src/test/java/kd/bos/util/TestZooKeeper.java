package kd.bos.util;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * One in-process ZooKeeper for all tests of the JVM, named by the system property configUrl, holding the
 * configuration centre's node of the cluster's common properties. Several classes read configUrl once, when they
 * load, so tests that need ZooKeeper call {@link #start()} before they touch them, and the server stays up until the
 * JVM ends.
 */
public final class TestZooKeeper {
    private static TestingServer server;

    private TestZooKeeper() {
    }

    /**
     * Starts the server unless configUrl already names one; returns configUrl.
     */
    public static synchronized String start() throws Exception {
        if (System.getProperty("configUrl") == null) {
            server = new TestingServer(true);
            System.setProperty("configUrl", server.getConnectString());
            ZKFactory.getZKClient(server.getConnectString()).create().creatingParentsIfNeeded()
                    .forPath(ConfigUtils.getCommonPropertyPath(Instance.getClusterName()));
        }
        return System.getProperty("configUrl");
    }

    /**
     * Publishes the value of a key in the configuration centre, as another node of the cluster would; null deletes it.
     */
    public static void publish(String key, String value) throws Exception {
        CuratorFramework client = ZKFactory.getZKClient(start());
        String path = ConfigUtils.getCommonPropertyPath(Instance.getClusterName()) + "/" + key;
        if (value == null) {
            client.delete().quietly().forPath(path);
        } else if (client.checkExists().forPath(path) == null) {
            client.create().forPath(path, value.getBytes(StandardCharsets.UTF_8));
        } else {
            client.setData().forPath(path, value.getBytes(StandardCharsets.UTF_8));
        }
    }
}
