/*
 * Takes and releases the lock with single Redis commands and keeps it alive through one shared
 * renewer thread. tryLock stores a fresh value with SET NX PX, and on success records the owner
 * thread, the value and a hold count, then adds the lock to held. The renewer runs renewAll over
 * held every LEASE_MILLIS / 3. unlock counts holds down, and at zero it drops the lock from held
 * and deletes the key only if the key still bears that value.
 */
package kd.bos.dlock;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;

import redis.clients.jedis.params.SetParams;

/**
 * A lock in the Redis of the system property redis.url (default 127.0.0.1:6379): the key {@code dlock:<key>} set
 * with NX and a lease of {@link #LEASE_MILLIS}, its value naming the holder. While held, the lease is renewed every
 * third of its length, so a lock outlives its lease only on a node that is alive; the lock of a dead node is free once
 * its lease runs out.
 */
class RedisDLock extends DLock {
    private static final Log log = LogFactory.getLog(RedisDLock.class);
    private static final String REDIS_URL = System.getProperty("redis.url", "127.0.0.1:6379");
    /**
     * The renewer below extends this lease every 10000 ms.
     */
    private static final long LEASE_MILLIS = 30_000;
    private static final long RETRY_MILLIS = 100;
    /**
     * Compares and extends in one script, so a holder whose key has passed to another does not
     * extend the other's lease.
     */
    private static final String RENEW_SCRIPT =
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('pexpire', KEYS[1], ARGV[2]) else return 0 end";
    /**
     * Deletes only a key that still holds this holder's value, so an unlock after the lease ran
     * out leaves a new holder's lock alone.
     */
    private static final String RELEASE_SCRIPT =
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

    /**
     * The locks held in this JVM, which renewAll walks.
     */
    private static final Set<RedisDLock> held = ConcurrentHashMap.newKeySet();
    /**
     * A daemon thread, so the renewer does not keep the JVM running.
     */
    private static final ScheduledExecutorService renewer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "DLock-redis-renewer");
        t.setDaemon(true);
        return t;
    });

    static {
        renewer.scheduleWithFixedDelay(RedisDLock::renewAll, LEASE_MILLIS / 3, LEASE_MILLIS / 3, TimeUnit.MILLISECONDS);
    }

    private final String redisKey;
    /**
     * Any thread calling tryLock or unlock reads owner, and the renewer reads token; holds is
     * changed only by the holding thread.
     */
    private volatile Thread owner;
    private volatile String token;
    private int holds;

    RedisDLock(String key, String description, boolean reentrant) {
        super(key, description, reentrant);
        this.redisKey = "dlock:" + key;
    }

    @Override
    public void lock() {
        // An interrupt does not end the wait; the thread's interrupt flag is set again once the lock is had.
        boolean interrupted = false;
        // With this wait, tryLock returns false only when its sleep was interrupted.
        // Thread.interrupted clears the flag it set again, so the next sleep does not fail at
        // once.
        while (!tryLock(Long.MAX_VALUE)) {
            interrupted |= Thread.interrupted();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean tryLock(long waitMillis) {
        Thread current = Thread.currentThread();
        // A second take by the reentrant owner only counts up, with no Redis call.
        if (reentrant && owner == current) {
            holds++;
            return true;
        }
        // A new random value on each attempt lets release and renewal tell this holder from any
        // other.
        String value = UUID.randomUUID() + ":" + current.getName();
        // The cap keeps the deadline from overflowing, since now plus Long.MAX_VALUE would wrap
        // negative and end the wait at once.
        long deadline = System.currentTimeMillis() + Math.min(waitMillis, Long.MAX_VALUE / 2);
        while (true) {
            try (JedisClient client = new JedisClient(REDIS_URL)) {
                // NX makes the SET succeed only when the key is absent; any reply but OK means
                // another holds it.
                if ("OK".equals(client.set(redisKey, value, SetParams.setParams().nx().px(LEASE_MILLIS)))) {
                    // token is set before the lock joins held, so the renewer finds its value.
                    token = value;
                    owner = current;
                    holds = 1;
                    held.add(this);
                    return true;
                }
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                // A waitMillis of 0 makes exactly one attempt.
                return false;
            }
            try {
                Thread.sleep(Math.min(RETRY_MILLIS, remaining));
            } catch (InterruptedException e) {
                current.interrupt();
                return false;
            }
        }
    }

    @Override
    public void unlock() {
        if (owner != Thread.currentThread()) {
            throw new IllegalMonitorStateException("Not the holder of " + this);
        }
        // After two takes, the first unlock leaves holds at 1 and keeps the key.
        if (--holds > 0) {
            return;
        }
        // Leaving held and clearing token first stops the renewer from extending a key that is
        // being deleted.
        held.remove(this);
        String value = token;
        owner = null;
        token = null;
        try (JedisClient client = new JedisClient(REDIS_URL)) {
            client.eval(RELEASE_SCRIPT, Collections.singletonList(redisKey), Collections.singletonList(value));
        }
    }

    private static void renewAll() {
        for (RedisDLock lock : held) {
            String value = lock.token;
            if (value == null) {
                continue;
            }
            try (JedisClient client = new JedisClient(REDIS_URL)) {
                // Each renewal opens its own client, and a failure is logged while the other locks
                // are still renewed.
                client.eval(RENEW_SCRIPT, Collections.singletonList(lock.redisKey),
                        Arrays.asList(value, String.valueOf(LEASE_MILLIS)));
            } catch (Exception e) {
                log.warn("Renewing the lease of " + lock + " failed.", e);
            }
        }
    }
}
