/*
 * Presents a kd.bos.db.pktemptable.PKTempTable through the kd.bos.db.temptable.pk.PKTempTable
 * interface by forwarding the name, inserts, clearing, release and state checks to the wrapped
 * table. Release and released state map onto the delegate's close and isClosed, and the timeout
 * checks reuse the delegate's borrow-time rule.
 */
package kd.bos.db.pktemptable.adapter;

import java.time.ZoneId;
import java.util.Collection;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.temptable.pk.PKTempTableReleaseListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将kd.bos.db.pktemptable.PKTempTable适配为kd.bos.db.temptable.pk.PKTempTable接口
 */
public class PKTempTableAdapter implements PKTempTable {
    private static final Logger log = LoggerFactory.getLogger(PKTempTableAdapter.class);
    private final kd.bos.db.pktemptable.PKTempTable delegate;
    /**
     * Epoch-millisecond deadline given through setTimeout; -1 means it was never set, so
     * getTimeout derives a deadline from the borrow time instead.
     */
    private long timeout = -1;

    public PKTempTableAdapter(kd.bos.db.pktemptable.PKTempTable delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getTable() {
        return delegate.getName();
    }

    @Override
    public void insert(Collection<?> pks) {
        delegate.insert(pks);
    }

    @Override
    public void clear() {
        // Released is checked before timeout, so a closed table reports that it was released even
        // when it has also expired.
        if (isReleased()) {
            throw new IllegalStateException("PKTempTable " + getTable() + " has released!");
        }
        if (isTimeout()) {
            throw new IllegalStateException("PKTempTable " + getTable() + " timeout, remaining " + getTimeoutRemaining() + "ms.");
        }

        delegate.clear();
    }

    @Override
    public void release() {
        // Any exception thrown by close is swallowed, so release never propagates an Exception to
        // the caller.
        try {
            delegate.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public long getTimeout() {
        if (timeout < 0) {
            // Example: a table borrowed at 10:00 local time with 60 minutes configured gives the
            // epoch milliseconds of 11:00 in the system default zone.
            return delegate.getBorrowTime().plusMinutes(PKTempTableConfig.getTableUseTimeoutMinute()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        return timeout;
    }

    @Override
    public void setTimeout(long msTimeout) {
        this.timeout = msTimeout;
    }

    @Override
    public long getTimeoutRemaining() {
        return 0;
    }

    @Override
    public boolean isTimeout() {
        return delegate.isTimeout();
    }

    @Override
    public boolean isReleased() {
        return delegate.isClosed();
    }

    @Override
    public void addReleaseListener(PKTempTableReleaseListener rl) {
        log.warn("PKTempTable release listener has be abandoned,register listener will not work.");
    }
}
