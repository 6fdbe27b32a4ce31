/*
 * Runs table releases off the caller's thread. release() pairs the action with the caller's
 * request context and puts the pair on an unbounded queue. A single daemon thread takes items and
 * submits each to a fixed pool sized from config, where the action runs under the captured
 * context. Stats count an item as unreleased when queued and move it to released after the action,
 * whether or not the action threw.
 */
package kd.bos.db.temptable.pk.table;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.utils.PKTempTableThreadUtils;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.stats.PKTempTableStats;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.util.Pair;

final class PKTempTableReleaser {
    private static final Log log = LogFactory.getLog("DB");
    private static final BlockingQueue<Pair<ReleaseAction, RequestContextInfo>> releaseQueue = new LinkedBlockingQueue<>();
    private static final Thread releaseThread = new Thread() {
        @Override
        public void run() {
            runRelease();
        }
    };

    static {
        releaseThread.setDaemon(true);
        releaseThread.setName(PKTempTableReleaser.class.getSimpleName());
        releaseThread.start();
    }

    private static void runRelease() {
        // The loop ends on interruption, whether it shows as the flag or as take throwing. Any
        // other failure is logged and the loop continues.
        while (!Thread.interrupted()) {
            PKTempTableThreadUtils.resetThread();
            try {
                Pair<ReleaseAction, RequestContextInfo> item = releaseQueue.take();
                submitRelease(item);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                log.error("runRelease error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Workers are daemon threads named with an increasing counter, such as
     * PKTempTableReleaserThread-1, and their runnables are wrapped by ThreadLifeCycleManager.
     */
    private static final ExecutorService es = Executors.newFixedThreadPool(PKTempTableConfig.getReleaseThread(), new ThreadFactory() {
        private int i = 0;

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(ThreadLifeCycleManager.wrapRunnable(r));
            t.setDaemon(true);
            t.setName(PKTempTableReleaser.class.getSimpleName() + "Thread-" + (++i));
            return t;
        }
    });

    private static void submitRelease(Pair<ReleaseAction, RequestContextInfo> item) {
        es.submit(() -> {
            // The context captured when release() was called is set up on this worker and closed
            // when the action ends, so the release runs as the request that asked for it.
            try (AutoCloseable ac = item.getValue().setupThreadRequestContext()) {
                item.getKey().release();
            } catch (Exception e) {
                log.error("release pktemptable " + item + " failed: " + e.getMessage(), e);
            }
            PKTempTableStats.incReleased();
            PKTempTableStats.decUnReleased();
        });
    }

    static void release(ReleaseAction action) {
        Pair<ReleaseAction, RequestContextInfo> item = new Pair<>(action, RequestContextInfo.get());
        try {
            // The queue has no capacity bound, so put does not wait for space. An interruption is
            // rethrown unchecked, and the unreleased counter is then not incremented.
            releaseQueue.put(item);
            PKTempTableStats.incUnReleased();
        } catch (InterruptedException e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    /**
     * toString is declared so the failure log names the table, e.g. as table@route.
     */
    interface ReleaseAction {
        void release();

        @Override
        String toString();
    }
}
