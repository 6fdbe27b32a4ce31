/*
 * Runs a periodic sweep over primary-key temp tables that are in use and closes those that have
 * timed out. register queues tables per tenant and account in arrival order and unRegister takes
 * them out, with a metric counter tracking how many are queued. start launches a single scheduled
 * thread that runs doTask at once and then five minutes after each run ends. A table that was
 * closed elsewhere is also dropped from its queue during the sweep.
 */
package kd.bos.db.pktemptable.service;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;
import kd.bos.metric.Counter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKTempTableUseTimeoutCheckService implements PKTempTableDaemonService {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableUseTimeoutCheckService.class);
    private static final PKTempTableUseTimeoutCheckService INSTANCE = new PKTempTableUseTimeoutCheckService();

    /**
     * Queues keyed by tenantId#accountId; entries keep registration order, and doTask relies on
     * this because it only inspects the head.
     */
    private final Map<String, LinkedBlockingDeque<AbstractPKTempTable>> mapQueue = new ConcurrentHashMap<>(64);
    private final Counter queueCounter = PKTempTableMetrics.getDefault().useTimeCheckQueueCounter();

    private final AtomicBoolean started = new AtomicBoolean(false);

    PKTempTableUseTimeoutCheckService() {
    }

    public static PKTempTableUseTimeoutCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * @param table 注册到当前类等待超时检查的表
     */
    public void register(AbstractPKTempTable table) {
        String key = getKey(table);
        LinkedBlockingDeque<AbstractPKTempTable> queue = mapQueue.computeIfAbsent(key, k -> new LinkedBlockingDeque<>());
        // The deque is created without a capacity bound, so offer succeeds and the counter is
        // raised.
        boolean result = queue.offer(table);
        if (result) {
            queueCounter.inc();
        }
    }

    /**
     * @param table 从队列移除的表，@see {@link PKTempTableUseTimeoutCheckService#doTask()}
     */
    public void unRegister(AbstractPKTempTable table) {
        String key = getKey(table);
        LinkedBlockingDeque<AbstractPKTempTable> queue = mapQueue.computeIfAbsent(key, k -> new LinkedBlockingDeque<>());
        // The counter falls only when this call actually removed the table, so a table that doTask
        // already removed is not counted twice.
        boolean result = queue.remove(table);
        if (result) {
            queueCounter.dec();
        }
    }

    /**
     * table:  租户ID#账号ID
     * @param table 取queue对应的Key
     * @return String
     */
    private String getKey(AbstractPKTempTable table) {
        RequestContextInfo rc = table.getContext();
        return rc.getTenantId() + '#' + rc.getAccountId();
    }


    /**
     * 清理逻辑
     */
    private void doTask() {
        Collection<LinkedBlockingDeque<AbstractPKTempTable>> values = mapQueue.values();
        for (LinkedBlockingDeque<AbstractPKTempTable> queue : values) {
            if (queue != null) {
                AbstractPKTempTable table = queue.peek();
                // The loop stops at the first head that is neither timed out nor closed, so tables
                // queued behind it wait for a later run even if they have timed out.
                while (table != null && (table.isTimeout() || table.isClosed())) {
                    // Removes the checked table itself: another thread may have unregistered it
                    // since the peek.
                    if (queue.remove(table)) {
                        queueCounter.dec();
                    }

                    //如果未手动关闭,doTask会检测是否超时并进行关闭操作
                    if (!table.isClosed()) {
                        //当前table已超时
                        // A failed close is logged, so it does not end the periodic check.
                        try {
                            table.close(true);
                        } catch (Exception e) {
                            log.warn("PKTempTable:{} timeout close fail,msg:{}", table, e.getMessage(), e);
                        }
                    }

                    table = queue.peek();
                }
            }
        }
    }


    @Override
    public void start() {
        // compareAndSet lets only the first call create the scheduler; later calls do nothing.
        if (started.compareAndSet(false, true)) {
            ScheduledExecutorService scheduleExecutor = ExecutorServiceUtil.newSingleThreadScheduledExecutor(this.getClass().getSimpleName());
            //周期为5分钟
            scheduleExecutor.scheduleWithFixedDelay(this::doTask, 0L, 5L, TimeUnit.MINUTES);
        }
    }

}
