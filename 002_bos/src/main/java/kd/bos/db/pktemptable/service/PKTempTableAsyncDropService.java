/*
 * A singleton daemon that drops temp tables away from the caller's thread. offer puts a drop
 * request on an unbounded queue and raises a counter; the worker thread takes one request at a
 * time, drops it, and lowers the counter.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.metric.Counter;

/**
 * 后台删表服务
 */
public class PKTempTableAsyncDropService extends AbstractPKTempTableDaemonService {

    private static final PKTempTableAsyncDropService INSTANCE = new PKTempTableAsyncDropService();
    private final LinkedBlockingQueue<PKTempTableDropRequest> queue = new LinkedBlockingQueue<>();
    private final Counter counter = PKTempTableMetrics.getDefault().asyncDropQueueCounter();

    PKTempTableAsyncDropService() {
        super("PKTempTableAsyncDropService");
    }

    public static PKTempTableAsyncDropService getInstance() {
        return INSTANCE;
    }

    public void offer(PKTempTableDropRequest request) {
        boolean result = queue.offer(request);
        if (result) {
            counter.inc();
        }
    }

    @Override
    protected void doTask() throws InterruptedException {
        // The 10-second timeout lets the loop come back around even when the queue is empty;
        // because pauseMillis is 0, the base class then sleeps only 1 ms.
        PKTempTableDropRequest request = queue.poll(10, TimeUnit.SECONDS);
        if (request != null) {
            request.dropImmediate();
            counter.dec();
        }
    }

    @Override
    protected long pauseMillis() {
        return 0;
    }

    @Override
    protected long getDelayStartMillis() {
        return 0;
    }

}
