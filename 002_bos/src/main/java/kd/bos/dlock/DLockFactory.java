package kd.bos.dlock;

/**
 * Hands out the lock manager of a lock type.
 */
public class DLockFactory {
    public static DLockManager getDLockerManager(DLockType type) {
        return type == DLockType.zookeeper ? ZKDLock::new : RedisDLock::new;
    }
}
