/*
 * Tracks one declared or implicit transaction scope and the pooled connections its work runs on.
 * getConnection chooses a data source, applying archive write rules and read splitting, and inside
 * a transaction reuses one auto-commit-off connection per data source kept by the transaction
 * root, adding a savepoint per connection when a NESTED context first uses it. DelegateConnection
 * reports writes through onWrite and closes through onConnectionClosed. end() counts down joins,
 * then either commits or rolls back the root's connections around listener callbacks, or releases
 * or rolls back a NESTED context's savepoints, and finally restores auto-commit and closes the
 * connections, merging errors and returning them instead of throwing.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.sql.DataSource;

import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.archive.UnmodifiableArchiveDataException;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.datasource.DataSourceInfoProvider;
import kd.bos.db.datasource.DataSourceMXBeanImpl;
import kd.bos.db.splittingread.SplittingReadConfig;
import kd.bos.db.splittingread.SplittingReadWriteMode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.util.Pair;

/**
 * A transaction context of a thread: a declared transaction (REQUIRED, REQUIRES_NEW, NESTED), a declared span without
 * one (NOT_SUPPORTED), or the thread's implicit and alone contexts. The root of a physical transaction keeps one pooled
 * connection per data source until it ends; a NESTED context works on its root's connections behind savepoints.
 */
public class TXContext implements AutoCloseable {
    /**
     * Shared counter, so context ids are unique across threads and start at 1.
     */
    private static final AtomicLong ID = new AtomicLong();
    /**
     * Per-thread switch; unset counts as false, so connections are counted in the statistics
     * unless the thread sets it to true.
     */
    private static final ThreadLocal<Boolean> ignoreCheckThreadGetMaxConnectionCount = ThreadLocals.create();

    private final long id = ID.incrementAndGet();
    private final Propagation propagation;
    private final TXContext parent;
    private final String tag;
    private final boolean declared;
    /**
     * One TXStat shared down the parent chain, so nested and joined contexts count into their top
     * context's statistics.
     */
    private final TXStat stat;
    private final TXImplicitObject implicitObject = new TXImplicitObject();
    private final List<CommitListener> listeners = new ArrayList<>();
    /**
     * Filled only on the transaction root, since getConnection writes through getTransRoot; keyed
     * by data source, in opening order, so commit and rollback run in that order.
     */
    private final Map<DataSource, Connection> connections = new LinkedHashMap<>();
    /**
     * Savepoints this NESTED context set on the root's connections, at most one per connection;
     * keys compare by identity.
     */
    private final Map<Connection, Savepoint> savepoints = new IdentityHashMap<>();
    /**
     * Delegates handed out by this context that end() or close() must still release; outside a
     * transaction they leave the set when closed.
     */
    private final Set<DelegateConnection> openConnections = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<String> forceMasterRouteKeys = new HashSet<>();
    /**
     * Tables written per read-write route key, kept on the root; insertion order makes
     * getWrittenRouteKey return the first route written.
     */
    private final Map<String, Set<String>> writtenTables = new LinkedHashMap<>();
    private boolean implicitTX;
    /**
     * Joins still open; end() returns without finishing while this is above zero.
     */
    private int refCount;
    private boolean rollback;
    /**
     * What actually happened at the end, passed to listeners' onEnded; rollback is only the
     * request.
     */
    private boolean rollbacked;
    private TXHandle handle;

    TXContext(Propagation propagation, TXContext parent, String tag, boolean implicit) {
        this.propagation = propagation;
        this.parent = parent;
        this.tag = tag;
        this.implicitTX = implicit;
        // Fixed at construction: a context created implicit stays undeclared for the statistics
        // even if setImplicitTX changes implicitTX later.
        this.declared = !implicit;
        this.stat = parent == null ? new TXStat() : parent.stat;
        if (declared) {
            // The second argument tells the statistics whether this context starts a physical
            // transaction; a NESTED child of a transaction passes false.
            stat.enter(id, this == getTransRoot());
        }
    }

    public long id() {
        return id;
    }

    Propagation propagation() {
        return propagation;
    }

    TXContext parent() {
        return parent;
    }

    String getTag() {
        return tag;
    }

    boolean isInTX() {
        return propagation != Propagation.NOT_SUPPORTED;
    }

    /**
     * The context whose connections carry this context's work: a NESTED context inside a transaction works in its
     * parent's, every other context in its own.
     */
    TXContext getTransRoot() {
        // Example: NESTED inside NESTED inside REQUIRED resolves to the REQUIRED context; a NESTED
        // context with no parent, or under NOT_SUPPORTED, is its own root and so gets its own
        // connections.
        if (propagation == Propagation.NESTED && parent != null && parent.isInTX()) {
            return parent.getTransRoot();
        }
        return this;
    }

    /**
     * The root of the physical transaction, the key of what the transaction shares.
     */
    public TXContext __peekTMRoot() {
        return getTransRoot();
    }

    TXHandle getHandle() {
        return handle;
    }

    void setHandle(TXHandle handle) {
        this.handle = handle;
    }

    void incRefCount(String tag) {
        // Example: a context joined twice has refCount 2; its first two end() calls return null
        // and the third does the ending.
        refCount++;
    }

    void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    boolean isRollback() {
        return rollback;
    }

    boolean isImplicitTX() {
        return implicitTX;
    }

    void setImplicitTX(boolean implicitTX) {
        this.implicitTX = implicitTX;
    }

    public TXImplicitObject getImplicitObject() {
        return implicitObject;
    }

    TXStat getStat() {
        return stat;
    }

    static void setIgnoreCheckThreadGetMaxConnectionCount(boolean ignore) {
        ignoreCheckThreadGetMaxConnectionCount.set(ignore);
    }

    void setRouteForceMaster(String rwRouteKey) {
        forceMasterRouteKeys.add(rwRouteKey);
    }

    /**
     * Listeners of a NESTED context belong to the transaction it works in, so they hear its commit or rollback.
     */
    void addCommitListener(CommitListener listener) {
        getTransRoot().listeners.add(listener);
    }

    String getWrittenRouteKey() {
        Map<String, Set<String>> written = getTransRoot().writtenTables;
        return written.isEmpty() ? null : written.keySet().iterator().next();
    }

    void checkMultiDBWrited() {
        Set<String> routeKeys = getTransRoot().writtenTables.keySet();
        if (routeKeys.size() > 1) {
            throw new IllegalStateException("The transaction " + this + " wrote to more than one database: " + routeKeys);
        }
    }

    void onWrite(String rwRouteKey, Set<String> tables) {
        TXContext root = getTransRoot();
        // The handle of this context, not the root's, is told when the root's first write happens.
        if (root.writtenTables.isEmpty() && handle != null) {
            handle.__beginOfWrittedDuration();
        }
        root.writtenTables.computeIfAbsent(rwRouteKey, k -> new HashSet<>()).addAll(tables);
    }

    /**
     * A connection for the route of the account. Writes to a route mapped to its archive need a write-archive context
     * of that route. Reads may go to a read-only database when splitting read allows it.
     */
    DelegateConnection getConnection(String tenantId, String routeKey, String accountId, boolean requestForReadOnly,
            SplittingReadWriteMode mode, DataSourceInfoProvider dsProvider, String mainTable, String... useTables) {
        String archiveRouteKey = ArchiveRoute.getMapRoute(routeKey);
        if (!requestForReadOnly && !archiveRouteKey.equals(routeKey)) {
            WriteArchiveContext writeArchive = WriteArchiveContext.get();
            // The write-archive context must name the same route, compared after trimming and
            // lower-casing the requested key; otherwise the write is refused.
            if (writeArchive == null || !writeArchive.getRouteKey().equals(routeKey.trim().toLowerCase())) {
                throw new UnmodifiableArchiveDataException(routeKey, archiveRouteKey);
            }
        }
        if (!archiveRouteKey.equals(routeKey)) {
            // A logic archive route ("arc1$x") is served by its real archive route; the current archive is the route.
            LogicArchiveRoute logicArchive = LogicArchiveRoute.of(archiveRouteKey);
            archiveRouteKey = logicArchive.isCurrentArchive() ? routeKey : logicArchive.getRealArchiveKey();
        }
        // Read-only is chosen only for a read request not forced to write that is either forced to
        // read or made outside a transaction; inside a transaction with no mode forcing read,
        // reads stay on the master and see the transaction's own writes.
        boolean readOnly = requestForReadOnly && mode != SplittingReadWriteMode.write
                && (mode == SplittingReadWriteMode.read || !isInTX())
                && canQueryOnReadOnlyDB(tenantId, archiveRouteKey, accountId, dsProvider, useTables);
        DataSourceInfo dsInfo = dsProvider.getDataSourceInfo(tenantId, archiveRouteKey, accountId, readOnly);
        DataSource ds = dsInfo.getDataSource();
        DelegateConnection con;
        try {
            // A read-only config never joins the transaction: it gets its own owned connection
            // even inside one.
            if (isInTX() && !dsInfo.getDBConfig().isReadOnly()) {
                TXContext root = getTransRoot();
                Connection c = root.connections.get(ds);
                if (c == null) {
                    c = ds.getConnection();
                    // Auto-commit goes off once, at first opening, so everything the transaction
                    // does on this data source commits or rolls back together; releaseConnections
                    // turns it back on before closing.
                    c.setAutoCommit(false);
                    root.connections.put(ds, c);
                }
                // A NESTED context marks each root connection the first time it uses it; end()
                // later releases or rolls back to that mark, leaving the transaction's earlier
                // work intact.
                if (root != this && !savepoints.containsKey(c)) {
                    savepoints.put(c, c.setSavepoint());
                }
                con = new DelegateConnection(this, routeKey, dsInfo.getDBConfig(), ds, c, false);
            } else {
                con = new DelegateConnection(this, routeKey, dsInfo.getDBConfig(), ds, ds.getConnection(), true);
            }
            // Tracked even when owned, so a connection the caller never closes is still released
            // when the context ends or closes.
            openConnections.add(con);
            if (!Boolean.TRUE.equals(ignoreCheckThreadGetMaxConnectionCount.get())) {
                stat.requestConnection(con);
            }
            DataSourceMXBeanImpl.statConnectionOnCreate(con);
            TXImplicitObject.initConnectSetImplicitOutOfTX(con);
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
        return con;
    }

    /**
     * Whether the tables may be read from a read-only database of the route: splitting read allows them, the route is
     * not forced to its master, it has a read-only database, and the transaction has not written them.
     */
    boolean canQueryOnReadOnlyDB(String tenantId, String routeKey, String accountId, DataSourceInfoProvider dsProvider,
            String... useTables) {
        // Null tables count as none.
        String[] tables = useTables == null ? new String[0] : useTables;
        if (!SplittingReadConfig.isSplittingReadEnable() || !SplittingReadConfig.allowSplittingRead(accountId, tables)) {
            return false;
        }
        // The master's config gives the read-write route key under which forced-master routes and
        // writes are recorded.
        DataSourceInfo master = dsProvider.getDataSourceInfo(tenantId, routeKey, accountId, false);
        String rwRouteKey = master.getDBConfig().getRouteKey();
        if (forceMasterRouteKeys.contains(rwRouteKey)
                || dsProvider.getReadOnlyDBConfigs(tenantId, routeKey, accountId).isEmpty()) {
            return false;
        }
        Set<String> written = getTransRoot().writtenTables.get(rwRouteKey);
        // Example: if the transaction wrote t_a on this route, a query using t_a stays on the
        // master, while one using only t_b may go read-only.
        return written == null || Collections.disjoint(written, Arrays.asList(tables));
    }

    void onConnectionClosed(DelegateConnection con) {
        // Reached once per delegate, because DelegateConnection.close() ignores repeated calls.
        stat.returnConnection(con);
        if (!con.inTX()) {
            openConnections.remove(con);
        }
    }

    /**
     * Commits the work done so far in the transaction, which goes on.
     */
    Pair<TXContext, RuntimeException> commitCurrent() {
        RuntimeException error = null;
        // Only the transaction root commits; a NESTED context or one outside a transaction commits
        // nothing and returns no error. Listeners are not called and savepoints stay.
        if (isInTX() && getTransRoot() == this) {
            error = forEachConnection(Connection::commit, null);
        }
        return new Pair<>(parent, error);
    }

    /**
     * Ends the context once every join has ended: the transaction root commits or rolls back its connections and gives
     * them back, a NESTED context rolls back to or releases its savepoints. Errors come back, nothing is thrown.
     */
    Pair<TXContext, RuntimeException> end() {
        // A null result means only a join ended; a Pair comes back only when the context really
        // ended.
        if (refCount > 0) {
            refCount--;
            return null;
        }
        RuntimeException error = null;
        TXContext root = getTransRoot();
        // A NESTED context ends its savepoints on the root's connections, which stay open for the
        // root; its own connection map is empty, so releaseConnections below only releases its
        // delegates.
        if (root != this) {
            for (Map.Entry<Connection, Savepoint> sp : savepoints.entrySet()) {
                try {
                    if (rollback) {
                        sp.getKey().rollback(sp.getValue());
                    } else {
                        sp.getKey().releaseSavepoint(sp.getValue());
                    }
                } catch (SQLException e) {
                    error = merge(error, SecureExceptionUtil.wrapSQLException(e));
                }
            }
            rollbacked = rollback;
        } else {
            error = finish();
        }
        error = merge(error, releaseConnections());
        if (declared) {
            stat.exit(this);
        }
        if (error != null) {
            error = merge(error, fireEnded());
        }
        return new Pair<>(parent, error);
    }

    /**
     * Tells the listeners that the context has ended.
     */
    void onEnded() {
        // Unlike end(), this throws the combined listener error.
        RuntimeException error = fireEnded();
        if (error != null) {
            throw error;
        }
    }

    /**
     * Gives back the connections of an alone or mock context.
     */
    @Override
    public void close() {
        // Skips commit, rollback, savepoints and listeners: it only releases delegates and closes
        // connections.
        RuntimeException error = releaseConnections();
        if (error != null) {
            throw error;
        }
    }

    private RuntimeException finish() {
        // Outside a transaction there is nothing to commit; only the outcome for the listeners is
        // recorded.
        if (!isInTX()) {
            rollbacked = rollback;
            return null;
        }
        if (!rollback) {
            // A preCommit failure skips the commit and turns the end into a full rollback.
            RuntimeException error = fire(CommitListener::preCommit);
            if (error == null) {
                // forEachConnection tries every connection and keeps going after a failure,
                // collecting the errors.
                error = forEachConnection(Connection::commit, null);
            }
            if (error == null) {
                rollbacked = false;
                // Errors from onCommitted are returned, but the transaction stays committed.
                return fire(CommitListener::onCommitted);
            }
            return merge(error, rollbackAll());
        }
        return rollbackAll();
    }

    private RuntimeException rollbackAll() {
        rollbacked = true;
        // A preRollback failure does not stop the rollback; its error leads and later ones are
        // attached to it.
        RuntimeException error = fire(CommitListener::preRollback);
        error = forEachConnection(Connection::rollback, error);
        return merge(error, fire(CommitListener::onRollbacked));
    }

    private RuntimeException releaseConnections() {
        RuntimeException error = null;
        // Delegates are released first, so their query resources and parallel connections close
        // before the pooled connections under them.
        for (DelegateConnection con : new ArrayList<>(openConnections)) {
            try {
                con.release();
            } catch (SQLException e) {
                error = merge(error, SecureExceptionUtil.wrapSQLException(e));
            }
        }
        openConnections.clear();
        error = forEachConnection(c -> {
            // Auto-commit is turned back on before each connection goes back to the pool, undoing
            // the setting made in getConnection.
            c.setAutoCommit(true);
            c.close();
        }, error);
        connections.clear();
        return error;
    }

    private interface ConnectionAction {
        void run(Connection c) throws SQLException;
    }

    private RuntimeException forEachConnection(ConnectionAction action, RuntimeException error) {
        for (Connection c : connections.values()) {
            try {
                action.run(c);
            } catch (SQLException e) {
                error = merge(error, SecureExceptionUtil.wrapSQLException(e));
            }
        }
        return error;
    }

    private RuntimeException fireEnded() {
        return fire(l -> l.onEnded(rollbacked));
    }

    /**
     * Calls every listener; their failures come back as one exception.
     */
    private RuntimeException fire(Consumer<CommitListener> call) {
        List<CommitListenerException> errors = new ArrayList<>();
        // A copy is walked, so a listener that adds listeners during the call does not disturb the
        // loop; the added ones are called on the next event.
        for (CommitListener listener : new ArrayList<>(listeners)) {
            try {
                call.accept(listener);
            } catch (RuntimeException e) {
                // Each listener failure is wrapped and collected so the remaining listeners still
                // run.
                errors.add(new CommitListenerException(BosErrorCode.sQL, e.getMessage(), e));
            }
        }
        return errors.isEmpty() ? null : CommitListenerException.unwrapExceptionList(errors);
    }

    /**
     * Keeps the first error and attaches later ones as suppressed; example: commit fails with A,
     * rollback with B, and A comes back carrying B.
     */
    private static RuntimeException merge(RuntimeException first, RuntimeException next) {
        if (first == null) {
            return next;
        }
        if (next != null) {
            first.addSuppressed(next);
        }
        return first;
    }

    @Override
    public String toString() {
        return "TXContext#" + id + "[tag=" + tag + ", propagation=" + propagation + ", joins=" + refCount
                + ", rollback=" + rollback + ", connections=" + connections.size() + "]";
    }
}
