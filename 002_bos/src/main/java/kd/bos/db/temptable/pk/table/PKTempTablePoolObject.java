/*
 * A PK temp table that borrows a named physical table from the pool for its route and type and
 * gives it back when released. Inserts and truncates go through PKTempTableUtil after the
 * released/timeout check. Release is queued to PKTempTableReleaser. If the timeout checker finds
 * the table expired first, the table is destroyed in the pool rather than returned.
 */
package kd.bos.db.temptable.pk.table;

import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePool;
import kd.bos.db.temptable.pk.pool.PKTempTablePoolFactory;

final class PKTempTablePoolObject extends AbstractPKTempTable {
    private final DBRoute route;
    private final String table;
    private final PKTempTablePool pool;

    PKTempTablePoolObject(DBRoute route, PKTempTableType type) {
        this.route = route;

        pool = PKTempTablePoolFactory.getOrCreatePool(route, type);
        // The same table name is used for this object's whole life. The timeout is then taken from
        // the configured minutes, so 30 gives 1,800,000 ms. The object is handed to the timeout
        // checker, which also registers a listener that drops it once released.
        table = pool.borrowTable();

        // default timeout
        setTimeout(PKTempTableConfig.getTimeoutMinute() * 60_000L);

        // register for timeout check
        PKTempTableTimeoutChecker.addForCheck(this);
    }

    @Override
    public String getTable() {
        return table;
    }

    @Override
    public void insert(Collection<? extends Object> pks) {
        checkReleasedOrTimeout();
        PKTempTableUtil.insertPKs(route, table, pks);
    }

    @Override
    public void clear() {
        checkReleasedOrTimeout();
        PKTempTableUtil.truncateTable(route, table);
    }

    @Override
    public void release() {
        // compareAndSet lets only the first call queue the release; later calls do nothing, and
        // insert or clear then fail.
        if (released.compareAndSet(false, true)) {
            // 当前流程中不需要等待释放，异步执行
            PKTempTableReleaser.release(new PKTempTableReleaser.ReleaseAction() {
                @Override
                public void release() {
                    try {
                        // Truncating before the return keeps rows from reaching the next borrower.
                        // If truncate or return throws, the table is destroyed instead, and
                        // fireReleased runs either way so the timeout checker drops it.
                        PKTempTableUtil.truncateTable(route, table);
                        pool.returnTable(table);
                    } catch (Exception ignored) {
                        pool.destoryTable(table);
                    } finally {
                        fireReleased();
                    }
                }

                @Override
                public String toString() {
                    return PKTempTablePoolObject.this.table + '@' + PKTempTablePoolObject.this.route;
                }
            });
        }
    }

    @Override
    protected void destoryOnTimeout() {
        pool.destoryTable(table);
    }

    @Override
    public String toString() {
        return table + '@' + route;
    }
}
