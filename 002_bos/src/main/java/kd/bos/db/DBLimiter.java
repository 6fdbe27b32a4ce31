/*
 * Caps how many DB accesses one flow may make, and warns about flows that come close to the cap.
 * init() seeds a counter of 0 in ThreadTruck under DB_ACCESS_COUNT. checkCount() raises the
 * counter on each access and throws once it reaches the max. end() logs when the final count falls
 * in the warning band. Each method first asks isLimit(), and every limit is reread from system
 * properties on each call, with tenant keys taken from the current RequestContextInfo.
 */
package kd.bos.db;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.LimiterUtil;
import kd.bos.util.StringUtils;

public class DBLimiter {
    private static final Log log = LogFactory.getLog(DBLimiter.class);
    /** 是否开启db访问控制 默认是false */
    public static final String LIMIT_ENABLE = "db.limit.enable";
    /**
     * db访问最大数 默认是20000 属性可以设置单个租户的阀值 例如db.limit.maxCount直接设置为1000 或者tenantA_db.limit.maxCount设置为1000 只对这个租户生效
     */
    public static final String MAX_COUNT = "db.limit.maxCount";
    /** db访问阀值 超过阀值后会打印warn日志 默认是80 阀值范围为50~100 单流程DB访问量在阀值之内则不打印log */
    private static final String WARN_THRESHOLD = "db.limit.warn.threshold";
    private static final String DB_ACCESS_COUNT = "DB_ACCESS_COUNT";
    public static final int DEFAULT_MAX_COUNT = 20000;
    private static final int DEFAULT_WARN_THRESHOLD = 80;

    /**
     * Permits exactly maxCount calls after init(): with a max of 20000, a stored 19999 becomes
     * 20000 and the next call throws before incrementing.
     */
    static void checkCount() {
        if (isLimit()) {
            Object count = ThreadTruck.get(DB_ACCESS_COUNT);
            // 未初始化或不在表单流程中忽略
            if (count == null) {
                return;
            }
            int accessCount = (int) count;
            if (accessCount >= getMaxCount()) {
                throw new KDException(BosErrorCode.dbOverMaxCount, "Operate was terminated by DB Limiter. maxCount: " + getMaxCount());
            }
            accessCount++;

            // The stored value is an immutable Integer, so the new count has to be put back.
            ThreadTruck.put(DB_ACCESS_COUNT, accessCount);
        }
    }

    /**
     * 初始化流程计数器
     */
    public static void init() {
        if (isLimit()) {
            Object count = ThreadTruck.get(DB_ACCESS_COUNT);
            // Seeding only when absent means a second init() before end() keeps the running count.
            if (count == null) {
                ThreadTruck.put(DB_ACCESS_COUNT, 0);
            }
        }
    }

    /**
     * 流程结束 提醒接近DB访问阀值的流程
     */
    public static void end() {
        if (isLimit()) {
            Object count = ThreadTruck.get(DB_ACCESS_COUNT);
            if (count != null) {
                int accessCount = (int) count;
                // With the defaults the warned band is 16000 to 19999; a count equal to maxCount
                // is not logged.
                if (accessCount < getMaxCount() && accessCount >= getWarnCount()) {
                    log.warn("DB access count exceeds the warning threshold. access count: " + accessCount + ", warning threshold: "
                            + getWarnCount());
                }
            }
        }
    }

    /**
     * 获取DB访问最大数，优先使用租户级配置
     */
    private static int getMaxCount() {
        try {
            String tenantId = getTenantId();
            if (!StringUtils.isEmpty(tenantId)) {
                // For tenant t1 the key is t1_db.limit.maxCount, and here the tenant value wins
                // over the global one.
                String key = tenantId + "_" + MAX_COUNT;
                String tenantMaxCount = System.getProperty(key);
                if (!StringUtils.isEmpty(tenantMaxCount)) {
                    return Integer.parseInt(tenantMaxCount);
                } else {
                    return Integer.getInteger(MAX_COUNT, DEFAULT_MAX_COUNT);
                }
            } else {
                return Integer.getInteger(MAX_COUNT, DEFAULT_MAX_COUNT);
            }
        } catch (Exception e) {
            return DEFAULT_MAX_COUNT;
        }
    }

    /**
     * 是否开启DB访问控制，全局配置优先于租户级配置
     */
    public static boolean isLimit() {
        boolean enable = false;
        String limitEnable = System.getProperty(LIMIT_ENABLE);
        // Any non-empty global value decides alone, so db.limit.enable=false overrides a tenant's
        // true. Only the text true, ignoring case, enables limiting, and nothing is enabled before
        // boot finishes.
        if (!StringUtils.isEmpty(limitEnable)) {
            enable = Boolean.parseBoolean(limitEnable);
        } else {
            String tenantId = getTenantId();
            if (!StringUtils.isEmpty(tenantId)) {
                String key = tenantId + "_" + LIMIT_ENABLE;
                enable = Boolean.parseBoolean(System.getProperty(key, "false"));
            }
        }
        return LimiterUtil.isSystemBootFinish() && enable;
    }

    private static int getWarnCount() {
        int threshold = Integer.getInteger(WARN_THRESHOLD, DEFAULT_WARN_THRESHOLD);
        threshold = thresholdRestrict(threshold);
        try {
            // Integer math rounds down: maxCount 1000 with threshold 85 gives 850.
            return getMaxCount() * threshold / 100;
        } catch (Exception e) {
            log.error("DB get warn count error.", e);
            return getMaxCount();
        }
    }

    private static int thresholdRestrict(int threshold) {
        // 限制阀值范围为50~100
        if (threshold < 50 || threshold > 100) {
            // Values outside 50 to 100 become 100, e.g. 30 or 120. At 100 the warn count equals
            // maxCount, so end() logs nothing.
            threshold = 100;
        }
        return threshold;
    }

    private static String getTenantId() {
        String tenantId = null;
        try {
            RequestContextInfo request = RequestContextInfo.get();
            if (request != null) {
                tenantId = request.getTenantId();
            }
            return tenantId;
        } catch (Exception e) {
            return null;
        }
    }
}
