/*
 * Registers a listener with DBArchiveConfigNotifier and fires a reload of bd_material under tenant
 * t1 and account a1. It then waits up to ten seconds for the notice, which must carry that tenant,
 * account and entity, plus this JVM's instance id. The test ZooKeeper is started before all tests,
 * because the notice travels through it.
 */
package kd.bos.db.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.configchanged.DBArchiveConfigInfo;
import kd.bos.db.archive.configchanged.DBArchiveConfigNotifier;
import kd.bos.instance.Instance;
import kd.bos.util.TestZooKeeper;

/**
 * A reload fired under one account reaches the observers of every node through the watched ZooKeeper node (the
 * notifier's lock is a Redis lock: the machine's Redis).
 */
class DBArchiveConfigNotifierTest {
    @BeforeAll
    static void startZooKeeper() throws Exception {
        TestZooKeeper.start();
    }

    @Test
    void aFiredReloadReachesTheObserverWithItsTenantAccountAndEntity() throws Exception {
        BlockingQueue<DBArchiveConfigInfo> received = new LinkedBlockingQueue<>();
        // Registered before firing, so the notice cannot arrive before the listener is in place.
        DBArchiveConfigNotifier.registerReloadArchiveConfigListener(received::add);

        try (AutoCloseable ctx = new RequestContextInfo("t1", "a1").setupThreadRequestContext()) {
            // Only the entity is passed; tenant and account reach the notice from the thread's
            // request context, so the fire happens inside it.
            DBArchiveConfigNotifier.fireReloadArchiveConfig("bd_material");
        }
        // poll returns null on timeout, so a missed notice fails on the next line.
        DBArchiveConfigInfo info = received.poll(10, TimeUnit.SECONDS);
        assertEquals("t1", info.getTenantId());
        assertEquals("a1", info.getAccountId());
        assertEquals("bd_material", info.getEntityName());
        assertEquals(Instance.getInstanceId(), info.getInstanceId());
    }
}
