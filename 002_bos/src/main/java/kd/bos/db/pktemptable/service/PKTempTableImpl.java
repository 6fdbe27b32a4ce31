/*
 * Wraps a pooled inner temporary table as a borrowed handle with its own version, a borrow
 * deadline and a one-time close. The constructor copies the name, context, route, type, version
 * and a toString snapshot from the inner table. It also sets the deadline from the configured use
 * timeout and registers the handle with the timeout check service. insert and clear pass the
 * version on to the inner table and are refused or skipped once the handle is closed or past its
 * deadline. close marks the handle closed exactly once, releases the inner table for that version
 * and unregisters the handle.
 */
package kd.bos.db.pktemptable.service;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKTempTableImpl extends AbstractPKTempTable {
    private static final Logger log = LoggerFactory.getLogger(PKTempTableImpl.class);
    private final InnerPKTempTable inner;

    private final String name;

    private final RequestContextInfo rc;
    private final DBRoute route;
    /**
     * Set only through compareAndSet in close, so concurrent closes release the inner table just
     * once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final LocalDateTime borrowTime;
    /**
     * Example: a table borrowed at 09:00 with a 30-minute use timeout has a deadline of 09:30, and
     * isTimeout turns true just after it.
     */
    private final LocalDateTime borrowTimeout;
    private final PKTempTableType type;
    /**
     * Captured once at borrow time, so toString reflects the inner table as it was when borrowed.
     */
    private final String snapshotToString;

    /**
     * Passed to every inner insert, clear and close call, tying those calls to this borrow.
     */
    private final int version;
    private final PKTempTableUseTimeoutCheckService timeoutCheckService;
    /**
     * Kept only to show where the table was borrowed when a forced close is logged.
     */
    private final Throwable borrowStack;

    PKTempTableImpl(InnerPKTempTable inner, PKTempTableUseTimeoutCheckService timeoutCheckService) {
        this.inner = inner;
        this.borrowTime = LocalDateTime.now();
        this.borrowTimeout = borrowTime.plusMinutes(PKTempTableConfig.getTableUseTimeoutMinute());
        this.name = inner.getName();
        this.rc = inner.getContext();
        this.route = inner.getRoute();
        this.type = inner.getType();
        this.snapshotToString = inner.toString();
        this.version = inner.getVersion();
        this.timeoutCheckService = timeoutCheckService;
        // Registration happens in the constructor, so every handle is tracked from creation until
        // close unregisters it.
        this.timeoutCheckService.register(this);
        //只有log记录才生成堆栈，优化性能
        this.borrowStack = PKTempTableConfig.isLogRunTimeException()
                ? new Throwable("PKTempTable:" + name + " borrow stack.") : null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void insert(Collection<?> pks) {
        // Unlike clear, insert throws rather than silently skipping when the handle is closed or
        // timed out.
        if (closed.get() || isTimeout()) {
            throw new PKTempTableException("PKTempTable insert data fail,table " + name + " has released or timeout.");
        }
        try (TraceSpan ts = Tracer.create("temptable.init", "temptable.init")) {
            // pks must not be null, since its size is read before the insert.
            ts.addTag("count", String.valueOf(pks.size()));
            inner.insert(pks, version);
        }
    }

    @Override
    public boolean isTimeout() {
        return LocalDateTime.now().isAfter(borrowTimeout);
    }

    @Override
    public LocalDateTime getBorrowTime() {
        return borrowTime;
    }

    @Override
    public RequestContextInfo getContext() {
        return rc;
    }

    @Override
    public DBRoute getRoute() {
        return route;
    }

    @Override
    public PKTempTableType getType() {
        return type;
    }

    @Override
    public void clear() {
        // A closed or timed-out handle is left as is, without raising an error.
        if (!closed.get() && !isTimeout()) {
            inner.clear(version);
        }
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public void close() {
        close(false);
    }

    @Override
    public void close(boolean force) {
        if (closed.compareAndSet(false, true)) {
            // The borrow stack is logged only for forced closes, and only when it was captured at
            // construction.
            if (force && (borrowStack != null) && PKTempTableConfig.isLogRunTimeException()) {
                log.warn("PKTempTable be forced close.", borrowStack);
            }
            inner.close(version);
            timeoutCheckService.unRegister(this);
        }
    }

    @Override
    public String toString() {
        // Example: a snapshot "T1" with version 3 renders as "T1#v3".
        return snapshotToString + "#v" + version;
    }


    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getPKFieldName() {
        return inner.getPKFieldName();
    }

    @Override
    public String getVersionFieldName() {
        return inner.getVersionFieldName();
    }

    @Override
    public boolean isReuseInTx() {
        return inner.isReuseInTx();
    }
}
