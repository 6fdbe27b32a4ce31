package kd.bos.tenant.listener;

/**
 * Told when the accounts of a tenant change.
 */
public interface TenantListener {
    void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo);

    void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo);

    void onTenantChanged(TenantListenerInfo tenantListenerInfo);
}
