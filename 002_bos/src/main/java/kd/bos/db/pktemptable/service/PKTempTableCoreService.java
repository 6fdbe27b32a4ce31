/*
 * Hands out temporary primary-key tables for one database route and request context, one bounded
 * queue of prebuilt tables per table type. The constructor sizes the queues from config, ensures
 * the meta table exists, registers itself as a runtime context and starts the background services.
 * A request first passes an optional limiter, then takes a queued table; when the queue is empty
 * or a hint is set, it creates a new table instead, and it drops invalid tables asynchronously.
 * After each handout it asks the producer to refill the queue, while offer and reuse put tables
 * back and keep the queue counter in step.
 */
package kd.bos.db.pktemptable.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableHint;
import kd.bos.db.pktemptable.PKTempTableHints;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableCostMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.table.PKTempTableOperatorFactory;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metric.Counter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.LimiterUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKTempTableCoreService extends PKTempTableService {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableCoreService.class);
    private final DBRoute dbRoute;
    private final RequestContextInfo rc;
    /**
     * One queue per PKTempTableType, created in the constructor; the type-keyed map is never
     * changed afterwards.
     */
    private final Map<PKTempTableType, ArrayBlockingQueue<InnerPKTempTable>> queue;
    private final PKTempTableOperator tableOperator;

    private final PKTempTableUseTimeoutCheckService timeoutCheckService;
    private final PKTempTableProducerService producer;
    private final PKTempTableMetric metric;
    /**
     * Mirrors the number of queued tables: offer increments it on success and getTableImmediate
     * decrements it for every table polled.
     */
    private final Counter tableCounter;
    private final PKTempTableReuseInTXService txManagerService;

    public static final String LIMIT_SCENE = "TMP_TABLE";

    /**
     * Per-thread flag set the first time the limiter is exceeded in warn mode, so each thread logs
     * that warning only while the flag is unset.
     */
    public static final ThreadLocal<Boolean> isLimited = new ThreadLocal<>();

    public static final String IS_LIMIT_WARN = "limit.tmptable.warn.enable";

    public PKTempTableCoreService(DBRoute dbRoute, RequestContextInfo rc, DBType type) {
        this.timeoutCheckService = PKTempTableUseTimeoutCheckService.getInstance();
        this.producer = PKTempTableProducerService.getInstance();
        this.metric = PKTempTableMetrics.getDefault();
        this.tableCounter = metric.tableQueueCounter();

        this.dbRoute = dbRoute;
        this.rc = rc;
        queue = new ConcurrentHashMap<>(PKTempTableType.values().length);
        for (PKTempTableType pkType : PKTempTableType.values()) {
            // Sizing order matters: BIG_STRING gets its own size, but with reuse enabled every
            // type uses the max size instead.
            int queueSize = PKTempTableConfig.getTableSize();
            if (pkType == PKTempTableType.BIG_STRING) {
                queueSize = PKTempTableConfig.getBigStringTableSize();
            }
            if (PKTempTableConfig.isReuse()) {
                queueSize = PKTempTableConfig.getMaxTableSize();
            }

            queue.put(pkType, new ArrayBlockingQueue<>(queueSize));
        }
        // The meta table is prepared before the instance is registered, so background services
        // never meet a route without one.
        PKTempTableMetaUtils.initMetaTable(dbRoute, rc);
        this.tableOperator = PKTempTableOperatorFactory.get(type);

        // 注册运行时上下文并启动后台服务
        PKTempTableRuntimeContext.getInstance().register(this);
        // Each service's start is called on every construction; PKTempTableClearService's start
        // only takes effect on its first call.
        this.startDaemonService();
        this.txManagerService = new PKTempTableReuseInTXService(this);
    }


    /**
     * 启动若干后台服务
     */
    private void startDaemonService() {
        producer.start();
        timeoutCheckService.start();
        PKTempTableClearService.getInstance().start();
        PKTempTableAsyncDropService.getInstance().start();
        if (PKTempTableConfig.isReuse()) {
            PKTempTableAsyncReuseService.getInstance().start();
        }
        PKTempTableDropDelayService.getInstance().start();
    }

    @Override
    public AbstractPKTempTable createPKLong(boolean reuseInTx) {
        return getTable(PKTempTableType.LONG, reuseInTx);
    }

    @Override
    public AbstractPKTempTable createPKString(boolean reuseInTx) {
        return getTable(PKTempTableType.STRING, reuseInTx);
    }

    @Override
    public AbstractPKTempTable createPKBigString(boolean reuseInTx) {
        return getTable(PKTempTableType.BIG_STRING, reuseInTx);
    }

    private AbstractPKTempTable getTable(PKTempTableType type, boolean reuseInTx) {
        try (TraceSpan ts = Tracer.create("temptable.get", "temptable.get")) {
            InnerPKTempTable table;
            // A table is borrowed from the per-transaction service only when the caller asks, the
            // config allows it and a transaction is active; otherwise it comes straight from the
            // queue.
            if (reuseInTx && PKTempTableConfig.isTxTempTableReuse() && TX.inTX()) {
                table = this.txManagerService.borrow(type);
            } else {
                table = getTableImmediate(type);
            }
            return new PKTempTableImpl(table, this.timeoutCheckService);
        }
    }

    /**
     * 直接从队列获取表
     */
    public InnerPKTempTable getTableImmediate(PKTempTableType type) {
        // The limiter is called by reflection; any failure other than an exceeded limit, including
        // the class not being found, is ignored and a table is still handed out.
        if (LimiterUtil.isSystemBootFinish()) {
            try {
                Class<?> clz = Class.forName("kd.bos.limiter.Limiter");
                Method method = clz.getMethod("checkAndRecord", String.class);
                method.invoke(null, LIMIT_SCENE);
            } catch (Throwable t) {
                if (t instanceof InvocationTargetException) {
                    Throwable te = ((InvocationTargetException) t).getTargetException();
                    if (te instanceof KDException && ((KDException) te).getErrorCode() == BosErrorCode.limitOverMaxCount) {
                        // The limit only blocks the request when the warn property is false; with
                        // the default of true it just logs a warning once per thread.
                        if (!isWarn()) {
                            log.error("TEMP TABLE LIMIT ERROR: The requests has exceeded the maximum limit.");
                            throw (KDException) te;
                        } else if (isLimited.get() == null) {
                            log.warn("TEMP TABLE LIMIT: The requests has exceeded the maximum limit.");
                            isLimited.set(true);
                        }
                    }
                }
            }
        }
        try (PKTempTableCostMetric costMetric = metric.getTable()) {
            InnerPKTempTable table = null;
            PKTempTableHint hint = PKTempTableHints.get();
            // Loops only to discard invalid queued tables; every other branch breaks with a usable
            // table.
            while (true) {
                // 获取一张表
                if (hint != null) {
                    // 有hint提示，直接创建表
                    table = InnerPKTempTableImpl.create(this, type);
                    // A hinted table is freshly created and marked not reusable.
                    table.setReuse(false);
                    break;
                }

                table = queue.get(type).poll();
                if (table == null) {
                    // 队列中没有表了，自己建一张
                    table = InnerPKTempTableImpl.create(this, type);
                    break;
                }

                // The counter goes down for every polled table, including invalid ones dropped
                // below.
                tableCounter.dec();

                if (table.valid()) {
                    // 有效了，直接返回
                    break;
                }
                // 无效了，异步删除，继续从队列获取一张表
                table.asyncDrop();
            }
            table.onUsing();
            // Every handout, queued or created, asks the producer to top up this type's queue.
            producer.postRequest(this, type);
            return table;
        }
    }

    public int queueSize(PKTempTableType type) {
        return queue.get(type).size();
    }

    public boolean offer(InnerPKTempTable table) {
        // ArrayBlockingQueue.offer returns false when the queue is full; the counter only changes
        // when the table was actually queued.
        boolean result = queue.get(table.getType()).offer(table);
        if (result) {
            tableCounter.inc();
        }
        return result;
    }

    public boolean reuse(InnerPKTempTable table) {
        return this.offer(table);
    }

    public boolean canReuse(PKTempTableType type) {
        // Reuse is allowed only with reuse enabled and while this type's queue holds fewer than
        // the configured maximum.
        return PKTempTableConfig.isReuse() && queue.get(type).size() < PKTempTableConfig.getMaxTableSize();
    }

    public DBRoute getRoute() {
        return dbRoute;
    }

    public RequestContextInfo getRc() {
        return rc;
    }

    public PKTempTableOperator getOperator() {
        return tableOperator;
    }

    public static boolean isWarn() {
        // The system property is read on each call, and a missing property means true.
        return Boolean.parseBoolean(System.getProperty(IS_LIMIT_WARN, "true"));
    }

}
