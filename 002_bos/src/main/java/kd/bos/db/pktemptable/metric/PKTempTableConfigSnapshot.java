/*
 * Copies the current temp-table configuration values into a plain object with getters only, so the
 * JMX bean can report them. snapshot() reads each setting from PKTempTableConfig's static getters
 * and stores it in a new instance. The fields are primitives copied at that moment, so later
 * configuration changes never alter an existing snapshot. Callers wanting current values must call
 * snapshot() again.
 */
package kd.bos.db.pktemptable.metric;

import kd.bos.db.pktemptable.config.PKTempTableConfig;

/**
 * Because PKTempTableMXBean returns this type, the MXBean mapping turns each getter into an item
 * of a CompositeData, so renaming a getter changes the item name that JMX clients see.
 */
public class PKTempTableConfigSnapshot {

    private int tableSize;

    private int maxTableSize;

    private int bigStringTableSize;

    private int tableClearTimeoutMinute;

    private boolean reuse;

    private int tableUseTimeoutMinute;

    private int produceThreadCount;

    private int reuseThreadCount;

    private boolean metric;

    private int bigStringLength;

    private boolean tempWithIndex;

    private boolean mysqlUseLoadInfile;

    private boolean mysqlUseMemoryEngine;

    private boolean alwaysValid;

    private boolean newVersion;

    private boolean logRuntimeException;

    private int logStackThreshold;

    private boolean tableCreateWithPk;

    private int dropRetryTimeoutMinute;

    private boolean sqlServerUseBulk;

    private boolean txTempTableReuse;

    private int txTempTableMaxSize;

    private int txTempTableCleanThreshold;

    private int dropTimeoutSecond;

    private int truncateTimeoutSecond;

    /**
     * Each value is read by a separate call at the moment this runs, and the reads are not taken
     * together, so a configuration change in the middle can leave the snapshot mixing old and new
     * values.
     */
    public static PKTempTableConfigSnapshot snapshot() {
        PKTempTableConfigSnapshot snapshot = new PKTempTableConfigSnapshot();
        snapshot.tableSize = PKTempTableConfig.getTableSize();
        snapshot.maxTableSize = PKTempTableConfig.getMaxTableSize();
        snapshot.bigStringTableSize = PKTempTableConfig.getBigStringTableSize();
        snapshot.tableClearTimeoutMinute = PKTempTableConfig.getTableClearTimeoutMinute();
        snapshot.reuse = PKTempTableConfig.isReuse();
        snapshot.tableUseTimeoutMinute = PKTempTableConfig.getTableUseTimeoutMinute();
        snapshot.produceThreadCount = PKTempTableConfig.getProduceThreadCount();
        snapshot.reuseThreadCount = PKTempTableConfig.getReuseThreadCount();
        snapshot.metric = PKTempTableConfig.isMetric();
        snapshot.bigStringLength = PKTempTableConfig.getBigStringLength();
        snapshot.tempWithIndex = PKTempTableConfig.isTempWithIndex();
        snapshot.mysqlUseLoadInfile = PKTempTableConfig.isMysqlUseLoadInfile();
        snapshot.mysqlUseMemoryEngine = PKTempTableConfig.isMysqlUseMemoryEngine();
        snapshot.alwaysValid = PKTempTableConfig.isAlwaysValid();
        snapshot.newVersion = PKTempTableConfig.isNewVersion();
        // The source getter is spelled isLogRunTimeException, while this class exposes
        // isLogRuntimeException, so JMX clients see the item as logRuntimeException.
        snapshot.logRuntimeException = PKTempTableConfig.isLogRunTimeException();
        snapshot.logStackThreshold = PKTempTableConfig.getLogStackThreshold();
        snapshot.tableCreateWithPk = PKTempTableConfig.isTableCreateWithPk();
        snapshot.dropRetryTimeoutMinute = PKTempTableConfig.getDropRetryTimeoutMinute();
        snapshot.sqlServerUseBulk = PKTempTableConfig.isSqlServerUseBulk();
        snapshot.txTempTableReuse = PKTempTableConfig.isTxTempTableReuse();
        snapshot.txTempTableMaxSize = PKTempTableConfig.getTxTempTableMaxSize();
        snapshot.txTempTableCleanThreshold = PKTempTableConfig.getTxTempTableCleanThreshold();
        snapshot.dropTimeoutSecond = PKTempTableConfig.getDropTimeoutSecond();
        snapshot.truncateTimeoutSecond = PKTempTableConfig.getTruncateTimeoutSecond();
        // A new instance is returned on every call and nothing is cached.
        return snapshot;
    }

    /**
     * Getters only return the copied values; a new setting needs both a copy in snapshot() and a
     * getter here before it appears over JMX.
     */
    public int getTableSize() {
        return tableSize;
    }

    public int getMaxTableSize() {
        return maxTableSize;
    }

    public int getBigStringTableSize() {
        return bigStringTableSize;
    }

    public int getTableClearTimeoutMinute() {
        return tableClearTimeoutMinute;
    }

    public boolean isReuse() {
        return reuse;
    }

    public int getTableUseTimeoutMinute() {
        return tableUseTimeoutMinute;
    }

    public int getProduceThreadCount() {
        return produceThreadCount;
    }

    public int getReuseThreadCount() {
        return reuseThreadCount;
    }

    public boolean isMetric() {
        return metric;
    }

    public int getBigStringLength() {
        return bigStringLength;
    }

    public boolean isTempWithIndex() {
        return tempWithIndex;
    }

    public boolean isMysqlUseLoadInfile() {
        return mysqlUseLoadInfile;
    }

    public boolean isMysqlUseMemoryEngine() {
        return mysqlUseMemoryEngine;
    }

    public boolean isAlwaysValid() {
        return alwaysValid;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public boolean isLogRuntimeException() {
        return logRuntimeException;
    }

    public int getLogStackThreshold() {
        return logStackThreshold;
    }

    public boolean isTableCreateWithPk() {
        return tableCreateWithPk;
    }

    public int getDropRetryTimeoutMinute() {
        return dropRetryTimeoutMinute;
    }

    public boolean isSqlServerUseBulk() {
        return sqlServerUseBulk;
    }

    public boolean isTxTempTableReuse() {
        return txTempTableReuse;
    }

    public int getTxTempTableMaxSize() {
        return txTempTableMaxSize;
    }

    public int getTxTempTableCleanThreshold() {
        return txTempTableCleanThreshold;
    }

    public int getDropTimeoutSecond() {
        return dropTimeoutSecond;
    }

    public int getTruncateTimeoutSecond() {
        return truncateTimeoutSecond;
    }
}
