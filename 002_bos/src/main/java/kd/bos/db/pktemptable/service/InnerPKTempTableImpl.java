/*
 * Wraps one physical temp table and decides its fate when it is released. create() picks a random
 * name, records it with its creation time through PKTempTableMetaUtils, and creates it with the
 * core service's operator. close() acts once per use, queueing the table either on the async reuse
 * service or on the async drop service. The reuse threads call reuseImmediate, which truncates the
 * table and hands it back to the core service, or drops it if that fails.
 */
package kd.bos.db.pktemptable.service;

import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableCostMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;
import kd.bos.db.pktemptable.utils.PKTempTableNameUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerPKTempTableImpl implements InnerPKTempTable {
    private static final Logger log = LoggerFactory.getLogger(InnerPKTempTableImpl.class);

    private final LocalDateTime createTime;
    private final String name;
    private final PKTempTableType type;
    private final RequestContextInfo rc;
    private final DBRoute route;
    private final PKTempTableOperator operator;
    private final PKTempTableAsyncDropService dropService = PKTempTableAsyncDropService.getInstance();
    private final PKTempTableAsyncReuseService reuseService = PKTempTableAsyncReuseService.getInstance();
    private final PKTempTableCoreService coreService;
    private final PKTempTableMetric metric = PKTempTableMetrics.getDefault();
    /**
     * Makes close act only once per use; onUsing sets it back to false.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * The per-table reuse switch; close reuses the table only if this and the global config flag
     * are both on.
     */
    private boolean reuse = true;

    private InnerPKTempTableImpl(
            PKTempTableCoreService coreService,
            String name,
            PKTempTableType type,
            RequestContextInfo rc,
            DBRoute route,
            PKTempTableOperator operator
    ) {
        this.createTime = LocalDateTime.now();
        this.name = name;
        this.type = type;
        this.rc = rc;
        this.route = route;
        this.operator = operator;
        this.coreService = coreService;
    }

    public static InnerPKTempTableImpl create(PKTempTableCoreService coreService, PKTempTableType type) {
        // try-with-resources closes the createTable cost metric when creation ends, whether it
        // succeeds or throws.
        try (PKTempTableCostMetric tableMetric = PKTempTableMetrics.getDefault().createTable()) {
            String name = PKTempTableNameUtils.randomName(type);
            DBRoute route = coreService.getRoute();
            PKTempTableOperator operator = coreService.getOperator();
            InnerPKTempTableImpl tempTable = new InnerPKTempTableImpl(
                    coreService,
                    name,
                    type,
                    RequestContextInfo.get(),
                    route,
                    operator
            );
            // 新增表
            PKTempTableMetaUtils.insert(route, name, tempTable.createTime);
            operator.create(coreService.getRoute(), tempTable);
            return tempTable;
        }
    }

    @Override
    public boolean valid() {
        // 若超出可用时间则不可用，同时预留一分钟数据留给异步清理线程
        int clearTimeMinute = PKTempTableConfig.getTableClearTimeoutMinute();
        // Example: with a use timeout of 10 and a clear timeout of 60 minutes, a table created at
        // minute 0 turns invalid once now + 10 passes minute 59, that is, just after minute 49.
        if (LocalDateTime.now().plusMinutes(PKTempTableConfig.getTableUseTimeoutMinute())
                .isAfter(createTime.plusMinutes(clearTimeMinute - 1))) {
            return false;
        }
        if (PKTempTableConfig.isAlwaysValid()) {
            // 每次判断可用时判断表是否真实存在
            return operator.validTable(route, name);
        }
        // 默认可用
        return true;
    }


    public String getName() {
        return name;
    }

    public PKTempTableType getType() {
        return type;
    }

    public RequestContextInfo getContext() {
        return rc;
    }

    public DBRoute getRoute() {
        return route;
    }

    public void close() {
        if (PKTempTableConfig.isLogReleaseStack()) {
            // The RuntimeException is only logged, to capture the caller's stack; it is never
            // thrown.
            log.info("temptable release log: " + this.name, new RuntimeException(this.name + " release stack"));
        }
        if (closed.compareAndSet(false, true)) {
            // 尝试回收复用
            if (PKTempTableConfig.isReuse() && reuse) {
                reuseService.offer(this);
            } else {
                // 异步删表
                asyncDrop();
            }
        }
    }

    @Override
    public void onUsing() {
        // Without this reset, a table taken back from the pool could never be closed again,
        // because close acts only when the flag goes from false to true.
        closed.set(false);
    }

    public void asyncDrop() {
        dropService.offer(new PKTempTableDropRequest(rc, route, name, operator, true));
    }

    public void reuseImmediate() {
        try (PKTempTableCostMetric ignored = metric.truncateTable()) {
            // Runs under the table's own captured request context, because reuse runs on a worker
            // thread, not on the thread that closed the table.
            try (AutoCloseable ignored2 = rc.setupThreadRequestContext()) {
                //  尝试清空表数据
                if (coreService.canReuse(type)) {
                    operator.truncate(route, this);
                    // If canReuse is false, or the core service does not take the truncated table
                    // back, the table falls through to a drop.
                    if (coreService.reuse(this)) {
                        return;
                    }
                }
                asyncDrop();
            }
        } catch (Exception ex) {
            if (PKTempTableConfig.isLogRunTimeException()) {
                log.warn("PKTempTable:{} reuse fail,msg:{}", name, ex.getMessage(), ex);
            }
            // 异步删表
            asyncDrop();
        }
    }

    @Override
    public void clear(int version) {
        operator.delete(route, this, Sets.newHashSet(version));
    }

    @Override
    public String toString() {
        return "PKTempTable::" + name + '#' + type + '#' + route.getRouteKey() + '#' + rc;
    }

    /**
     * Always 0, and close(int) ignores its argument, so versioned clearing here goes only through
     * clear(int).
     */
    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void insert(Collection<?> pks, int version) {
        operator.insert(route, this, pks, version);
    }

    @Override
    public void close(int version) {
        this.close();
    }

    @Override
    public boolean isReuseInTx() {
        return false;
    }

    @Override
    public void setReuse(boolean reuse) {
        this.reuse = reuse;
    }
}
