/*
 * Thread-local marker; while it is open, loadShardingConfigs returns -1 without loading. create()
 * makes the new context current and remembers the previous one, and close() restores that one, so
 * nested contexts must close in reverse order.
 */
package kd.bos.db.sharding;

import kd.bos.util.ThreadLocals;

public class SkipLoadShardingConfigContext implements AutoCloseable {
    private static final ThreadLocal<SkipLoadShardingConfigContext> th = ThreadLocals.create();

    /**
     * The field initializer runs before the constructor body, so the previous context is captured
     * before th.set(this) replaces it.
     */
    private SkipLoadShardingConfigContext parent = th.get();

    private SkipLoadShardingConfigContext() {
        th.set(this);
    }

    @Override
    public void close() {
        th.set(parent);
    }

    public static SkipLoadShardingConfigContext get() {
        return th.get();
    }

    public static SkipLoadShardingConfigContext create() {
        return new SkipLoadShardingConfigContext();
    }

}
