/*
 * Holds the settings for pooled primary-key temp tables, which the pool, registry and cleanup code
 * read through static getters. Fixed settings are read from JVM system properties once, when the
 * class initializes. The settings wired up in the static block are mutable fields that
 * ConfigurationUtil callbacks overwrite, so their getters can return different values over time. A
 * few getters delegate to a same-named class in the kd.bos.db.pktemptable.config package.
 */
package kd.bos.db.temptable.pk.config;

import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.util.ConfigurationUtil;

public final class PKTempTableConfig {

    /**
     * Read once at class load: only the exact, case-sensitive value "zookeeper" selects the
     * ZooKeeper registry, and an unset or any other value selects the database registry.
     */
    private static final PKTempTableRegistry.RegistryType registryType = "zookeeper".equals(System.getProperty("db.pktemp.registry")) ? PKTempTableRegistry.RegistryType.zookeeper : PKTempTableRegistry.RegistryType.db;
    private static boolean nopool = false;
    private static boolean tempWithIndex = true;
    private static int clearIntervalMinute = 30;
    private static int clearStartupDelayMinute = 1;
    private static int timeoutMinute = 120;
    private static boolean mysqlUseMemoryEngine = false;
    private static boolean mysqlUseLoadInfile = true;
    private static boolean sqlServerUseBulk = false;
    private static int heartbeatMinute = 40;
    private static int timeoutCycleInterval = 3;
    private static boolean clearOldDBRegistryInstance = false;
    private static boolean testOnBorrow = false;
    /**
     * Each Integer.parseInt runs during class initialization, so a non-numeric property value
     * throws NumberFormatException there and the class fails to load instead of falling back to
     * the default.
     */
    private static final int BIG_STRING_LENGTH = Integer.parseInt(System.getProperty("db.pktemp.big_string_length", "80"));
    private static final int PK_STRING_LENGTH = Integer.parseInt(System.getProperty("db.pktemp.pk_string_length", "40"));
    private static final int RELEASE_THREAD = Integer.parseInt(System.getProperty("db.pktemp.release_thread", "3"));
    private static final int MAX_TOTAL = Integer.parseInt(System.getProperty("db.pktemp.pool.maxTotal", "200"));
    private static final int MAX_IDLE = Integer.parseInt(System.getProperty("db.pktemp.pool.maxIdle", "20"));
    private static final int MIN_IDLE = Integer.parseInt(System.getProperty("db.pktemp.pool.minIdle", "4"));
    /**
     * Maximum borrow wait in milliseconds, passed to the pool's setMaxWaitMillis.
     */
    private static final int MAX_WAIT = Integer.parseInt(System.getProperty("db.pktemp.pool.maxWait", "30000"));
    /**
     * Boolean.parseBoolean gives false for any value other than "true" in any letter case.
     */
    private static final boolean MYSQL_USE_DB_DEFAULT_CHARSET = Boolean.parseBoolean(System.getProperty("db.pktemp.mysql_use_db_default_charset", "true"));
    private static final String MYSQL_TABLE_CHARSET = System.getProperty("db.pktemp.mysql_table_charset", "utf8mb4");
    private static final String MYSQL_TABLE_COLLATE = System.getProperty("db.pktemp.mysql_table_collate", "utf8mb4_unicode_ci");

    static {
        // Each call passes the key, the current default and a setter lambda, and the lambda
        // assigns whatever value it receives to the static field. This is how these settings
        // change at runtime.
        ConfigurationUtil.observeBoolean("db.pktemp.nopool", nopool, b -> nopool = b);
        ConfigurationUtil.observeBoolean("db.pktemp.withindex", tempWithIndex, b -> tempWithIndex = b);
        ConfigurationUtil.observeInteger("db.pktemp.clearservice.startup_delay_minute", clearStartupDelayMinute, i -> clearStartupDelayMinute = i);
        ConfigurationUtil.observeInteger("db.pktemp.clearservice.interval_minute", clearIntervalMinute, i -> clearIntervalMinute = i);
        ConfigurationUtil.observeInteger("db.pktemp.timeout_minute", timeoutMinute, i -> timeoutMinute = i);
        ConfigurationUtil.observeBoolean("db.pktemp.mysql_use_memory_engine", mysqlUseMemoryEngine, b -> mysqlUseMemoryEngine = b);
        ConfigurationUtil.observeBoolean("db.pktemp.mysql_use_load_infile", mysqlUseLoadInfile, b -> mysqlUseLoadInfile = b);
        ConfigurationUtil.observeBoolean("db.pktemp.sql_server_use_bulk", sqlServerUseBulk, b -> sqlServerUseBulk = b);
        ConfigurationUtil.observeInteger("db.pktemp.heartbeat_minute", heartbeatMinute, i -> heartbeatMinute = i);
        ConfigurationUtil.observeInteger("db.pktemp.timeout_cycle_interval", timeoutCycleInterval, i -> timeoutCycleInterval = i);
        ConfigurationUtil.observeBoolean("db.pktemp.clear_old_db_registry_instance", clearOldDBRegistryInstance, b -> clearOldDBRegistryInstance = b);
        ConfigurationUtil.observeBoolean("db.pktemp.test_on_borrow", testOnBorrow, b -> testOnBorrow = b);
    }

    public static PKTempTableRegistry.RegistryType getRegistryType() {
        return registryType;
    }

    public static boolean isNoPool() {
        return nopool;
    }

    public static boolean isTempWithIndex() {
        return tempWithIndex;
    }

    public static int getClearIntervalMinute() {
        // A zero or negative interval is replaced with 30 and stored back, so a configured 0
        // yields 30; a later observed value can overwrite it again.
        if (clearIntervalMinute <= 0) {
            clearIntervalMinute = 30;
        }
        return clearIntervalMinute;
    }

    public static int getClearStartupDelayMinute() {
        return clearStartupDelayMinute;
    }

    public static int getTimeoutMinute() {
        return timeoutMinute;
    }

    public static boolean isMySQLUseMemoryEngine() {
        return mysqlUseMemoryEngine;
    }

    public static boolean isMySQLUseLoadInfile() {
        // The data source must allow LOCAL INFILE and the setting must be on; if either is false,
        // the feature is off.
        return DataSourceURLs.isAllowLoadLocalInfile() && mysqlUseLoadInfile;
    }

    public static int getBigStringLength() {
        return BIG_STRING_LENGTH;
    }

    public static int getReleaseThread() {
        return RELEASE_THREAD;
    }

    public static int getPoolMaxTotal() {
        return MAX_TOTAL;
    }

    public static int getPoolMaxIdle() {
        return MAX_IDLE;
    }

    public static int getPoolMinIdle() {
        return MIN_IDLE;
    }

    public static int getPoolMaxWait() {
        return MAX_WAIT;
    }

    public static int getHeartbeatMinute() {
        return heartbeatMinute;
    }

    public static int getTimeoutCycleInterval() {
        return timeoutCycleInterval;
    }

    public static boolean isClearOldDBRegistryInstance() {
        return clearOldDBRegistryInstance;
    }

    public static int getLogStackThreshold() {
        // Delegates to the same-named config class in kd.bos.db.pktemptable.config; the other
        // delegating getters below follow the same pattern.
        return kd.bos.db.pktemptable.config.PKTempTableConfig.getLogStackThreshold();
    }

    public static boolean isSqlServerUseBulk() {
        return sqlServerUseBulk;
    }

    public static boolean isMysqlUseDbDefaultCharset() {
        return MYSQL_USE_DB_DEFAULT_CHARSET;
    }

    public static String getMysqlTableCharset() {
        return MYSQL_TABLE_CHARSET;
    }

    public static String getMysqlTableCollate() {
        return MYSQL_TABLE_COLLATE;
    }
    
    public static boolean isTestOnBorrow() {
    	return testOnBorrow;
    }

    public static int getPkStringLength() {
        // Sets a floor of 32 on the primary-key column length: a property of 20 returns 32, and
        // the default 40 returns 40.
        if (PK_STRING_LENGTH < 32) {
            return 32;
        }
        return PK_STRING_LENGTH;
    }

    public static boolean isDmEnableTableVariable() {
        return kd.bos.db.pktemptable.config.PKTempTableConfig.isDmEnableTableVariable();
    }

    public static boolean isPgUseCopyIn() {
        return kd.bos.db.pktemptable.config.PKTempTableConfig.isPgUseCopyIn();
    }

    public static boolean isPgUseUnloggedTable() {
        return kd.bos.db.pktemptable.config.PKTempTableConfig.isPgUseUnloggedTable();
    }

    public static final String DLOCK_KEY_CLEAR_SERVICE = "/db/pktemptable/clear_service/";
    public static final String DLOCK_KEY_INIT_INSTANCE_SUFFIX = "/db/pktemptable/init_instance_suffix/";

}
