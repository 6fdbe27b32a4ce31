/*
 * Central source of temp-table settings, read through static getters. Some values are fixed at
 * class load from JVM system properties. Others start from field defaults and are reassigned by
 * callbacks registered with ConfigurationUtil in the static block. Several getters clamp or
 * combine values rather than return them raw, and getBigStringLength also consults the current
 * thread's PKTempTableHint.
 */
package kd.bos.db.pktemptable.config;

import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.pktemptable.PKTempTableHint;
import kd.bos.db.pktemptable.PKTempTableHints;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.util.ConfigurationUtil;

/**
 * 临时表相关配置项
 * <ul>
 *     <li>db.temptable.produce_thread_count:int,临时表预生产线程数,默认为2</li>
 *     <li>db.temptable.reuse_thread_count:int,临时表复用线程数,默认为1</li>
 *     <li>db.temptable.big_string_length:int,大字符串类型临时表默认主键长度(如果业务需要自定义大字符串的长度，可以使用线程上下文 {@link PKTempTableHint} 进行自定义),默认为80</li>
 *     <li>db.temptable.pk_string_length:int,字符串类型临时表主键长度,默认为40,小于32时取32</li>
 *     <li>db.temptable.table_use_timeout_minute:int,临时表使用超时时间(分钟),小于等于0时取60,默认为60</li>
 *     <li>db.temptable.table_size:int,初始时每个路由生产的临时表数量，默认为5</li>
 *     <li>db.temptable.big_string_table_size:int,大字符串类型初始生产的临时表数量，默认为1</li>
 *     <li>db.temptable.max_table_size:int,每个路由最大临时表数量,默认为30</li>
 *     <li>db.temptable.table_clear_timeout_minute:int,临时表清理超时时间(分钟)，默认为240</li>
 *     <li>db.temptable.reuse:boolean,兼容老版本临时表复用配置，默认为false</li>
 *     <li>db.temptable.table_create_with_pk:boolean,兼容老版本临时表创建方式，默认为false</li>
 *     <li>db.temptable.drop_retry_timeout_minute:int,drop失败重试超时时间(分钟)，默认为5</li>
 *     <li>db.temptable.mysql_use_db_default_charset:boolean,mysql是否使用数据库默认的字符集排序规则，true:使用，false:不使用。默认值为true</li>
 *     <li>db.temptable.mysql_table_charset:String,mysql不使用数据库默认字符集时，设置的字符集，默认值为utf8mb4</li>
 *     <li>db.temptable.mysql_table_collate:string,mysql不使用数据库默认字符集时，设置的排序规则，默认值为utf8mb4_unicode_ci</li>
 *     <li>db.temptable.clear_schedule_period:int, 定时执行任务的周期，默认值为20</li>
 *     <li>db.temptable.clear_thread_count:int,临时表清理线程数,默认值为2</li>
 *     <li>db.temptable.metric:boolean,是否开启临时表指标统计,默认值为false</li>
 *     <li>db.temptable.with_index:boolean,是否创建索引,默认值为true</li>
 *     <li>db.temptable.mysql_use_load_infile:boolean,MySQL是否使用load infile插入,默认值为false</li>
 *     <li>db.temptable.mysql_use_memory_engine:boolean,是否使用memory引擎,默认值为false</li>
 *     <li>db.temptable.sql_server_use_bulk:boolean,SQLServer是否使用bulk插入,默认值为true</li>
 *     <li>db.temptable.pg_use_copy_in:boolean,PG是否使用copy in插入,默认值为true</li>
 *     <li>db.temptable.pg.use_unlogged_table:boolean,PG是否使用unlogged表,默认值为true</li>
 *     <li>db.temptable.always_valid:boolean,调用PKTempTable是否检查临时表有效性，默认值为true</li>
 *     <li>db.temptable.dm_enable_table_variable:boolean,达梦数据库是否开启表变量,默认值为false</li>
 *     <li>db.temptable.oracle_enable_table_variable:boolean,Oracle数据库是否开启表变量,默认值为true</li>
 *     <li>db.temptable.new_version:boolean,是否使用高版本的产生临时表方式,默认值为true</li>
 *     <li>db.temptable.log_runtime_exception:boolean,是否记录临时表相关异常,默认值为false</li>
 *     <li>db.temptable.log_release_stack:boolean,是否记录释放堆栈,默认值为false</li>
 *     <li>db.temptable.tx_temptable_reuse:boolean,事务级临时表是否复用,默认值为false,仅在tx_temptable_maxsize大于0时生效</li>
 *     <li>db.temptable.tx_temptable_clean_threshold:int,事务级临时表清理阈值,默认值为100000</li>
 *     <li>db.temptable.tx_temptable_maxsize:int,事务级临时表最大数量，默认值为10</li>
 *     <li>db.temptable.drop_timeout_second:int,删除临时表操作超时时间,默认值为20,单位为秒</li>
 *     <li>db.temptable.truncate_timeout_second:int,清空临时表操作超时时间,默认值为20,单位为秒</li>
 *     <li>db.temptable.batch_insert_count:int,插入临时表时批次大小,默认值为五千(5000)</li>
 *     <li>db.temptable.log_stack_threshold:int,临时表记录堆栈信息阈值,默认值为0</li>
 *     <li>db.temptable.clear_recycle_count:int,临时表清理批次,默认为40</li>
 *     <li>db.temptable.clear_batch_count:int,临时表每次清理数量,默认为五千(5000)</li>
 *     <li>db.temptable.max_big_string_length:int,大字符串最大长度，默认为1000</li>
 * </ul>
 *
 */
public final class PKTempTableConfig {
    /**
     * Single instance; every member is static, so it holds no state of its own.
     */
    public static final PKTempTableConfig INSTANCE = new PKTempTableConfig();

    /**
     * Each Integer.parseInt here runs once, at class load. A non-numeric property throws at that
     * point and fails class initialisation, and later changes to the property are not seen.
     */
    private static final int PRODUCE_THREAD_COUNT = Integer.parseInt(System.getProperty("db.temptable.produce_thread_count", "2"));
    private static final int REUSE_THREAD_COUNT = Integer.parseInt(System.getProperty("db.temptable.reuse_thread_count", "1"));
    /**
     * Base big-string key length; a thread's hint can raise, but not lower, the length that
     * getBigStringLength returns.
     */
    private static final int BIG_STRING_LENGTH = Integer.parseInt(System.getProperty("db.temptable.big_string_length", "80"));
    /**
     * Not final: the max_big_string_length callback reassigns it, and PKTempTableHints.newHint
     * checks every requested length against its current value.
     */
    private static int MAX_BIG_STRING_LENGTH = 1000;
    /**
     * Raw value; getPkStringLength raises anything below 32 to 32.
     */
    private static final int PK_STRING_LENGTH = Integer.parseInt(System.getProperty("db.temptable.pk_string_length", "40"));
    /**
     * Raw value; getTableUseTimeoutMinute replaces zero or a negative value with 60.
     */
    private static final int TABLE_USE_TIMEOUT_MINUTE = Integer.parseInt(System.getProperty("db.temptable.table_use_timeout_minute", "60"));
    private static final int TABLE_SIZE = Integer.parseInt(System.getProperty("db.temptable.table_size", "5"));
    /**
     * Starting count for big-string tables, kept separate from TABLE_SIZE.
     */
    private static final int BIG_STRING_TABLE_SIZE = Integer.parseInt(System.getProperty("db.temptable.big_string_table_size", "1"));
    private static final int MAX_TABLE_SIZE = Integer.parseInt(System.getProperty("db.temptable.max_table_size", "30"));
    private static final int TABLE_CLEAR_TIMEOUT_MINUTE = Integer.parseInt(System.getProperty("db.temptable.table_clear_timeout_minute", "240"));
    /**
     * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case;
     * an absent property or any other text gives false.
     */
    private static final boolean REUSE = Boolean.getBoolean("db.temptable.reuse");
    private static final boolean TABLE_CREATE_WITH_PK = Boolean.getBoolean("db.temptable.table_create_with_pk");
    private static final int DROP_RETRY_TIMEOUT_MINUTE = Integer.parseInt(System.getProperty("db.temptable.drop_retry_timeout_minute", "5"));
    /**
     * Unlike the Boolean.getBoolean fields, parseBoolean with a default of "true" makes an unset
     * property true, while any value other than "true" (ignoring case) makes it false.
     */
    private static final boolean MYSQL_USE_DB_DEFAULT_CHARSET = Boolean.parseBoolean(System.getProperty("db.temptable.mysql_use_db_default_charset", "true"));
    private static final String MYSQL_TABLE_CHARSET = System.getProperty("db.temptable.mysql_table_charset", "utf8mb4");
    private static final String MYSQL_TABLE_COLLATE = System.getProperty("db.temptable.mysql_table_collate", "utf8mb4_unicode_ci");
    private static final int CLEAR_SERVICE_SCHEDULE = Integer.parseInt(System.getProperty("db.temptable.clear_schedule_period", "20"));
    private static final int CLEAR_THREAD_COUNT = Integer.parseInt(System.getProperty("db.temptable.clear_thread_count", "2"));

    /**
     * From here on the fields are the changeable settings; each literal stays in force until a
     * callback in the static block assigns the field.
     */
    private static boolean metric = false;
    private static boolean tempWithIndex = true;
    private static boolean mysqlUseLoadInfile = false;
    private static boolean mysqlUseMemoryEngine = false;
    private static boolean sqlServerUseBulk = true;
    private static boolean pgUseCopyIn = true;
    private static boolean pgUseUnloggedTable = true;
    private static boolean alwaysValid = true;
    private static boolean newVersion = true;
    private static boolean logRunTimeException = false;
    private static boolean logReleaseStack = false;
    private static boolean txTempTableReuse = false;
    private static int txTempTableMaxSize = 10;
    private static int txTempTableCleanThreshold = 1000 * 100;
    private static int dropTimeoutSecond = 20;
    private static int truncateTimeoutSecond = 20;
    private static boolean dmEnableTableVariable = false;
    private static boolean oracleEnableTableVariable = true;
    private static int batchInsertCount = 1000 * 5;
    private static int clearRecycleCount = 40;
    private static int clearBatchCount = 1000 * 5;

    static {
        // Each registration passes the key, a default and a callback that writes the delivered
        // value into the matching field. Where a field's own current value is passed as the
        // default, the result matches the literal it was initialised with.
        ConfigurationUtil.observeBoolean("db.temptable.mysql_use_memory_engine", false, value -> mysqlUseMemoryEngine = (boolean) value);
        ConfigurationUtil.observeBoolean("db.temptable.mysql_use_load_infile", false, value -> mysqlUseLoadInfile = (boolean) value);
        ConfigurationUtil.observeBoolean("db.temptable.sql_server_use_bulk", true, value -> sqlServerUseBulk = (boolean) value);
        ConfigurationUtil.observeBoolean("db.temptable.pg_use_copy_in", pgUseCopyIn, value -> pgUseCopyIn = (boolean) value);
        ConfigurationUtil.observeBoolean("db.temptable.pg.use_unlogged_table", pgUseUnloggedTable, value -> pgUseUnloggedTable = (boolean) value);
        ConfigurationUtil.observeBoolean("db.temptable.with_index", true, value -> tempWithIndex = (boolean) value);
        ConfigurationUtil.observeBoolean("db.temptable.always_valid", true, value -> alwaysValid = (boolean) value);
        ConfigurationUtil.observeBoolean("db.temptable.new_version", newVersion, value -> newVersion = (boolean) value);
        ConfigurationUtil.observeBoolean("db.temptable.log_runtime_exception", false, value -> logRunTimeException = (boolean) value);
        ConfigurationUtil.observeBoolean("db.temptable.log_release_stack", logReleaseStack, value -> logReleaseStack = (boolean) value);
        // Besides storing the flag, this callback forwards it to the default PKTempTableMetrics,
        // so collection follows the setting.
        ConfigurationUtil.observeBoolean("db.temptable.metric", false, value -> {metric = (boolean) value; PKTempTableMetrics.getDefault().enableMetric(metric);});
        ConfigurationUtil.observeBoolean("db.temptable.dm_enable_table_variable", false, value -> dmEnableTableVariable = (boolean) value);
        ConfigurationUtil.observeBoolean("db.temptable.oracle_enable_table_variable", true, value -> oracleEnableTableVariable = (boolean) value);
        ConfigurationUtil.observeInteger("db.temptable.tx_temptable_maxsize", txTempTableMaxSize, value -> txTempTableMaxSize = (int) value);
        ConfigurationUtil.observeInteger("db.temptable.tx_temptable_clean_threshold", txTempTableCleanThreshold, value -> txTempTableCleanThreshold = (int) value);
        ConfigurationUtil.observeBoolean("db.temptable.tx_temptable_reuse", txTempTableReuse, value -> txTempTableReuse = (boolean) value);
        ConfigurationUtil.observeInteger("db.temptable.drop_timeout_second", dropTimeoutSecond, value -> dropTimeoutSecond = (int) value);
        ConfigurationUtil.observeInteger("db.temptable.truncate_timeout_second", truncateTimeoutSecond, value -> truncateTimeoutSecond = (int) value);
        // Math.abs turns a negative setting positive, for example -5000 becomes 5000.
        ConfigurationUtil.observeInteger("db.temptable.batch_insert_count", batchInsertCount, value -> batchInsertCount = Math.abs((int) value));
        ConfigurationUtil.observeInteger("db.temptable.clear_recycle_count", clearRecycleCount, value -> clearRecycleCount = Math.abs((int) value));
        ConfigurationUtil.observeInteger("db.temptable.clear_batch_count", clearBatchCount, value -> clearBatchCount = Math.abs((int) value));
        // Updating this changes the bound that newHint enforces on every later call.
        ConfigurationUtil.observeInteger("db.temptable.max_big_string_length", MAX_BIG_STRING_LENGTH, value -> MAX_BIG_STRING_LENGTH = Math.abs((int) value));
    }

    private PKTempTableConfig() {
    }

    public static int getReuseThreadCount() {
        return REUSE_THREAD_COUNT;
    }

    public static int getProduceThreadCount() {
        return PRODUCE_THREAD_COUNT;
    }

    /**
     * MySQL临时表是否使用memory引擎
     *
     * @return 是否使用memory引擎
     */
    public static boolean isMysqlUseMemoryEngine() {
        return mysqlUseMemoryEngine;
    }

    /**
     * MySQL是否使用load infile的方式插入数据，需要数据库连接参数允许allowLoadLocalInfile才会使用
     *
     * @return 是否使用load infile插入
     */
    public static boolean isMysqlUseLoadInfile() {
        // Both conditions must hold: the data source URLs must allow local infile, and the flag
        // must be set; if either is false the result is false.
        return DataSourceURLs.isAllowLoadLocalInfile() && mysqlUseLoadInfile;
    }

    /**
     * 临时表是否使用索引
     *
     * @return 是否使用索引
     */
    public static boolean isTempWithIndex() {
        return tempWithIndex;
    }

    /**
     * 获取临时表池构造的大小
     *
     * @return 池中每种类型需要维护的临时表数量
     */
    public static int getTableSize() {
        // Initial table count per route; big-string tables use getBigStringTableSize instead.
        return TABLE_SIZE;
    }

    /**
     * 获取当前的大字符串类型临时表长度，存在线程上下文提示时取提示值与配置值中的较大者
     *
     * @return 大字符串类型主键长度
     */
    public static int getBigStringLength() {
        PKTempTableHint hint = PKTempTableHints.get();
        if (hint != null) {
            // Example: with a configured 80, a hint of 50 yields 80 and a hint of 200 yields 200;
            // with no hint on the thread, 80 is returned.
            return Math.max(hint.getBigStringLength(), BIG_STRING_LENGTH);
        }
        return BIG_STRING_LENGTH;
    }

    /**
     * 只获取配置的大字符串长度，不考虑线程上下文提示
     *
     * @return 配置大字符串长度
     */
    public static int getConfigurationBigStringLength() {
        // Ignores the thread's hint, so the result stays 80 by default even while a larger hint is
        // active.
        return BIG_STRING_LENGTH;
    }

    /**
     * 是否每次使用时都检查表是否有效，默认true
     *
     * @return 检查表是否有效
     */
    public static boolean isAlwaysValid() {
        return alwaysValid;
    }

    public static int getTableUseTimeoutMinute() {
        if (TABLE_USE_TIMEOUT_MINUTE <= 0) {
            // Example: a configured 0 or -10 gives 60, while 30 gives 30.
            return 60;
        }
        return TABLE_USE_TIMEOUT_MINUTE;
    }

    /**
     * 是否使用高版本的代码逻辑
     *
     * @return 是否使用新版本
     */
    public static boolean isNewVersion() {
        return newVersion;
    }

    public static boolean isLogRunTimeException() {
        return logRunTimeException;
    }

    public static int getTableClearTimeoutMinute() {
        return TABLE_CLEAR_TIMEOUT_MINUTE;
    }

    /**
     * 是否支持临时表复用
     *
     * @return true:表复用
     */
    public static boolean isReuse() {
        return REUSE;
    }

    public static int getMaxTableSize() {
        return MAX_TABLE_SIZE;
    }

    public static boolean isMetric() {
        // Reflects the last value stored by the metric callback; the metrics collector itself is
        // switched by that callback, not here.
        return metric;
    }

    /**
     * 配置大字符串类型临时表初始生产表数量
     *
     * @return 大字符串临时表初始配置数量
     */
    public static int getBigStringTableSize() {
        return BIG_STRING_TABLE_SIZE;
    }

    public static int getLogStackThreshold() {
        // Unlike the cached properties, this parses the system property on every call, so a change
        // is seen at once; a non-numeric value throws NumberFormatException here.
        return Integer.parseInt(System.getProperty("db.temptable.log_stack_threshold", "0"));
    }

    public static boolean isTableCreateWithPk() {
        return TABLE_CREATE_WITH_PK;
    }

    public static int getTxTempTableMaxSize() {
        // Also gates isTxTempTableReuse, which reports false when this is zero or below.
        return txTempTableMaxSize;
    }

    public static int getTxTempTableCleanThreshold() {
        return txTempTableCleanThreshold;
    }

    public static boolean isSqlServerUseBulk() {
        return sqlServerUseBulk;
    }

    public static boolean isPgUseCopyIn() {
        return pgUseCopyIn;
    }

    public static boolean isPgUseUnloggedTable() {
        return pgUseUnloggedTable;
    }

    public static boolean isTxTempTableReuse() {
        // Example: with reuse enabled and tx_temptable_maxsize at 0 this returns false; with
        // maxsize 10 it returns true.
        return txTempTableReuse && getTxTempTableMaxSize() > 0;
    }

    public static void setMysqlUseLoadInfile(boolean mysqlUseLoadInfile) {
        // Writes the field directly; the mysql_use_load_infile callback writes the same field, so
        // whichever assignment runs last is what the getter sees. isMysqlUseLoadInfile still also
        // requires the data source to allow local infile.
        PKTempTableConfig.mysqlUseLoadInfile = mysqlUseLoadInfile;
    }

    public static void setSqlServerUseBulk(boolean sqlServerUseBulk) {
        // Writes the field in-process like the setter above; the sql_server_use_bulk callback
        // writes the same field.
        PKTempTableConfig.sqlServerUseBulk = sqlServerUseBulk;
    }

    public static int getDropTimeoutSecond() {
        return dropTimeoutSecond;
    }

    public static int getTruncateTimeoutSecond() {
        return truncateTimeoutSecond;
    }

    public static int getDropRetryTimeoutMinute() {
        return DROP_RETRY_TIMEOUT_MINUTE;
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

    public static int getPkStringLength() {
        if (PK_STRING_LENGTH < 32) {
            // Example: a configured 20 returns 32, while 40 returns 40.
            return 32;
        }
        return PK_STRING_LENGTH;
    }

    public static boolean isDmEnableTableVariable() {
        return dmEnableTableVariable;
    }

    public static boolean isLogReleaseStack() {
        return logReleaseStack;
    }

    public static int getBatchInsertCount() {
        return batchInsertCount;
    }

    public static int getClearServiceSchedule() {
        return CLEAR_SERVICE_SCHEDULE;
    }

    public static int getClearThreadCount() {
        return CLEAR_THREAD_COUNT;
    }

    public static int getClearRecycleCount() {
        // When updated through its callback this has already passed through Math.abs, so a
        // configured -40 arrives as 40.
        return clearRecycleCount;
    }

    public static int getClearBatchCount() {
        return clearBatchCount;
    }

    public static int getMaxBigStringLength() {
        // PKTempTableHints.newHint uses this as the inclusive upper bound for a requested hint
        // length.
        return MAX_BIG_STRING_LENGTH;
    }

    public static boolean isOracleEnableTableVariable() {
        return oracleEnableTableVariable;
    }
}
