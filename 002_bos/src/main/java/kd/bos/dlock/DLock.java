package kd.bos.dlock;

/**
 * A lock shared by all nodes of the cluster. One DLock object stands for one would-be holder: two objects of the same
 * key exclude each other, in one JVM or in two. Only the thread that took the lock may unlock it.
 */
public abstract class DLock {
    protected final String key;
    protected final String description;
    protected final boolean reentrant;

    protected DLock(String key, String description, boolean reentrant) {
        this.key = key;
        this.description = description;
        this.reentrant = reentrant;
    }

    /**
     * A reentrant lock kept where the system property dlock.type says (a {@link DLockType} name, default redis).
     */
    public static DLock create(String key) {
        DLockType type = DLockType.valueOf(System.getProperty("dlock.type", DLockType.redis.name()));
        return DLockFactory.getDLockerManager(type).createLock(key, key, true);
    }

    /**
     * The locks here already take the short way (one ZooKeeper node, or one Redis key, per holder), so this gives
     * the lock unchanged.
     */
    public DLock fastMode() {
        return this;
    }

    /**
     * Waits as long as it takes.
     */
    public abstract void lock();

    /**
     * Takes the lock if it is free now.
     */
    public boolean tryLock() {
        return tryLock(0);
    }

    /**
     * Waits up to waitMillis for the lock; false when it was not had in that time (or the wait was interrupted, the
     * thread's interrupt flag then being set again).
     */
    public abstract boolean tryLock(long waitMillis);

    /**
     * @throws IllegalMonitorStateException when the current thread does not hold the lock
     */
    public abstract void unlock();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[key=" + key + ", description=" + description + "]";
    }
}
