/*
 * Holds the archive route key for the current thread as a stack of nested contexts. Creating a
 * context makes it current, and close brings back the context that was current before it, so
 * nested contexts must be closed in reverse order.
 */
package kd.bos.db.archive;

import kd.bos.util.ThreadLocals;

/**
 * 执行归档操作时的上下文
 */
public final class WriteArchiveContext implements AutoCloseable {
    private static final ThreadLocal<WriteArchiveContext> thWritable = ThreadLocals.create();
    /**
     * Field initializers run before the constructor body sets the thread-local, so this captures
     * the previously current context, or null.
     */
    private final WriteArchiveContext parent = thWritable.get();
    private final String routeKey;

    /**
     * @param routeKey 归档路由键
     */
    public static WriteArchiveContext create(String routeKey) {
        return new WriteArchiveContext(routeKey);
    }

    /**
     * 取得当前线程上的上下文
     *
     * @return 当前上下文，若当前线程上无上下文将返回null值。
     */
    public static WriteArchiveContext get() {
        return thWritable.get();
    }

    /**
     * 归档路由键
     */
    private WriteArchiveContext(String routeKey) {
        // A null key throws here; " Arch01 " is stored as "arch01".
        this.routeKey = routeKey.trim().toLowerCase();
        thWritable.set(this);
    }

    /**
     * 归档路由键
     */
    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public void close() {
        if (parent == null) thWritable.remove();
        else thWritable.set(parent);
    }
}
