package kd.bos.db.blinking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;

import redis.clients.jedis.Jedis;

/**
 * A slave is up to date for a table once its position ("s-<bizDbKey>-<table>") has reached the table's position
 * ("o-<table>") in the Redis hash the sync service keeps (the machine's Redis).
 */
class BlinkingAWaitTablesSyncTest {
    private static final String HASH = "blinking-table-position";
    private static final String TABLE = "t_blink_" + System.nanoTime();
    private static final DBConfig CONF = DBConfig.of("bt", "ba", "basedata", DBType.MySQL, "127.0.0.1", 3306, "test",
            null, "root", "", null, 1, true);

    @BeforeAll
    static void configure() {
        System.setProperty("blinking.enable", "true");
        System.setProperty("blinking.redis.url", "127.0.0.1:6379");
        System.setProperty("blinking.sync.timeout", "1");
        System.setProperty("blinking.bizdbkey.bt.ba.basedata", "slave1");
    }

    @AfterAll
    static void clean() {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.hdel(HASH, "o-" + TABLE, "s-slave1-" + TABLE);
        }
    }

    private static boolean isLast(String tablePosition, String slavePosition) {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.hset(HASH, "o-" + TABLE, tablePosition);
            jedis.hset(HASH, "s-slave1-" + TABLE, slavePosition);
        }
        return BlinkingAWaitFactory.getBlinkingAWaitor().isLastAt(CONF, Collections.singleton(TABLE));
    }

    @Test
    void aSlaveBehindTheTableIsNotLatestAndOneThatCaughtUpIs() {
        assertFalse(isLast("0000000200", "0000000100"));
        assertTrue(isLast("0000000200", "0000000200"));
        assertTrue(isLast("0000000200", "0000000300"));
    }

    /**
     * A sync-table set of one table narrows the tables: an unlisted one is never synced to the slave.
     */
    @Test
    void aTableOutsideTheSyncTablesIsNotLatest() {
        System.setProperty("blinking.synctables.bt.ba.basedata", "t_other");
        try {
            assertFalse(isLast("0000000200", "0000000200"));
        } finally {
            System.clearProperty("blinking.synctables.bt.ba.basedata");
        }
    }
}
