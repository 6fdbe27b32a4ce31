/*
 * A plain serializable record tying a user to an account and a tenant, filled only through its
 * three setters; nothing here reads the fields back.
 */
package kd.bos.dc.mc;

import java.io.Serializable;

/**
 * A trip-service user of an account of a tenant.
 */
public class TripInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tenantId;
    private String accountId;
    private String user;

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
