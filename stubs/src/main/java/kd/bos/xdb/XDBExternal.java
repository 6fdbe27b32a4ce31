/*
 * Stand-in for the sharding engine: the services the platform lends it (transactions, SQL on a route).
 */
package kd.bos.xdb;

import java.sql.ResultSet;
import java.util.function.Consumer;

import kd.bos.xdb.util.Closeable;

/**
 * One instance serves one engine operation. The stand-in engine moves no shard data, so it never asks for one.
 */
public abstract class XDBExternal {

    /**
     * Whether the engine refuses transactions altogether; the stand-in engine never does.
     */
    public static boolean isNotSupportedAlways() {
        return false;
    }

    public abstract void close();

    public abstract void markRollback();

    protected abstract void doRequiresNew(String tag);

    protected abstract void doNotSupported(String tag);

    protected abstract void addCloseableListener(Closeable c);

    protected abstract boolean doExecute(String dbRoute, String sql, Object[] params);

    protected abstract void doQuery(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer);

    public abstract boolean isUseTheSameDatabase(String... dbRoutes);
}
