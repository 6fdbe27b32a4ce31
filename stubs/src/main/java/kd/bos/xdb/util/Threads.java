/*
 * Stand-in for the sharding engine: preparing work for another thread.
 */
package kd.bos.xdb.util;

public final class Threads {

    private Threads() {
    }

    /**
     * The stand-in carries nothing across threads: the task is returned as it is.
     */
    public static Runnable wrapRunnable(Runnable r) {
        return r;
    }
}
