/*
 * Destroys PK temp tables that were not released before their deadline. Tables register through
 * addForCheck, which also adds a release listener that takes them off the list. A daemon thread
 * copies the list under the lock, then works without the lock. It drops released tables, destroys
 * and drops expired ones, and notes the shortest remaining time among the rest. It then waits on
 * the lock and repeats.
 */
package kd.bos.db.temptable.pk.table;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.db.pktemptable.utils.PKTempTableThreadUtils;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.stats.PKTempTableStats;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 如果用户不调用释放方法，则超时检查线程会处理
 */
class PKTempTableTimeoutChecker {
    private static final Log log = LogFactory.getLog("DB");
    private static final Object lock = new Object();
    private static final List<PKTempTable> checkList = new LinkedList<>();
    private static final Thread checkThread;

    static {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                runCheckTimeout();
            }
        };
        checkThread = new Thread(ThreadLifeCycleManager.wrapRunnable(r));
        checkThread.setDaemon(true);
        checkThread.setName(PKTempTableTimeoutChecker.class.getSimpleName());
        checkThread.start();
    }

    private static void runCheckTimeout() {
        try {
            while (!Thread.interrupted()) {
                PKTempTableThreadUtils.resetThread();
                // idleWait is one configured timeout and is used when the list is empty. minWait
                // stays -1 until a live table is seen.
                long idleWait = PKTempTableConfig.getTimeoutMinute() * 60_000L, minWait = -1L;
                List<PKTempTable> checkListBuf;
                synchronized (lock) {
                    // Working on a copy keeps the lock free while tables are destroyed, so
                    // addForCheck and release listeners are not held up by database work.
                    checkListBuf = new ArrayList<>(checkList);
                }
                for (PKTempTable tt : checkListBuf) {
                    if (tt.isReleased()) {
                        // 已释放，放弃检查
                        remove(tt);
                    } else if (tt.isTimeout()) {
                        // The cast holds for the tables registered in the constructors shown, all
                        // of them AbstractPKTempTable subclasses. A failed destroy is only logged;
                        // the table is still removed and counted as timed out.
                        try {
                            ((AbstractPKTempTable) tt).destoryOnTimeout();
                        } catch (Exception e) {
                            log.error("timeout destory table " + tt + " error: " + e.getMessage());
                        } finally {
                            remove(tt);
                            PKTempTableStats.incTimeout();
                        }
                    } else {
                        // 等待到最早超时的到期
                        if (minWait == -1L) {
                            minWait = tt.getTimeoutRemaining();
                        } else {
                            minWait = Math.min(minWait, tt.getTimeoutRemaining());
                        }
                    }
                }
                synchronized (lock) {
                    // With tables left, the wait is the nearest remaining time but never below
                    // 10,000 ms. So 3,000 ms remaining waits 10,000, and a table can be destroyed
                    // some seconds after its deadline, while 25,000 ms waits 25,000. If every
                    // table seen was removed but others were added after the copy, minWait is
                    // still -1 and becomes 10,000.
                    if (checkList.isEmpty()) {
                        lock.wait(idleWait);
                    } else {
                        // 至少等 10s
                        minWait = minWait < 10_000L ? 10_000L : minWait;
                        lock.wait(minWait);
                    }
                }
            }
        } catch (InterruptedException e) {
            log.warn("thread of timeout check is interrupted", e);
        }
    }

    static void addForCheck(PKTempTable tt) {
        synchronized (lock) {
            checkList.add(tt);
            PKTempTableStats.incUncheck();
            // The listener removes the table as soon as its release finishes, so the list does not
            // keep it until the next pass.
            tt.addReleaseListener(() -> remove(tt));
        }
    }

    private static void remove(PKTempTable tt) {
        synchronized (lock) {
            // The counter drops only when the table was actually on the list, so removal by both
            // the listener and the loop counts once.
            boolean removed = checkList.remove(tt);
            if (removed) {
                PKTempTableStats.decUncheck();
            }
        }
    }
}
