package kd.bos.db.sharding.taskpaused;

/**
 * Decoded task-paused message. The fields follow the key order tenant, account, table, paused, longId; longId is the
 * unique id that keeps each message distinct.
 */
public class ShardTaskPausedInfo {

    private final String tenantId;
    private final String accountId;
    private final String tableName;
    private final boolean paused;
    private final String longId;

    ShardTaskPausedInfo(String tenantId, String accountId, String tableName, boolean paused, String longId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.tableName = tableName;
        this.paused = paused;
        this.longId = longId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isPaused() {
        return paused;
    }

}
