/*
 * Tracks, per account, which tables may be read or written on the current node, and makes callers
 * wait until access opens. A static map holds one instance per account, created lazily by get().
 * The static block loads the shard-config loader by reflection, binds the xdb.rw.wait setting to
 * waitRWseconds, and registers a listener that applies table read/write changes received through
 * DBTableRWNotifier to the matching account's instance. fireLimitTableRW sets local state and
 * notifies through DBTableRWNotifier. waitForReadable and waitForWriteable poll candReadTable and
 * canWriteTable once a second until the timeout. Threads running inside a DBAnyRWContext skip the
 * waiting.
 */
package kd.bos.db.sharding;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.bundle.Resources;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.XDBErrorCode;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.transaction.XDBTransactionHook;

/**
 * 亿表对象
 */
public class DBShardingRuntime implements TentantAccountAble {

    /**
     * 日志对象
     */
    private static final Log log = LogFactory.getLog(DBShardingRuntime.class);
    /**
     * 实例映射
     */
    private static final Map<String/*accountId*/, DBShardingRuntime> instanceMap = new ConcurrentHashMap<>();
    /**
     * 分表加载器
     */
    private static final ShardConfigLoader shardingConfigLoader;
    /**
     * 分表读写等待
     */
    private static final String XDB_RW_WAIT = "xdb.rw.wait";
    /**
     * 分表读写超时等待
     */
    private static int waitRWseconds = 30;

    /**
     * 所有表读写标识
     */
    private static final String allTableKey = "*";

    /**
     * 加载表结构
     */
    static {
        // 加载类对象 shardingConfigLoader
        try {
            // A load failure is wrapped and rethrown, so class initialisation fails outright
            // instead of leaving the final loader unassigned.
            shardingConfigLoader = (ShardConfigLoader)
                    Class.forName("kd.bos.xdb.repository.impl.ShardConfigLoaderImpl").newInstance();
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }

        // 配置信息观测
        ConfigurationUtil.observeInteger(XDB_RW_WAIT, waitRWseconds, v -> waitRWseconds = v);

        // 监听表读写状态
        DBTableRWNotifier.registTableRWListener(ti -> {
            // Each notification carries its own tenant and account. Setting up that request
            // context lets get() resolve the instance for the notified account, and
            // try-with-resources closes the context afterwards.
            log.info("[DBTableRWListener] onReceiveChangeTableRW " + ti);
            try (AutoCloseable ignored = new RequestContextInfo(ti.getTenantId(), ti.getAccountId()).setupThreadRequestContext()) {
                get().setTableRWAtCurrentNode(ti.isReadable(), ti.isWritable(), ti.getTableName());
            } catch (Exception e) {
                throw ExceptionUtil.wrap(e);
            }
        });
    }

    public static ShardConfigLoader getShardingConfigLoader() {
        return shardingConfigLoader;
    }

    /**
     * 上下文获取对象信息
     *
     * @return DBShardingRuntime对象
     */
    public static DBShardingRuntime get() {
        // The account comes from the thread's request context. With no account id set, get()
        // throws instead of creating an instance under a null key.
        RequestContextInfo rci = RequestContextInfo.get();

        String accountId = rci.getAccountId();
        if (accountId == null)
            throw new KDException(BosErrorCode.nullError,
                    Resources.get("bos-dbengine", "DBShardingRuntime_5", "当前线程没有设置用户上下文，请检查并设置线程用户上下文。"), new Exception().getCause());

        // computeIfAbsent on the ConcurrentHashMap creates at most one instance per account. The
        // tenant id is fixed by whichever call creates it, and later calls with another tenant get
        // the existing instance.
        return instanceMap.computeIfAbsent(accountId, k -> new DBShardingRuntime(k, rci.getTenantId()));
    }

    /**
     * 获取对象信息
     *
     * @return DBShardingRuntime对象
     */
    public static DBShardingRuntime get(String tenantId, String accountId) {
        // Shares the map with get(). If the account already has a runtime, tenantId is ignored.
        return instanceMap.computeIfAbsent(accountId, k -> new DBShardingRuntime(k, tenantId));
    }


    private final String accountId;

    private final String tenantId;
    private final Map<String/*tableName*/, RW> rwMap = new ConcurrentHashMap<>();

    /**
     * 分表配置已加载标识
     */
    private final AtomicBoolean configLoaded = new AtomicBoolean();
    /**
     * 分表配置加载锁
     */
    private final Object configLoadLock = new Object();
    /**
     * 分表配置加载线程
     */
    private final AtomicReference<Thread> configLoadThread = new AtomicReference<>();

    private final DistributeSessionlessCache cache;


    /**
     * The cache is the common distributed sessionless cache, which fireLimitTableRW writes to.
     */
    private DBShardingRuntime(String accountId, String tenantId) {
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

        // 初始化分表组件事务挂钩
        if (!XDBTransactionHook.isInited()) {
            // The hook supplies the id of the current thread's root transaction manager, or -1
            // when the thread has no transaction context. It is installed only if not already
            // initialised, so later instances leave it alone.
            XDBTransactionHook.init(() -> {
                TXContext tx = TX.__getTXContext();
                if (tx != null) {
                    return tx.__peekTMRoot().id();
                } else {
                    return -1L;
                }
            });
        }

    }

    /**
     * 获取分表配置加载标识
     *
     * @return 分表配置已加载标识
     */
    public AtomicBoolean getConfigLoaded() {
        // configLoaded, the lock and the load thread are exposed for other code; this class reads
        // them only in toString.
        return configLoaded;
    }

    /**
     * 分表配置加载线程
     *
     * @return 分表配置加载线程
     */
    AtomicReference<Thread> getConfigLoadThread() {
        return configLoadThread;
    }

    /**
     * 已加载分表配置加载锁
     *
     * @return 分表配置加载锁
     */
    Object getConfigLoadLock() {
        return configLoadLock;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * 配置DbAnyRwContext
     *
     * @return DBAnyRWContext
     */
    public DBAnyRWContext setupThreadDBAnyRWContext() {
        // While the created context is present on the thread, currentThreadIsDBAnyRW is true and
        // waitForRW returns immediately.
        return DBAnyRWContext.create();
    }

    private boolean currentThreadIsDBAnyRW() {
        return DBAnyRWContext.get() != null;
    }

    public void setAllTableRWAtCurrentNode(boolean r, boolean w) {
        // The "*" entry acts as a global switch. candReadTable and canWriteTable check it before
        // any per-table entry.
        rwMap.put(allTableKey, RW.of(r, w));
        log.info("setAllTableRW r=" + r + ", w=" + w);
    }

    /**
     * 表等待
     *
     * @param tableName 表名
     * @param rw        读写状态
     * @return 可读写表名
     */
    public String fireLimitTableRW(String tableName, boolean rw) {
        // The single flag sets both read and write, so true opens a table fully and false closes
        // it fully. The lowercased name is what is passed on to the notifier.
        String ts = doSetTableRWAtCurrentNode(rw, rw, tableName);
        String value = DBTableRWNotifier.doFireLimitTableRW(ts, rw, rw);

        RequestContextInfo rc = RequestContextInfo.get();
        String cacheKey = DBTableRWNotifier.getObserveCachkey(rc.getTenantId(), rc.getAccountId(), Instance.getInstanceId(), tableName);
        // The notifier's result is cached for two days under a key built from tenant, account,
        // this node's instance id and the table name as passed in.
        cache.put(cacheKey, value, 2, TimeUnit.DAYS);

        log.info("fireLimitTableRW,cacheKey: " + cacheKey + ", cacheValue: " + value);
        return value;
    }

    /**
     * 更新当前表信息
     *
     * @param r 可读属性
     * @param w 可写属性
     */
    public void setTableRWAtCurrentNode(boolean r, boolean w, String tableName) {
        doSetTableRWAtCurrentNode(r, w, tableName);
    }

    private String doSetTableRWAtCurrentNode(boolean r, boolean w, String tableName) {
        // Storing lowercased names matches the lookups in candReadTable and canWriteTable, which
        // lowercase before reading rwMap.
        RW rw = RW.of(r, w);
        StringBuilder ts = new StringBuilder();
        rwMap.put(tableName.toLowerCase(), rw);
        ts.append(tableName.toLowerCase());
        return ts.toString();
    }

    /**
     * 表是否支持读取
     *
     * @param tableNames 表名
     * @return 返回是否查询支持
     */
    public boolean candReadTable(String... tableNames) {
        // An empty map means no restriction, so every table is readable.
        if (rwMap.isEmpty()) return true;
        RW allRW = rwMap.get(allTableKey);
        // A missing "*" entry imposes nothing. A present one must allow reading (r1_w0 or r1_w1),
        // otherwise all reads are refused.
        if (!(allRW == null || allRW == RW.r1_w0 || allRW == RW.r1_w1)) {
            return false;
        }
        if (tableNames != null) {
            for (String tableName : tableNames) {
                // The suffix after the last '$' is stripped, and tables without an entry are
                // allowed. With rwMap {t1: r0_w1}, candReadTable("T1$G1") looks up "t1" and
                // returns false, while canWriteTable("T1$G1") returns true.
                RW rw = rwMap.get(getOriginalTableName(tableName).toLowerCase());
                if (rw != null) {
                    if (!(rw == RW.r1_w0 || rw == RW.r1_w1)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * 表是否支持写入
     *
     * @param tableNames 表名
     * @return 返回是否保存支持
     */
    public boolean canWriteTable(String... tableNames) {
        // Mirrors candReadTable. An empty map allows everything, and a "*" entry must allow
        // writing (r1_w1 or r0_w1).
        if (rwMap.isEmpty()) return true;
        RW allRW = rwMap.get(allTableKey);
        if (!(allRW == null || allRW == RW.r1_w1 || allRW == RW.r0_w1)) {
            return false;
        }
        if (tableNames != null) {
            for (String tableName : tableNames) {
                RW rw = rwMap.get(getOriginalTableName(tableName).toLowerCase());
                if (rw != null) {
                    if (!(rw == RW.r1_w1 || rw == RW.r0_w1)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * 获取原始表名
     * 例如t1$g1 获取 t1
     *
     * @param name 表名
     * @return 原始表名
     */
    private String getOriginalTableName(String name) {
        // lastIndexOf strips only the final segment: "a$b$c" gives "a$b", and a name without '$'
        // is returned unchanged.
        int p = name.lastIndexOf('$');
        if (p != -1) {
            return name.substring(0, p);
        } else {
            return name;
        }
    }


    public void clearTableRW() {
        // After clearing, both checks return true for every table because of their empty-map
        // shortcut.
        rwMap.clear();
    }

    public void waitForReadable(String... tableName) {
        waitForRW(true, tableName);
    }

    public void waitForWriteable(String... tableName) {
        waitForRW(false, tableName);
    }


    private void waitForRW(boolean read, String... tableName) {
        //是否是DbAnyRW上下文执行
        if (currentThreadIsDBAnyRW()) return;

        // Converts seconds to milliseconds; the default of 30 gives a 30000 ms limit, read once
        // when the wait begins.
        long maxTS = waitRWseconds * 1000;
        long ts = System.currentTimeMillis();
        //判定轮次
        int round = 0;

        while (true) {
            // 判定当前表是否可读/可写
            boolean ok = read
                    ? candReadTable(tableName)
                    : canWriteTable(tableName);
            if (ok) {
                return;
            }
            // 是否超时
            if (System.currentTimeMillis() - ts > maxTS) {
                break;
            }
            try {
                // Polls once a second, so the default 30 s limit allows about 30 rounds before the
                // timeout.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and leads to the same timeout exception as
                // running out of time.
                break;
            }

            round++;
            // Logs every tenth round, roughly every ten seconds, so a long wait is visible without
            // a log line per poll.
            if (round % 10 == 0) {
                String msg = Thread.currentThread() + Resources.get("bos-dbengine", "DBShardingRuntime_0", "等待表可读写(round=") + round + ")" + ":" + Arrays.toString(tableName);
                if (log.isInfoEnabled()) {
                    log.info(msg);
                }
            }
        }
        // 超时抛出异常
        throw new KDException(XDBErrorCode.xdbSqlRWTimeOut,
                Resources.get("bos-dbengine", "DBShardingRuntime_1", "表等待可")
                        + (read
                        ? Resources.get("bos-dbengine", "DBShardingRuntime_2", "读")
                        : Resources.get("bos-dbengine", "DBShardingRuntime_3", "写"))
                        + Resources.get("bos-dbengine", "DBShardingRuntime_4", "超时(>")
                        + waitRWseconds + "s): " + Arrays.toString(tableName) + " @" + this + ", rwMap=" + rwMap);
    }


    @Override
    public String toString() {
        // The timeout exception embeds this string together with rwMap to help diagnose a wait
        // that ran out of time.
        return "tenantId=" + tenantId + ", accountId=" + accountId + ", configLoaded=" + configLoaded.get() + ", configLoadThread=" + configLoadThread.get();
    }

    private enum RW {

        r0_w0, r0_w1, r1_w0, r1_w1;

        /**
         * Maps the two flags onto the four states; for example, of(true, false) gives r1_w0, which
         * is readable but not writable.
         */
        static RW of(boolean r, boolean w) {
            if (r) {
                return w ? r1_w1 : r1_w0;
            } else {
                return w ? r0_w1 : r0_w0;
            }
        }
    }
}
