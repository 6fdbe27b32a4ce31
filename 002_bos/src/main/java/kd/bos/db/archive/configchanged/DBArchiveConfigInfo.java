/*
 * Immutable result of parsing a reload notice key into tenant, account, entity name and sending
 * instance. The constructor is package-private, so instances are built inside this package, as the
 * listeners' fromKey methods do.
 */
package kd.bos.db.archive.configchanged;

public class DBArchiveConfigInfo {
    private final String tenantId;
    private final String accountId;
    private final String entityName;
    private final String instanceId;

    DBArchiveConfigInfo(String tenantId, String accountId, String entityName, String instanceId) {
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
        // Keeps the entity name first for log lines.
        return "entityName=" + entityName + ", tenantId=" + tenantId + ", accountId=" + accountId + ", instanceId=" + instanceId;
    }
}
