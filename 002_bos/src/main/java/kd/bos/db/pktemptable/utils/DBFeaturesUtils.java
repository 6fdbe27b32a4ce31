/*
 * Answers whether a database route has the local_infile server variable set to ON, and caches the
 * answer per tenant, account and route key. supportedLoadDataInfile looks up or creates a Features
 * holder in a concurrent map. The holder runs the probe query at most once under double-checked
 * locking, and later calls only read the stored Value.
 */
package kd.bos.db.pktemptable.utils;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * 特性工具类
 */
public final class DBFeaturesUtils {
    // 按 租户#账套#routeKey 缓存数据库特性
    private final static ConcurrentHashMap<String, Features> FEATURE_STORE = new ConcurrentHashMap<>(64);

    private DBFeaturesUtils() {
    }

    public static boolean supportedLoadDataInfile(DBRoute dbRoute) {
        Features features = FEATURE_STORE.computeIfAbsent(getKey(dbRoute), k -> new Features(dbRoute));
        return features.getSupportedLoadDataInfile();
    }

    private static String getKey(DBRoute dbRoute) {
        RequestContextInfo rc = RequestContextInfo.get();
        // Example: tenant t1, account a1 and route key r1 give the key t1#a1#r1.
        return rc.getTenantId() + '#' + rc.getAccountId() + '#' + dbRoute.getRouteKey();
    }

    static class Features {
        private final DBRoute dbRoute;
        /**
         * NULL marks a holder that has not been probed, so a negative answer can be cached as
         * NOT_SUPPORTED instead of being queried again.
         */
        private Value supportedLoadDataInfile = Value.NULL;

        public Features(DBRoute dbRoute) {
            this.dbRoute = dbRoute;
        }

        public boolean getSupportedLoadDataInfile() {
            if (this.supportedLoadDataInfile != Value.NULL) {
                return this.supportedLoadDataInfile == Value.SUPPORTED;
            }
            synchronized (this) {
                // DCL
                if (this.supportedLoadDataInfile != Value.NULL) {
                    return this.supportedLoadDataInfile == Value.SUPPORTED;
                }
                String sql = "/*dialect*/" + NoShardingHint.genNoShardingSQL("show variables like 'local_infile'");
                try (TXHandle ignored = TX.notSupported("check_db_supported_load_data_infile.")) {
                    // local_infile, ON
                    supportedLoadDataInfile = DB.query(dbRoute, sql, rs -> {
                        // Only the first row's second column, the variable value, decides the
                        // result, compared without regard to case; an empty result counts as
                        // NOT_SUPPORTED.
                        while (rs.next()) {
                            // 只看第一行
                            if (rs.getString(2).equalsIgnoreCase("ON")) {
                                return Value.SUPPORTED;
                            } else {
                                return Value.NOT_SUPPORTED;
                            }
                        }
                        return Value.NOT_SUPPORTED;
                    });
                } catch (Exception ignored) {
                    // 查询失败按不支持处理
                    supportedLoadDataInfile = Value.NOT_SUPPORTED;
                }
            }
            return supportedLoadDataInfile == Value.SUPPORTED;
        }
    }

    enum Value {
        NULL,
        SUPPORTED,
        NOT_SUPPORTED,
    }
}
