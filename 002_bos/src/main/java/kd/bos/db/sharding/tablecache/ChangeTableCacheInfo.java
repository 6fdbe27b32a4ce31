/*
 * Immutable decoded form of one table-cache change notification: tenant, account, table name and
 * the id of the instance that fired it.
 */
package kd.bos.db.sharding.tablecache;

public class ChangeTableCacheInfo {

    private final String tenantId;
    private final String accountId;
    private final String tableName;
    private final String instanceId;

    /**
     * Package-private, so instances come from ChangeTableCacheListener.fromKey; the generated id
     * segment is dropped.
     */
    ChangeTableCacheInfo(String tenantId, String accountId, String tableName, String instanceId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.tableName = tableName;
        this.instanceId = instanceId;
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

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String toString() {
        return "tableName=" + tableName + ", tenantId=" + tenantId + ", accountId=" + accountId + ", instanceId=" + instanceId;
    }

}
