/*
 * Tests sharding notices that ShardingManager spreads through ZooKeeper after XDB is set up once
 * for the class. A reload notice must reach a listener on DBShardingConfigNotifier carrying the
 * tenant and account of the thread's request context and the entity name. A read/write limit on a
 * table closes that table and its shards, while other tables stay open. The value the limit
 * returns lets DBTableRWNotifier confirm that the live nodes, this one included, have seen it. A
 * paused task is paused for the shards of its table too.
 */
package kd.bos.db.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.configchanged.DBShardingConfigInfo;
import kd.bos.db.sharding.configchanged.DBShardingConfigNotifier;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.dlock.DLockUtil;
import kd.bos.instance.Instance;
import kd.bos.util.TestZooKeeper;

/**
 * Cluster-wide sharding notices: written to a watched ZooKeeper node under a Redis lock; receipts of table read/write
 * changes are kept in the Redis cache (the machine's Redis).
 */
class ShardingNotifierTest {
    @BeforeAll
    static void setupXDB() throws Exception {
        TestZooKeeper.start();
        ShardingManager.get().setupXDB(5000);
        // this node is listed among the cluster's live nodes once its ZooKeeper session has registered it
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls every 100 ms for at most 10 seconds. If the deadline passes, setup carries on
        // regardless, and the confirmation test, which expects this instance among the notified
        // nodes, may then fail.
        while (!DLockUtil.isInstanceAlive(Instance.getInstanceId()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
    }

    @Test
    void aReloadFiredOnOneNodeReachesTheObserverThroughZooKeeper() throws Exception {
        BlockingQueue<DBShardingConfigInfo> received = new LinkedBlockingQueue<>();
        // Every notice received is queued, so the test thread can wait for it with a timeout.
        DBShardingConfigNotifier.registReloadShardingConfigListener(received::add);

        try (AutoCloseable ctx = new RequestContextInfo("t1", "shard-reload").setupThreadRequestContext()) {
            ShardingManager.get().notifyReloadShardingConfig("sh_entity");
        }
        // poll returns null if nothing arrives within 10 seconds, so a lost notice shows up as a
        // NullPointerException on the next line.
        DBShardingConfigInfo info = received.poll(10, TimeUnit.SECONDS);
        assertEquals("t1", info.getTenantId());
        assertEquals("shard-reload", info.getAccountId());
        assertEquals("sh_entity", info.getEntityName());
    }

    @Test
    void aClosedTableIsClosedForAllItsShardsAndConfirmedByTheLiveNodes() throws Exception {
        try (AutoCloseable ctx = new RequestContextInfo("t1", "shard-rw").setupThreadRequestContext()) {
            String value = ShardingManager.get().notifyLimitTableRW("T_SH", false);
            // The limit set on T_SH also holds for the lower-case shard name t_sh$1. Passing false
            // closes reads as well as writes, as the next check shows.
            assertFalse(DBShardingRuntime.get().canWriteTable("t_sh$1"));
            assertFalse(DBShardingRuntime.get().candReadTable("T_SH"));
            assertTrue(DBShardingRuntime.get().canWriteTable("t_other"));

            // Looks up, by entity, table and the value returned above, which nodes have
            // acknowledged this particular limit notice.
            ZKWatichConfirmNotifier confirm = DBTableRWNotifier.confirmNotifierTableRW("sh_entity", "T_SH", value);
            assertTrue(confirm.isConfirmAll());
            assertTrue(confirm.getHasNotifier().contains(Instance.getInstanceId()));
        }
    }

    @Test
    void aPausedTaskIsPausedForAllShardsOfItsTable() throws Exception {
        try (AutoCloseable ctx = new RequestContextInfo("t1", "shard-task").setupThreadRequestContext()) {
            ShardingManager.get().notifyLimitTaskPaused(true, "T_TASK");
            // Pausing T_TASK also pauses its shard t_task$2, while an unrelated table stays
            // unpaused.
            assertTrue(ShardTaskRuntime.get().isTaskPaused("t_task$2"));
            assertFalse(ShardTaskRuntime.get().isTaskPaused("t_other"));
        }
    }
}
