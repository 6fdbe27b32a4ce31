/*
 * Immutable decoded form of one sharding-config reload notification: tenant, account, entity name
 * and the id of the instance that fired it.
 */
package kd.bos.db.sharding.configchanged;

public class DBShardingConfigInfo {

    private final String tenantId;
    private final String accountId;
    private final String entityName;
    private final String instanceId;

    /**
     * Package-private, so instances come from DBShardingConfigListener.fromKey; the generated id
     * at the end of the key is not kept.
     */
    DBShardingConfigInfo(String tenantId, String accountId, String entityName, String instanceId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.entityName = entityName;
        this.instanceId = instanceId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String toString() {
        return "entityName=" + entityName + ", tenantId=" + tenantId + ", accountId=" + accountId + ", instanceId=" + instanceId;
    }

}
