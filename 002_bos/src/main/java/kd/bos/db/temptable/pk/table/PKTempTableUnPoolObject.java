/*
 * A PK temp table that does not use a shared pool: each instance has a pooled-object factory make
 * its own table object and destroys it on release. Factories are cached per type, route key,
 * tenant and account, so tables for the same context share one. Each instance captures the request
 * context at creation, registers with the timeout checker, counts as borrowed and is recorded in a
 * thread-local set. When the creating thread ends under ThreadLifeCycleManager, every table in
 * that set is released.
 */
package kd.bos.db.temptable.pk.table;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObjectFactory;
import kd.bos.db.temptable.pk.stats.PKTempTableStats;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleListener;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.exception.ExceptionUtil;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;

final class PKTempTableUnPoolObject extends AbstractPKTempTable {
    private static final Log log = LogFactory.getLog("DB");
    private static Map<String, PooledObjectFactory<PKTempTablePooledObject>> objFactoryMap = new ConcurrentHashMap<>();
    private static final ThreadLocal<Set<PKTempTableUnPoolObject>> TEMP_TABLE_THREAD_RESOURCE = ThreadLocals.create(HashSet::new);

    private static PooledObjectFactory<PKTempTablePooledObject> getPooledObjectFactory(RequestContextInfo rc, DBRoute route, PKTempTableType type) {
        // For example PK_LONG on a route with key r1, tenant t1 and account a1 gives
        // PK_LONG#r1#t1#a1. computeIfAbsent on the ConcurrentHashMap makes at most one factory per
        // key, even under concurrent calls.
        String factoryKey = type.toString() + '#' + route.getRouteKey() + '#' + rc.getTenantId() + '#' + rc.getAccountId();
        return objFactoryMap.computeIfAbsent(factoryKey, k -> new PKTempTablePooledObjectFactory(rc, route, type));
    }

    static {
        ThreadLifeCycleManager.addListener(new ThreadLifeCycleListener() {

            @Override
            public void start() {

            }

            @SuppressWarnings("deprecation")
            @Override
            public void end() {
                try {
                    // Releases every table this thread created, including ones already released,
                    // for which release() does nothing. Each failure is ignored so the remaining
                    // tables are still released, and the thread-local is cleared afterwards.
                    for (PKTempTableUnPoolObject pkTempTableUnPoolObject : TEMP_TABLE_THREAD_RESOURCE.get()) {
                        try {
                            pkTempTableUnPoolObject.release();
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                    TEMP_TABLE_THREAD_RESOURCE.remove();
                } catch (Exception e){
                    //ignore
                }
            }
        });
    }

    private final RequestContextInfo rc;
    private final DBRoute route;
    private final PKTempTableType type;
    private final PooledObject<PKTempTablePooledObject> tableObject;

    PKTempTableUnPoolObject(DBRoute route, PKTempTableType type) {
        // The context is taken now so that the factory key and the later asynchronous destroy use
        // the creator's tenant and account, not those of the thread that runs the release.
        this.rc = RequestContextInfo.get();
        this.route = route;
        this.type = type;
        try {
            // If makeObject fails, the exception is rethrown unchecked and nothing below runs. The
            // failed table then gets no timeout check, no stats and no thread-local entry.
            tableObject = getPooledObjectFactory(rc, route, type).makeObject();
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
        setTimeout(PKTempTableConfig.getTimeoutMinute() * 60_000L);
        PKTempTableTimeoutChecker.addForCheck(this);
        PKTempTableStats.incBorrowed();
        // The set is per thread. A table created here and released elsewhere stays in it until
        // this thread ends.
        TEMP_TABLE_THREAD_RESOURCE.get().add(this);
    }

    @Override
    public String getTable() {
        return tableObject.getObject().getTable();
    }

    @Override
    public void insert(Collection<? extends Object> pks) {
        checkReleasedOrTimeout();
        PKTempTableUtil.insertPKs(route, tableObject.getObject().getTable(), pks);
    }

    @Override
    public void clear() {
        checkReleasedOrTimeout();
        PKTempTableUtil.truncateTable(route, tableObject.getObject().getTable());
    }

    @Override
    public void release() {
        // Only the first call queues the destroy; later calls, including the one from the
        // thread-end hook, do nothing.
        if (released.compareAndSet(false, true)) {
            // 当前流程中不需要等待释放，异步执行
            PKTempTableReleaser.release(new PKTempTableReleaser.ReleaseAction() {
                @Override
                public void release() {
                    try {
                        // The factory is looked up by the same key, so it is the one that made the
                        // object. Destroying rather than returning means the table object is never
                        // reused. A failure is logged, and fireReleased still runs so the timeout
                        // checker drops the table.
                        PooledObjectFactory<PKTempTablePooledObject> pooledObjectFactory = getPooledObjectFactory(rc, route, type);
                        pooledObjectFactory.destroyObject(tableObject);
                    } catch (Exception e) {
                        log.error("release pktemptable " + tableObject + " error: " + e.getMessage(), e);
                    } finally {
                        fireReleased();
                    }
                }

                @Override
                public String toString() {
                    return tableObject.toString();
                }
            });
        }
    }

    @Override
    protected void destoryOnTimeout() {
        // Runs on the timeout checker's thread and destroys the object synchronously through the
        // same factory. Errors are logged here and do not reach the checker.
        try {
            PooledObjectFactory<PKTempTablePooledObject> pooledObjectFactory = getPooledObjectFactory(rc, route, type);
            pooledObjectFactory.destroyObject(tableObject);
        } catch (Exception e) {
            log.error("destoryOnTimeout pktemptable " + tableObject + " error: " + e.getMessage(), e);
        }
    }
}
