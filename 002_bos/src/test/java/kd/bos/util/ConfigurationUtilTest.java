package kd.bos.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.instance.Instance;

class ConfigurationUtilTest {
    /**
     * Another node of the cluster, writing the configuration centre with a client of its own.
     */
    private static CuratorFramework otherNode;

    @BeforeAll
    static void startZooKeeper() throws Exception {
        otherNode = CuratorFrameworkFactory.newClient(TestZooKeeper.start(), new RetryOneTime(100));
        otherNode.start();
    }

    @AfterAll
    static void stopOtherNode() {
        otherNode.close();
    }

    private static void setInCentre(String key, String value) throws Exception {
        String path = ConfigUtils.getCommonPropertyPath(Instance.getClusterName()) + "/" + key;
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        if (otherNode.checkExists().forPath(path) == null) {
            otherNode.create().creatingParentsIfNeeded().forPath(path, data);
        } else {
            otherNode.setData().forPath(path, data);
        }
    }

    @Test
    void anObserverGetsTheCurrentValueThenEveryChangeInTheCentre() throws Exception {
        BlockingQueue<Integer> seen = new LinkedBlockingQueue<>();
        ConfigurationUtil.observeInteger("test.config.size", 3, seen::add);
        assertEquals(3, seen.poll(5, TimeUnit.SECONDS));

        setInCentre("test.config.size", "7");
        assertEquals(7, seen.poll(10, TimeUnit.SECONDS));
        assertEquals(7, ConfigurationUtil.getInteger("test.config.size", 3));
    }

    @Test
    void theCentresValueIsTheCurrentValueAtRegistration() throws Exception {
        setInCentre("test.config.flag", "true");
        BlockingQueue<Boolean> seen = new LinkedBlockingQueue<>();
        ConfigurationUtil.observeBoolean("test.config.flag", false, seen::add);
        assertEquals(Boolean.TRUE, seen.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void aChangeListenerGetsKeyAndNewValueButNothingAtRegistration() throws Exception {
        setInCentre("test.config.watcher", "old");
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        ConfigurationUtil.observeChange("test.config.watcher", (key, newValue) -> seen.add(key + "=" + newValue));

        setInCentre("test.config.watcher", "new");
        assertEquals("test.config.watcher=new", seen.poll(10, TimeUnit.SECONDS));
        assertEquals(0, seen.size());
    }
}
