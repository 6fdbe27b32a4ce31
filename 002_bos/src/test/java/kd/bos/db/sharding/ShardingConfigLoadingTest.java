/*
 * Tests how ShardingManager.loadShardingConfigs reports on loading an account's configs, with
 * ZooKeeper started and XDB set up once for the class. A first load returns 0, and a repeat
 * without force returns -1. A forced load returns 0 again. Inside a SkipLoadShardingConfigContext,
 * even a forced load returns -1.
 */
package kd.bos.db.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.RequestContextInfo;
import kd.bos.util.TestZooKeeper;

/**
 * Loading the sharding configs of an account through the loader module (its stand-in has none).
 */
class ShardingConfigLoadingTest {
    @BeforeAll
    static void setupXDB() throws Exception {
        TestZooKeeper.start();
        ShardingManager.get().setupXDB(5000);
    }

    @Test
    void configsAreLoadedOncePerAccountUnlessForcedAndTablesAreOpenAfterwards() throws Exception {
        try (AutoCloseable ctx = new RequestContextInfo("t1", "shard-load").setupThreadRequestContext()) {
            assertEquals(0, ShardingManager.get().loadShardingConfigs(false));
            assertEquals(-1, ShardingManager.get().loadShardingConfigs(false));
            assertEquals(0, ShardingManager.get().loadShardingConfigs(true));
            // With the configs loaded and no limit set, an arbitrary table reads as both readable
            // and writable.
            assertTrue(DBShardingRuntime.get().candReadTable("t_any"));
            assertTrue(DBShardingRuntime.get().canWriteTable("t_any"));
        }
    }

    @Test
    void nothingIsLoadedInsideASkipContext() throws Exception {
        try (AutoCloseable ctx = new RequestContextInfo("t1", "shard-skip").setupThreadRequestContext();
                SkipLoadShardingConfigContext skip = SkipLoadShardingConfigContext.create()) {
            assertEquals(-1, ShardingManager.get().loadShardingConfigs(true));
        }
        try (AutoCloseable ctx = new RequestContextInfo("t1", "shard-skip").setupThreadRequestContext()) {
            // Leaving the skip context restores loading: an unforced load of the same account
            // returns 0, so the skipped call did not mark the account as loaded.
            assertEquals(0, ShardingManager.get().loadShardingConfigs(false));
        }
    }
}
