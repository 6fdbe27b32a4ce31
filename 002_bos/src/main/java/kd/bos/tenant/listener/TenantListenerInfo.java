/*
 * Holds the accounts that TenantListenerManager reads for a changed tenant; one instance goes to
 * every listener of that change.
 */
package kd.bos.tenant.listener;

import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * The accounts a tenant change concerns.
 */
public class TenantListenerInfo {
    private final List<Account> accountList;

    public TenantListenerInfo(List<Account> accountList) {
        this.accountList = accountList;
    }

    public List<Account> getAccountList() {
        return accountList;
    }
}
