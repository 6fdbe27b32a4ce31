/*
 * Keeps a per-thread chain of SQL statistics scopes: start() installs a new scope as the thread's
 * current one, and stop() or close() puts its parent back, so nested scopes must end innermost
 * first.
 */
package kd.bos.db.stat;

import java.util.LinkedList;
import java.util.List;

import kd.bos.util.ThreadLocals;

public final class DBStat implements AutoCloseable {

    private static ThreadLocal<DBStat> th = ThreadLocals.create();

    public static DBStat get() {
        return th.get();
    }

    public static DBStat start() {
        DBStat stat = new DBStat();
        th.set(stat);
        return stat;
    }

    private List<String> sqlList = new LinkedList<>();

    private final DBStat parent;
    private DBStat() {
        // Runs before start() sets the thread-local, so this captures the enclosing scope or null.
        parent = get();
    }

    @Override
    public void close() {
        stop();
    }

    public void stop() {
        if (parent != null){
            th.set(parent);
        }else {
            th.remove();
        }
    }

    public List<String> getSQLList() {
        return sqlList;
    }
}
