/*
 * Holds drop requests that need another attempt and passes each one back to the async drop service
 * once it reports that it may retry.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.db.pktemptable.utils.DiscardUtil;

public class PKTempTableDropDelayService extends AbstractPKTempTableDaemonService {
    private static final PKTempTableDropDelayService INSTANCE = new PKTempTableDropDelayService();
    private final LinkedBlockingQueue<PKTempTableDropRequest> queue;
    private final PKTempTableAsyncDropService dropService;

    PKTempTableDropDelayService() {
        super("PKTempTableDropRetryService");
        // The queue has no set capacity, so offer accepts requests until Integer.MAX_VALUE are
        // waiting.
        queue = new LinkedBlockingQueue<>();
        dropService = PKTempTableAsyncDropService.getInstance();
    }

    static PKTempTableDropDelayService getInstance() {
        return INSTANCE;
    }

    public void offer(PKTempTableDropRequest request) {
        boolean success = queue.offer(request);
        DiscardUtil.discard(success);
    }

    @Override
    protected void doTask() throws InterruptedException {
        // Only the head is checked: while it is not ready to retry, the task sleeps 10 seconds,
        // and requests behind it wait too, even ones already ready.
        PKTempTableDropRequest request = queue.peek();
        if (request == null || !request.canDropRetry()) {
            sleep(10000L);
            return;
        }

        // The head is removed only after it is known to be ready, so a request is never lost
        // between peek and poll.
        queue.poll();
        dropService.offer(request);
    }

    @Override
    protected long pauseMillis() {
        return 10;
    }

    @Override
    protected long getDelayStartMillis() {
        return 0;
    }
}
