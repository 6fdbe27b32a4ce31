/*
 * Stand-in for the sharding engine: the connection holder the current thread works with.
 */
package kd.bos.xdb.datasource;

import kd.bos.xdb.ParallelConnectionHolder;

public final class ConnectionProvider {
    private static final ConnectionProvider instance = new ConnectionProvider();
    private final ThreadLocal<ParallelConnectionHolder> holder = new ThreadLocal<>();

    private ConnectionProvider() {
    }

    public static ConnectionProvider get() {
        return instance;
    }

    /**
     * The holder of the extension context set up on this thread (kd.bos.xdb.ext.ExtContext#setupThread), or null.
     */
    public ParallelConnectionHolder getConnectionHolder() {
        return holder.get();
    }

    /**
     * Sets this thread's holder and returns the one it replaces.
     */
    public ParallelConnectionHolder setConnectionHolder(ParallelConnectionHolder h) {
        ParallelConnectionHolder old = holder.get();
        if (h == null) {
            holder.remove();
        } else {
            holder.set(h);
        }
        return old;
    }
}
