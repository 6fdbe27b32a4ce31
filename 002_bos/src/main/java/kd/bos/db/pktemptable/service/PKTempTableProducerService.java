/*
 * Runs a fixed pool of consumer threads that take producer requests from a bounded queue and call
 * produce on them to refill table queues. start launches the pool at most once. postRequest
 * enqueues the shared request for a service and type only while that service's queue is below its
 * configured size. Requests are consumed in arrival order, and the same shared request may sit in
 * the queue several times.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;
import kd.bos.db.pktemptable.utils.PKTempTableThreadUtils;

public class PKTempTableProducerService implements PKTempTableDaemonService {

    private static final PKTempTableProducerService INSTANCE = new PKTempTableProducerService();
    /**
     * Bounded to 4096 entries; when it is full, offer in postRequest drops the request instead of
     * blocking.
     */
    private final ArrayBlockingQueue<PKTempTableProducerRequest> queue = new ArrayBlockingQueue<>(4096);
    private final AtomicBoolean started = new AtomicBoolean(false);

    static PKTempTableProducerService getInstance() {
        return INSTANCE;
    }


    private void start0() {
        ExecutorService executorService = ExecutorServiceUtil.newFixExecutorService(
                PKTempTableConfig.getProduceThreadCount(),
                getClass().getSimpleName());
        for (int i = 0; i < PKTempTableConfig.getProduceThreadCount(); i++) {
            // Every task runs consumer, so all the pool's threads loop on the same queue.
            executorService.submit(this::consumer);
        }
    }

    public void postRequest(PKTempTableCoreService service, PKTempTableType type) {
        if (service.queueSize(type) < (type == PKTempTableType.BIG_STRING ?
                PKTempTableConfig.getBigStringTableSize() : PKTempTableConfig.getTableSize())) {
            queue.offer(PKTempTableProducerRequest.from(service, type));
        }
    }

    private void consumer() {
        // Thread.interrupted clears the interrupt flag while checking it.
        while (!Thread.interrupted()) {
            PKTempTableThreadUtils.resetThread();
            try {
                // The 10-second timeout lets the loop re-check for interruption even when no
                // requests arrive.
                PKTempTableProducerRequest request = queue.poll(10L, TimeUnit.SECONDS);
                if (request != null) {
                    request.produce();
                }
            } catch (InterruptedException ignore) {
            }
        }
    }


    @Override
    public void start() {
        // compareAndSet ensures that concurrent or repeated start calls create the pool only once.
        if(started.compareAndSet(false, true)){
            start0();
        }
    }
}
