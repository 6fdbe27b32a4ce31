/*
 * Checks the distributed locks against an in-process ZooKeeper and the machine's Redis: two
 * holders of one key exclude each other, a reentrant Redis lock stays held until every acquisition
 * is released, and DLockUtil reports this JVM's instance as alive. ZooKeeper must be started
 * before any lock manager is used, which the BeforeAll method does.
 */
package kd.bos.dlock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.instance.Instance;
import kd.bos.util.TestZooKeeper;

/**
 * Two DLock objects of one key stand for two holders, as on two nodes. ZooKeeper is in-process; Redis is the
 * machine's (system property redis.url, default 127.0.0.1:6379).
 */
class DLockTest {
    @BeforeAll
    static void startZooKeeper() throws Exception {
        TestZooKeeper.start();
    }

    private static void assertMutualExclusion(DLockType type) throws Exception {
        // The nanoTime part makes the key new on every run, so a lock left in Redis or ZooKeeper
        // by an earlier run cannot make the first tryLock fail.
        String key = "/test/dlock/" + type + "/" + System.nanoTime() + "/";
        DLock first = DLockFactory.getDLockerManager(type).createLock(key, "first", true);
        DLock second = DLockFactory.getDLockerManager(type).createLock(key, "second", true);

        // The first holder takes the lock on the test thread, waiting up to 5000, and keeps it
        // until the unlock below.
        assertTrue(first.tryLock(5000));
        // the other holder tries from a thread of its own, as locks belong to threads
        assertFalse(CompletableFuture.supplyAsync(() -> second.tryLock(300)).get(10, TimeUnit.SECONDS));

        first.unlock();
        // The second holder locks and unlocks inside one task so both calls run on the same pool
        // thread, which owns the lock.
        CompletableFuture<Boolean> secondGot = CompletableFuture.supplyAsync(() -> {
            boolean got = second.tryLock(5000);
            if (got) {
                second.unlock();
            }
            return got;
        });
        assertTrue(secondGot.get(10, TimeUnit.SECONDS));
    }

    @Test
    void zookeeperLocksExcludeEachOther() throws Exception {
        assertMutualExclusion(DLockType.zookeeper);
    }

    @Test
    void redisLocksExcludeEachOther() throws Exception {
        assertMutualExclusion(DLockType.redis);
    }

    @Test
    void aReentrantRedisLockIsFreeOnlyAfterTheLastUnlock() throws Exception {
        String key = "/test/dlock/reentrant/" + System.nanoTime();
        DLock lock = DLockFactory.getDLockerManager(DLockType.redis).createLock(key, "reentrant", true);
        DLock other = DLockFactory.getDLockerManager(DLockType.redis).createLock(key, "other", true);

        // Both calls run on the test thread on one object, so the second succeeds only because the
        // lock is reentrant and counts two acquisitions.
        assertTrue(lock.tryLock());
        assertTrue(lock.tryLock());
        lock.unlock();
        // One unlock of two leaves the lock held, so the other holder, asking from another thread,
        // is refused.
        assertFalse(CompletableFuture.supplyAsync(other::tryLock).get(10, TimeUnit.SECONDS));
        lock.unlock();
        assertTrue(other.tryLock(5000));
        other.unlock();
    }

    @Test
    void aConnectedInstanceIsAliveAndAnUnknownOneIsNot() throws Exception {
        // Registration of this instance may lag behind startup, so the loop polls every 100 until
        // it is alive or about ten seconds have passed, and the assertion reports the outcome.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!DLockUtil.isInstanceAlive(Instance.getInstanceId()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(DLockUtil.isInstanceAlive(Instance.getInstanceId()));
        assertFalse(DLockUtil.isInstanceAlive("no-such-instance"));
    }
}
