/*
 * Tests ConfigurationUtil against the in-process configuration centre: an integer observer first
 * gets the current value and then each published change, a key published in the centre shows up as
 * a system property until it is deleted, and a change listener hears only changes.
 * TestZooKeeper.publish plays another node of the cluster.
 */
package kd.bos.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigurationUtilTest {
    @BeforeAll
    static void startZooKeeper() throws Exception {
        TestZooKeeper.start();
    }

    @Test
    void anObserverGetsTheCurrentValueThenEveryChangeInTheCentre() throws Exception {
        BlockingQueue<Integer> seen = new LinkedBlockingQueue<>();
        // The key is unset, so the observer's first value is the default 3.
        ConfigurationUtil.observeInteger("test.config.size", 3, seen::add);
        assertEquals(3, seen.poll(5, TimeUnit.SECONDS));

        // After the publish the observer gets 7, and a plain read returns 7 rather than the
        // default 3.
        TestZooKeeper.publish("test.config.size", "7");
        assertEquals(7, seen.poll(10, TimeUnit.SECONDS));
        assertEquals(7, ConfigurationUtil.getInteger("test.config.size", 3));
    }

    /**
     * A property published in the centre is a system property, whether anyone observes it or not, until it is deleted.
     */
    @Test
    void aPublishedPropertyIsASystemPropertyUntilDeleted() throws Exception {
        // An unrelated key is read so ConfigurationUtil is in use, while nobody observes the
        // published key.
        ConfigurationUtil.getString("test.config.other", null);
        TestZooKeeper.publish("test.config.published", "yes");
        // Waits up to 100 polls of 100, about ten seconds, for the change to arrive.
        for (int i = 0; i < 100 && System.getProperty("test.config.published") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("yes", System.getProperty("test.config.published"));

        // Publishing null deletes the node, after which the system property must be removed.
        TestZooKeeper.publish("test.config.published", null);
        for (int i = 0; i < 100 && System.getProperty("test.config.published") != null; i++) {
            Thread.sleep(100);
        }
        assertNull(System.getProperty("test.config.published"));
    }

    @Test
    void aChangeListenerGetsKeyAndNewValueButNothingAtRegistration() throws Exception {
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        ConfigurationUtil.observeChange("test.config.watcher", (key, newValue) -> seen.add(key + "=" + newValue));

        TestZooKeeper.publish("test.config.watcher", "new");
        assertEquals("test.config.watcher=new", seen.poll(10, TimeUnit.SECONDS));
        // The queue holds nothing else, so registration added no entry and the single publish gave
        // exactly one event.
        assertEquals(0, seen.size());
    }
}
