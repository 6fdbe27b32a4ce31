package kd.bos.dlock;

/**
 * Where a distributed lock is kept.
 */
public enum DLockType {
    /**
     * In the ZooKeeper named by the system property configUrl.
     */
    zookeeper,
    /**
     * In the Redis named by the system property redis.url (default 127.0.0.1:6379).
     */
    redis
}
