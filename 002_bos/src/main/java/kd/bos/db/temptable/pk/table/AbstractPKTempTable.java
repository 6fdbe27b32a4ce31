/*
 * Holds the timing and release bookkeeping shared by the PK temp table implementations: a deadline
 * derived from the timeout, an atomic released flag, and listeners run when release finishes.
 * Subclasses call setTimeout in their constructors and guard data operations with
 * checkReleasedOrTimeout. They set released themselves and call fireReleased once the table is
 * disposed.
 */
package kd.bos.db.temptable.pk.table;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.temptable.pk.PKTempTableReleaseListener;

abstract class AbstractPKTempTable implements PKTempTable {
    /**
     * Absolute deadline in epoch milliseconds. It stays 0 until setTimeout runs, so until then
     * isTimeout reports true.
     */
    private long msDeadline;
    private long msTimeout;
    private final List<PKTempTableReleaseListener> releaseListeners = new ArrayList<>(2);

    protected AtomicBoolean released = new AtomicBoolean();

    @Override
    public final long getTimeout() {
        return msTimeout;
    }

    @Override
    public final void setTimeout(long msTimeout) {
        this.msTimeout = msTimeout;
        // The deadline is fixed from the moment of the call: with now at 5,000 and a timeout of
        // 1,800,000, the deadline is 1,805,000. Calling again restarts the countdown.
        msDeadline = msTimeout + System.currentTimeMillis();
    }

    @Override
    public final long getTimeoutRemaining() {
        // Negative once the deadline has passed.
        return msDeadline - System.currentTimeMillis();
    }

    @Override
    public final boolean isTimeout() {
        return msDeadline < System.currentTimeMillis();
    }

    @Override
    public final boolean isReleased() {
        return released.get();
    }

    protected final void checkReleasedOrTimeout() {
        // Release is checked first, so a table that is both released and expired reports the
        // release.
        if (isReleased()) {
            throw new IllegalStateException("PKTempTable " + getTable() + " has released!");
        }
        if (isTimeout()) {
            throw new IllegalStateException("PKTempTable " + getTable() + " timeout, remaining " + getTimeoutRemaining() + "ms.");
        }
    }

    @Override
    public void addReleaseListener(PKTempTableReleaseListener rl) {
        releaseListeners.add(rl);
    }

    protected void fireReleased() {
        for (PKTempTableReleaseListener rl : releaseListeners) {
            rl.onReleased();
        }
    }

    protected abstract void destoryOnTimeout();
}
