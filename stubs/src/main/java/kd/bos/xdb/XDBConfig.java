/*
 * Stand-in for the sharding engine: its configuration and the plug-ins the platform sets up.
 */
package kd.bos.xdb;

import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;
import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.id.IDGenner;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;
import kd.bos.xdb.util.Closeable;

/**
 * Options live on the instance from get(); plug-ins are static. The stand-in engine splits no table, so the
 * sharding options, the SQL cache, the external services, the lock and the id generator are kept but not used.
 */
public final class XDBConfig {
    private static final XDBConfig instance = new XDBConfig();

    private static volatile TableManagerFactory tableManagerFactory;
    private static volatile ShardingSQLCacheFactory shardingSQLCacheFactory;
    private static volatile ShardingConfigProvider shardingConfigProvider;
    private static volatile Supplier<XDBExternal> externalFactory;
    private static volatile Function<String, Closeable> dlock;
    private static volatile IDGenner idGenner;
    private static volatile BooleanSupplier xdbEnable;

    private volatile boolean enableSharding;
    private volatile boolean shardingSameGroupTable;
    private volatile boolean devMode;
    private volatile boolean pkSeg;
    private volatile int modMax;
    private volatile boolean enableLogShardingSQL;
    private volatile boolean enableLogNoShardingSQL;
    private volatile boolean enableLogStat;
    private volatile int singleParallelSize;
    private volatile boolean useKSQL;
    private volatile KSQLTransfer ksqlTransfer;
    private volatile int queryFetchSize;
    private volatile int queryTimeoutSeconds = 300;
    private volatile boolean spaceAsEmptyString = true;

    private XDBConfig() {
    }

    public static XDBConfig get() {
        return instance;
    }

    /**
     * @param reserved not used by the stand-in (callers pass null)
     */
    public static void setup(TableManagerFactory tmf, ShardingSQLCacheFactory sqlCacheFactory,
            ShardingConfigProvider scp, Object reserved, Supplier<XDBExternal> externalFactory) {
        XDBConfig.tableManagerFactory = tmf;
        XDBConfig.shardingSQLCacheFactory = sqlCacheFactory;
        XDBConfig.shardingConfigProvider = scp;
        XDBConfig.externalFactory = externalFactory;
    }

    /**
     * @param dlock locks the given key (blocking) and returns the handle that unlocks it
     */
    public static void setupDLock(Function<String, Closeable> dlock) {
        XDBConfig.dlock = dlock;
    }

    public static void setupIDGenner(IDGenner idGenner) {
        XDBConfig.idGenner = idGenner;
    }

    public static void setupXDBEnable(BooleanSupplier xdbEnable) {
        XDBConfig.xdbEnable = xdbEnable;
    }

    /**
     * What the supplier of setupXDBEnable says; false before it is set.
     */
    public static boolean isXDBEnabled() {
        BooleanSupplier s = xdbEnable;
        return s != null && s.getAsBoolean();
    }

    /**
     * The current table manager from the factory of setup(); null before setup().
     */
    public static TableManager getTableManager() {
        TableManagerFactory f = tableManagerFactory;
        return f == null ? null : f.getTableManager();
    }

    /**
     * The provider of setup(); null before setup().
     */
    public static ShardingConfigProvider getShardingConfigProvider() {
        return shardingConfigProvider;
    }

    /**
     * The stand-in binds parameters one way for all databases (kd.bos.xdb.ParameterSetter).
     */
    public static boolean paramUseOpenGaussFiller() {
        return false;
    }

    public void setEnableSharding(boolean enableSharding) {
        this.enableSharding = enableSharding;
    }

    public void setShardingSameGroupTable(boolean shardingSameGroupTable) {
        this.shardingSameGroupTable = shardingSameGroupTable;
    }

    public boolean isDevMode() {
        return devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public void setPkSeg(boolean pkSeg) {
        this.pkSeg = pkSeg;
    }

    public void setModMax(int modMax) {
        this.modMax = modMax;
    }

    public void setEnableLogShardingSQL(boolean enableLogShardingSQL) {
        this.enableLogShardingSQL = enableLogShardingSQL;
    }

    public void setEnableLogNoShardingSQL(boolean enableLogNoShardingSQL) {
        this.enableLogNoShardingSQL = enableLogNoShardingSQL;
    }

    public void setEnableLogStat(boolean enableLogStat) {
        this.enableLogStat = enableLogStat;
    }

    public void setSingleParallelSize(int singleParallelSize) {
        this.singleParallelSize = singleParallelSize;
    }

    /**
     * Whether SQL handed to the engine is KSQL (translated by the KSQL transfer unless marked as dialect).
     */
    public boolean isUseKSQL() {
        return useKSQL;
    }

    public void setUseKSQL(boolean useKSQL) {
        this.useKSQL = useKSQL;
    }

    public KSQLTransfer getKSqlTransfer() {
        return ksqlTransfer;
    }

    public void setKSqlTransfer(KSQLTransfer ksqlTransfer) {
        this.ksqlTransfer = ksqlTransfer;
    }

    /**
     * Fetch size of query statements; 0 leaves the driver's.
     */
    public int getQueryFetchSize() {
        return queryFetchSize;
    }

    public void setQueryFetchSize(int queryFetchSize) {
        this.queryFetchSize = queryFetchSize;
    }

    /**
     * Statement timeout unless the thread set one (kd.bos.xdb.ext.ExtXDB#timeout); default 300.
     */
    public int getQueryTimeoutSeconds() {
        return queryTimeoutSeconds;
    }

    public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }

    public void setSpaceAsEmptyString(boolean spaceAsEmptyString) {
        this.spaceAsEmptyString = spaceAsEmptyString;
    }
}
