package kd.bos.dlock;

/**
 * Creates the locks of one {@link DLockType}.
 */
public interface DLockManager {
    /**
     * @param key         the lock's name; locks of the same key exclude each other on all nodes
     * @param description what the lock is for, shown by toString
     * @param reentrant   whether the thread holding the lock may take it again (and must then unlock as often)
     */
    DLock createLock(String key, String description, boolean reentrant);
}
