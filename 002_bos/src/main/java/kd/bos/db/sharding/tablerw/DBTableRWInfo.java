/*
 * Decoded table read/write change notification: tenant, account, table names string, readable and
 * writable flags, and the generated id carried in the value.
 */
package kd.bos.db.sharding.tablerw;

public class DBTableRWInfo {

    private String tenantId;
    private String accountId;
    private String tableName;
    private boolean readable;
    private boolean writable;
    private String longId;

    /**
     * Built by DBTableRWListener.fromKey inside the package. The fields have no setters, and
     * longId is exposed only through toString.
     */
    DBTableRWInfo(String tenantId, String accountId, String tableName, boolean readable, boolean writable,
            String longId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.tableName = tableName;
        this.readable = readable;
        this.writable = writable;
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

    public boolean isReadable() {
        return readable;
    }

    public boolean isWritable() {
        return writable;
    }

    @Override
    public String toString() {
        return "tableNames=" + tableName + ", r=" + readable + ", w=" + writable + ", tenantId=" + tenantId
                + ", accountId=" + accountId + ", longId=" + longId;
    }

}
