/*
 * Periodically drops expired temporary tables on every database shard of the current environment,
 * and only while this node holds the elected master role. Gaining the role creates a worker pool
 * and a scheduler whose recurring clear pass builds one runtime context per distinct sharding id
 * and hands each to a ClearTask. Each task queries batches of timed-out table names, drops them,
 * and completes its own future with a ClearTaskResult. The pass waits on all futures, logs
 * per-tenant statistics, and repeats at once if any shard reached its drop limit. Losing the role
 * shuts both executors down, and the interrupt stops running tasks.
 */
package kd.bos.db.pktemptable.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.table.PKTempTableOperatorFactory;
import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;
import kd.bos.db.pktemptable.utils.PKTempTableThreadUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKTempTableClearService implements PKTempTableDaemonService {
    private static final Logger log = LoggerFactory.getLogger(PKTempTableClearService.class);

    public static final PKTempTableClearService INSTANCE = new PKTempTableClearService();
    /**
     * compareAndSet lets only the first caller of start create and start the elector; any later
     * call does nothing.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    static PKTempTableClearService getInstance() {
        return INSTANCE;
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            // The elector is named after this class, so every node competes for the same role and
            // only the current master schedules cleaning.
            Elector elector = ElectFactory.getElector(this.getClass().getName());
            elector.registerListener(new ElectorListener4ClearService());
            elector.start();
        }
    }

    public static class ElectorListener4ClearService implements ElectorListener {

        /**
         * Both executors exist only while this node is master; notifyLostMaster sets them back to
         * null.
         */
        private ScheduledExecutorService scheduleExecutor;
        private ExecutorService dropExecutor;

        @Override
        public void notifyMaster() {
            synchronized (this) {
                log.info("Start temptable clear service");
                // The null checks make a repeated notifyMaster harmless, and the lock stops a
                // concurrent notifyLostMaster from seeing half-built executors.
                if (dropExecutor == null) {
                    dropExecutor = ExecutorServiceUtil.newFixExecutorService(PKTempTableConfig.getClearThreadCount(),
                            PKTempTableClearService.class.getSimpleName() + "-worker-");
                }
                if (scheduleExecutor == null) {
                    scheduleExecutor = ExecutorServiceUtil.newSingleThreadScheduledExecutor(PKTempTableClearService.class.getSimpleName());
                    // The first pass starts after a random 1 to 59 seconds, and each later pass
                    // starts a full period after the previous one ends, so passes never overlap.
                    scheduleExecutor.scheduleWithFixedDelay(this::clear, getDelayStartMillis(),
                            getSchedulePeriod(), TimeUnit.MILLISECONDS);
                }
            }
        }


        @Override
        public void notifyLostMaster() {
            synchronized (this) {
                if (scheduleExecutor != null) {
                    // shutdownNow interrupts a clear pass or ClearTask that is running, which the
                    // interrupt checks in clear and ClearTask.run pick up; clearing the fields
                    // lets the next notifyMaster build fresh executors.
                    scheduleExecutor.shutdownNow();
                    scheduleExecutor = null;
                }
                if (dropExecutor != null) {
                    dropExecutor.shutdownNow();
                    dropExecutor = null;
                }
            }
        }

        public void clear() {
            PKTempTableThreadUtils.resetThread();
            boolean retry = false;
            // The loop runs at least once and repeats only while some shard's task reported that
            // it hit its drop limit, so a backlog drains without waiting for the next scheduled
            // period.
            do {
                retry = false;
                // 获取所有runtime
                List<PKTempTableRuntimeContext.Context> runs = loadRuntimeContext();
                if (runs.isEmpty()) {
                    log.warn("The Clear service is not running, and the runtime context is empty.");
                    return;
                }

                // A pass interrupted by notifyLostMaster stops here before submitting any work.
                if (Thread.currentThread().isInterrupted()) {
                    log.warn("Current thread is interrupted, clear task will be stopped.");
                    return;
                }

                // 提交清理任务
                List<CompletableFuture<ClearTaskResult>> completableFutures = new ArrayList<>(runs.size());
                // Each shard gets its own task, so a slow or failing shard does not hold back the
                // others beyond the wait below.
                for (PKTempTableRuntimeContext.Context each : runs) {
                    ClearTask task = new ClearTask(each);
                    dropExecutor.submit(task);
                    completableFutures.add(task.getCompletableFuture());
                }

                // 等待清理任务完成
                try {
                    // Each ClearTask completes its future in its finally block, even on failure or
                    // interrupt, so this wait ends once every submitted task has run.
                    CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0])).get();

                    // 统计结果
                    Statistics statistics = new Statistics();
                    for (CompletableFuture<ClearTaskResult> completableFuture : completableFutures) {
                        // All futures are already complete here, so get returns at once.
                        ClearTaskResult clearTaskResult = completableFuture.get();
                        if (clearTaskResult.isRetry()) {
                            // 可能有过期表没清理完，立即重试
                            retry = true;
                        }
                        statistics.add(clearTaskResult);
                    }
                    statistics.logAllStatistics();

                } catch (InterruptedException | ExecutionException e) {
                    // An interrupted wait or failed future skips statistics for this round, and
                    // the loop ends unless a retry flag was already set.
                    log.warn("The clear task receive an exception during execution, error is: " + e.getMessage());
                }
            } while (retry);
        }


        /**
         * Builds one context per distinct sharding id, using the first writable config of each DB
         * instance. Any failure is logged and returns an empty list, which clear treats as nothing
         * to do.
         */
        private List<PKTempTableRuntimeContext.Context> loadRuntimeContext() {
            try {
                List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
                List<DBConfig> dbConfigs = new ArrayList<>();
                for (Account account : accounts) {
                    if (null == account) {
                        continue;
                    }
                    if (null == account.getDBInstanceList()) {
                        continue;
                    }
                    List<DBInstance> dbInstances = account.getDBInstanceList();
                    for (DBInstance dbInstance : dbInstances) {
                        List<DBConfig> readWriteList = null;
                        try {
                            // The final true argument asks for the read-write config list; an
                            // instance whose configs cannot be loaded is skipped rather than
                            // failing the whole load.
                            readWriteList = DBConfig.loadFromDataCenter(account.getTenantId(), dbInstance.getRouteKey(), account.getAccountId(), true);
                        } catch (Throwable ignored) {
                            continue;
                        }

                        for (DBConfig dbConfig : readWriteList) {
                            // Only the first writable config of each instance is kept.
                            if (!dbConfig.isReadOnly()) {
                                dbConfigs.add(dbConfig);
                                break;
                            }
                        }
                    }
                }

                // 去重
                List<DBConfig> runtimeConfigs = new ArrayList<>(dbConfigs.size());
                Set<String> shardingIdContainer = new HashSet<>(dbConfigs.size());
                for (DBConfig dbConfig : dbConfigs) {
                    // Several instances or accounts can share one sharding id; keeping only the
                    // first config stops the same physical tables from being cleared twice in one
                    // pass.
                    if (shardingIdContainer.contains(dbConfig.getSharingId())) {
                        continue;
                    }
                    shardingIdContainer.add(dbConfig.getSharingId());
                    runtimeConfigs.add(dbConfig);
                }

                List<PKTempTableRuntimeContext.Context> result = new ArrayList<>(runtimeConfigs.size());
                for (DBConfig runtimeConfig : runtimeConfigs) {
                    result.add(new PKTempTableRuntimeContext.Context(new RequestContextInfo(runtimeConfig.getTenantId(), runtimeConfig.getAccountId()),
                            DBRoute.of(runtimeConfig.getRouteKey()),
                            PKTempTableOperatorFactory.get(runtimeConfig.getDBType())));
                }
                return result;
            } catch (Throwable e) {
                log.warn("Load the runtime context of the clear service fail,msg:{}", e.getMessage(), e);
            }
            return Collections.emptyList();
        }

        private long getDelayStartMillis() {
            // nextInt's upper bound is exclusive, so the result ranges from 1000 to 59000 ms.
            return (ThreadLocalRandom.current().nextInt(1, 60)) * 1000;
        }

        private int getSchedulePeriod() {
            // The config value is in minutes; for example, 10 becomes 10 * 60 * 1000 = 600000 ms.
            return PKTempTableConfig.getClearServiceSchedule() * 60 * 1000;
        }
    }

    /**
     * Drops the expired tables of a single shard and reports the outcome through its own
     * CompletableFuture instead of through the executor's Future.
     */
    public static class ClearTask implements Runnable {
        private final CompletableFuture<ClearTaskResult> completableFuture = new CompletableFuture<>();
        private final PKTempTableRuntimeContext.Context context;

        public ClearTask(PKTempTableRuntimeContext.Context context) {
            this.context = context;
        }

        public CompletableFuture<ClearTaskResult> getCompletableFuture() {
            return completableFuture;
        }

        @Override
        public void run() {
            PKTempTableThreadUtils.resetThread();
            ClearTaskResult clearTaskResult = new ClearTaskResult(context);
            // Defaults give a complete result even if the task fails before setting anything.
            clearTaskResult.setRetry(false);
            clearTaskResult.setClearTableCount(0);
            clearTaskResult.setCost(0);
            long start = System.currentTimeMillis();
            // The shard's request context is bound to the worker thread for the whole task and
            // released when the try block exits.
            try (AutoCloseable ignored = context.getRc().setupThreadRequestContext()) {
                // 一次循环最多删除 batch 张表，最多循环 maxRecycleCount 次
                int batch = PKTempTableConfig.getClearBatchCount();
                int maxRecycleCount = PKTempTableConfig.getClearRecycleCount();
                int clearCount = 0;

                // Each round drops at most batch tables, and the loop ends early when a query
                // finds none left.
                for (int recycleCount = 0; recycleCount < maxRecycleCount; recycleCount++) {
                    if (Thread.currentThread().isInterrupted()) {
                        log.warn("Clear task will be existed, current thread has been interrupted.");
                        clearTaskResult.setCost(System.currentTimeMillis() - start);
                        return;
                    }
                    // 查询一批可以回收的表，尝试立即删除
                    List<String> tableNames = queryTimeoutTable(context.getRoute(), batch);
                    if (tableNames.isEmpty()) {
                        break;
                    }
                    clearCount += tableNames.size();
                    new PKTempTableDropRequestGroup(context.getRc(), context.getRoute(), tableNames, context.getOperator())
                            .dropImmediate();
                }

                // For example, with batch 100 and 5 rounds, dropping 500 tables means every round
                // was full, so more expired tables may remain and clear runs another pass at once.
                if (clearCount >= batch * maxRecycleCount) {
                    // 达到批量上限，可能还有剩余，立即重试
                    clearTaskResult.setRetry(true);
                }

                clearTaskResult.setClearTableCount(clearCount);

            } catch (Exception ex) {
                // Errors are only logged; the shard is tried again on the next scheduled pass.
                log.warn("Clear task fail on {}, msg:{}", context.toString(), ex.getMessage(), ex);
                clearTaskResult.setCost(System.currentTimeMillis() - start);
                // 失败不立即重试
                clearTaskResult.setRetry(false);

            } finally {
                // This also runs after the early return on interrupt, so cost is always final and
                // the future is always completed exactly once.
                clearTaskResult.setCost(System.currentTimeMillis() - start);
                completableFuture.complete(clearTaskResult);
            }
        }

        /**
         * A missing meta table yields an empty list, which ends the drop loop, and is created here,
         * so the next run can query it. Any other query error fails the task.
         */
        private List<String> queryTimeoutTable(DBRoute route, int top) {
            try {
                return PKTempTableMetaUtils.queryTimeoutList(route, top);
            } catch (Exception e) {
                // Only the table-not-exist error code is handled here; every other exception
                // propagates to run and is logged there.
                if (e instanceof KDException && ((KDException) e).getErrorCode() == BosErrorCode.sQLTableNotExist) {
                    PKTempTableMetaUtils.initMetaTable(route, RequestContextInfo.get());
                } else {
                    throw e;
                }
                return Collections.emptyList();
            }
        }
    }

    /**
     * Mutable holder for one shard's outcome, filled by ClearTask and read by clear and
     * Statistics.
     */
    public static class ClearTaskResult {
        private PKTempTableRuntimeContext.Context context;
        private int clearTableCount;
        /**
         * When true, clear starts another pass immediately after the current one.
         */
        private boolean retry;
        /**
         * Elapsed wall-clock milliseconds of the task, measured from the start of run.
         */
        private long cost;

        public ClearTaskResult(PKTempTableRuntimeContext.Context context) {
            this.context = context;
        }

        public void setContext(PKTempTableRuntimeContext.Context context) {
            this.context = context;
        }

        public void setClearTableCount(int clearTableCount) {
            this.clearTableCount = clearTableCount;
        }

        public void setRetry(boolean retry) {
            this.retry = retry;
        }

        public long getCost() {
            return cost;
        }

        public void setCost(long cost) {
            this.cost = cost;
        }

        public PKTempTableRuntimeContext.Context getContext() {
            return context;
        }

        public int getClearTableCount() {
            return clearTableCount;
        }

        public boolean isRetry() {
            return retry;
        }
    }

    /**
     * Collects the results of one clear pass and logs one table per tenant and account; an
     * instance is used by a single thread.
     */
    public static class Statistics {
        private final Map<String, List<ClearTaskResult>> results = new HashMap<>();

        public void add(ClearTaskResult result) {
            RequestContextInfo rc = result.getContext().getRc();
            // Results are grouped by tenant and account, for example tenant "t1" and account "a1"
            // give the key "t1#a1", so each log entry lists that pair's routes.
            String key = rc.getTenantId() + '#' + rc.getAccountId();
            List<ClearTaskResult> results = this.results.computeIfAbsent(key, k -> new ArrayList<>());
            results.add(result);
        }


        public void logAllStatistics() {
            for (Map.Entry<String, List<ClearTaskResult>> entry : this.results.entrySet()) {
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }
                StringBuilder builder = new StringBuilder("Statistics for clear temptable on ").append(entry.getKey()).append(":\r\n");
                builder.append("routeKey,clearCount,cost(ms)\r\n");
                RowMeta rowMeta = new RowMeta(new Field[]{
                        new Field("routeKey", DataType.StringType),
                        new Field("count", DataType.IntegerType),
                        new Field("cost", DataType.LongType)});
                Iterator<ClearTaskResult> inputIte = entry.getValue().iterator();
                // The DataSet pulls rows lazily from the group's iterator, turning each result
                // into route key, count and cost in the order declared by rowMeta.
                DataSet dataSet = Algo.create(PKTempTableClearService.class.getSimpleName()).createDataSet(new Iterator<Object[]>() {
                    @Override
                    public boolean hasNext() {
                        return inputIte.hasNext();
                    }

                    @Override
                    public Object[] next() {
                        ClearTaskResult result = inputIte.next();
                        return new Object[]{result.getContext().getRoute().getRouteKey(), result.getClearTableCount(), result.getCost()};
                    }
                }, rowMeta);
                // Routes that dropped the most tables come first, and equal counts are ordered by
                // the slower task first.
                dataSet = dataSet.orderBy(new String[]{"count desc", "cost desc"});
                for (Row row : dataSet) {
                    builder.append(row.getString(0)).append(',');
                    builder.append(row.getInteger(1)).append(',');
                    builder.append(row.getLong(2)).append("\r\n");
                }
                // The DataSet is closed once all rows are read; the log line is written after
                // that.
                dataSet.close();
                log.info(builder.toString());
            }
        }
    }

}
