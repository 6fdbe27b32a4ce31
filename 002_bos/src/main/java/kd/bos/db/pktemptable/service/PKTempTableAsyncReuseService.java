/*
 * A singleton that reuses released temp tables on a fixed pool of worker threads, not on one
 * daemon thread. offer queues a table and raises a counter. After start,
 * PKTempTableConfig.getReuseThreadCount() tasks are submitted, each looping: reset thread state,
 * wait up to 10 seconds for a table, call its reuseImmediate, then lower the counter. An
 * InterruptedException ends a task; other exceptions are logged and followed by a one-second
 * pause.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;
import kd.bos.db.pktemptable.utils.PKTempTableThreadUtils;
import kd.bos.metric.Counter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步复用线程，使用单独线程池异步执行
 */
public class PKTempTableAsyncReuseService implements PKTempTableDaemonService {
    private static final Logger log = LoggerFactory.getLogger(PKTempTableAsyncReuseService.class);

    /**
     * getInstance is package-private, so only classes in this package, such as
     * InnerPKTempTableImpl, can reach the instance.
     */
    private static final PKTempTableAsyncReuseService INSTANCE = new PKTempTableAsyncReuseService();
    private final LinkedBlockingQueue<InnerPKTempTable> queue = new LinkedBlockingQueue<>();
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final Counter counter = PKTempTableMetrics.getDefault().asyncReuseQueueCounter();

    static PKTempTableAsyncReuseService getInstance() {
        return INSTANCE;
    }

    public void offer(InnerPKTempTable table) {
        boolean result = queue.offer(table);
        if (result) {
            counter.inc();
        }
    }

    @Override
    public void start() {
        // Only the first start builds the pool and submits the tasks; later calls do nothing.
        if (started.compareAndSet(false, true)) {
            start0();
        }
    }

    private void start0() {
        ExecutorService executorService = ExecutorServiceUtil
                .newFixExecutorService(PKTempTableConfig.getReuseThreadCount(), getClass().getSimpleName());
        for (int i = 0; i < PKTempTableConfig.getReuseThreadCount(); i++) {
            executorService.submit(() -> {
                while (true) {
                    // Runs before every poll, so each table's reuse starts from freshly reset
                    // thread state.
                    PKTempTableThreadUtils.resetThread();
                    try {
                        InnerPKTempTable table = queue.poll(10, TimeUnit.SECONDS);
                        if (table != null) {
                            table.reuseImmediate();
                            counter.dec();
                        }
                    } catch (Exception e) {
                        log.warn("PKTempTableTask:{} execute exception,msg: {}", Thread.currentThread().getName(),
                                e.getMessage(), e);
                        if (e instanceof InterruptedException) {
                            return;
                        }
                        try {
                            // If interrupted during the back-off, the task exits just as it would
                            // for an interrupted poll.
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            DiscardUtil.discard(ex);
                            return;
                        }
                    }
                }
            });
        }
    }

}
