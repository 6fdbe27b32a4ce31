/*
 * Holds the settings for rewriting large IN lists: whether rewriting is on, whether it uses a
 * temporary key table or split IN lists, the parameter count that triggers it, the per-query cap,
 * and whether parameters travel with the SQL. The static block registers observers whose callbacks
 * overwrite the static fields when the configured values change.
 */
package kd.bos.db;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.temptable.pk.PKTempTableHint;

public final class HugeInConfig4DB {

    private static final String orm_opt_in_enable = "orm.opt.in.enable";
    private static final String orm_opt_in_type   = "orm.opt.in.type";
    private static final String orm_opt_in_threshold   = "orm.opt.in.threshold";
    private static final String orm_opt_in_maxsize   = "orm.opt.in.maxsize";
    private static final String orm_opt_in_paramWithSql = "orm.opt.in.paramWithSql";

    private static boolean enableOptIn = true;
    private static OptType optType = OptType.temp_table;
    private static int inThresholdSize = 2000;
    private static int inQueryMaxSize = 500000;
    private static boolean inParamWithSql = true;
    static {
        ConfigurationUtil.observeBoolean(orm_opt_in_enable, enableOptIn, value -> enableOptIn = value);
        // A threshold or max size of zero or less becomes Integer.MAX_VALUE, so isToTemp then
        // returns false for any length.
        ConfigurationUtil.observeInteger(orm_opt_in_threshold, inThresholdSize, value -> inThresholdSize = value <= 0 ? Integer.MAX_VALUE : value);
        ConfigurationUtil.observeInteger(orm_opt_in_maxsize, inQueryMaxSize, value -> inQueryMaxSize = value <= 0 ? Integer.MAX_VALUE : value);
        ConfigurationUtil.observeString(orm_opt_in_type, optType.toString(), value -> optType = OptType.from(value));
        ConfigurationUtil.observeBoolean(orm_opt_in_paramWithSql, inParamWithSql, value -> inParamWithSql = value);
    }

    /**
     * in 自动转成 join
     * 0:不转
     * [ 配置项：{{tenant_id}}_orm.opt.in.threshold 默认值：2000 ]
     */
    public static int inThreshold() {
        // Precedence is: a PKTempTableHint in effect, then a system property named by the tenant
        // id plus "_orm.opt.in.threshold", then the observed value. A missing context or a
        // non-numeric property falls through. The tenant value is used as-is, without the
        // MAX_VALUE mapping. Example: tenant t1 with property 500 gives isToTemp(501) true and
        // isToTemp(500) false.
        PKTempTableHint hint = PKTempTableHint.get();
        if (hint != null) {
            return hint.getThreshold();
        }
        try {
            String tenantId = RequestContextInfo.get().getTenantId();
            String tenantProperty = System.getProperty(tenantId + "_" + orm_opt_in_threshold);
            if (tenantProperty != null) {
                return Integer.parseInt(tenantProperty);
            }
        } catch (Exception e) {
            //ignore.
        }
        return inThresholdSize;
    }

    /**
     * 查询 in 中的参数 超过此值则切换成 pk临时表。
     */
    public static boolean isToTemp(int paramLength) {
        return paramLength > inThreshold();
    }

    /**
     * in 单条查询最大的参数
     */
    public static int inMaxSize() {
        return inQueryMaxSize;
    }

    public static boolean isEnableOpt() {
        return enableOptIn && inThresholdSize > 0;
    }

    public static OptType getOptType() {
        return optType;
    }

    public static boolean isParamWithSql() {
        return inParamWithSql;
    }

    public enum OptType {
        temp_table("temp"), split_in("split");

        private String id;

        OptType(String id) {
            this.id = id;
        }

        /**
         * Only the exact string "split" selects split_in; anything else, including null, gives
         * temp_table.
         */
        public static OptType from(String value) {
            if (split_in.id.equals(value)) {
                return split_in;
            }
            return temp_table;
        }
    }
}
