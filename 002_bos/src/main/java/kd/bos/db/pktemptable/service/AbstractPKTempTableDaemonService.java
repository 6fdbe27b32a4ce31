/*
 * Runs a subclass's task over and over on one named daemon thread. The thread is built in the
 * constructor but started by the first start() call only. It waits getDelayStartMillis, then
 * loops: beforeTask resets thread state, doTask runs, and the loop sleeps whatever remains of
 * pauseMillis, at least 1 ms. An InterruptedException ends the thread; other exceptions are logged
 * and the loop restarts after a one-second back-off.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.db.pktemptable.utils.PKTempTableThreadUtils;
import kd.bos.db.pktemptable.utils.TimerUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后台服务抽象
 */
public abstract class AbstractPKTempTableDaemonService implements PKTempTableDaemonService {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final Thread mainThread;
    protected final String threadName;
    protected final AtomicBoolean serviceStart = new AtomicBoolean(false);

    public AbstractPKTempTableDaemonService(final String threadName) {
        this.threadName = threadName;
        Runnable runnable = new PKTempTableRequestContextRunnable(() -> {
            // getDelayStartMillis is read once for the check and again for the sleep; a value of 0
            // or less skips the delay.
            if (getDelayStartMillis() > 0) {
                try {
                    sleep(getDelayStartMillis());
                } catch (InterruptedException e) {
                    log.warn("PKTempTableTask:{} delay start has interrupted.", threadName);
                    return;
                }
            }
            for (; ; ) {
                try {
                    for (; ; ) {
                        TimerUtil.Timer timer = TimerUtil.newTimer();
                        try {
                            beforeTask();
                            doTask();
                        } finally {
                            // This runs in finally, so a task that throws still waits out its
                            // pause before the exception reaches the one-second back-off below.
                            long cost = timer.cost();
                            long pauseMillis = pauseMillis();
                            // Example: with pauseMillis 5000, a task taking 1200 ms is followed by
                            // a 3800 ms sleep; a task taking 6000 ms, or pauseMillis 0, gets a 1
                            // ms sleep.
                            if (cost < pauseMillis) {
                                sleep(pauseMillis - cost);
                            } else {
                                sleep(1);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception leaves the inner loop. An InterruptedException from a task or
                    // sleep, the back-off included, ends the thread; anything else backs off one
                    // second and restarts the loop.
                    log.warn("PKTempTableTask:{} execute exception,msg: {}", threadName, e.getMessage(), e);
                    if (e instanceof InterruptedException) {
                        return;
                    }
                    try {
                        sleep(1000);
                    } catch (Exception exception) {
                        if (exception instanceof InterruptedException) {
                            return;
                        }
                        // Any other failure of the back-off sleep is ignored and the outer loop
                        // starts again.
                        DiscardUtil.discard();
                    }
                }
            }
        });
        mainThread = new Thread(runnable);
        mainThread.setDaemon(true);
        mainThread.setName(threadName);
    }

    /**
     * Every wait in the loop goes through this method, so overriding it changes the start delay,
     * the pause and the back-off together.
     */
    protected void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    @Override
    public void start() {
        TimerUtil.Timer timer = TimerUtil.newTimer();
        // compareAndSet turns repeat calls into no-ops, which matters because a Thread may be
        // started only once.
        if (serviceStart.compareAndSet(false, true)) {
            mainThread.start();
            log.info("PKTempTableTask:{} start cost:{}ms", threadName, timer.cost());
        }
    }

    protected abstract void doTask() throws InterruptedException;

    protected abstract long pauseMillis();

    protected abstract long getDelayStartMillis();

    protected void beforeTask() {
        PKTempTableThreadUtils.resetThread();
    }
}
