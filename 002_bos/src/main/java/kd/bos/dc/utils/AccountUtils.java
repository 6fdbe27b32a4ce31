package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.datasource.ConfiguredDataSources;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.tenant.TenantInfo;

/**
 * The accounts (data centers) of the environment: those configured in db.datasource.customFromConfig,
 * else those of the management centre (LoginMCService, chosen by mc.type).
 */
public class AccountUtils {

    private AccountUtils() {
    }

    /**
     * The accounts of every tenant of the environment, as the management centre lists them.
     */
    public static List<Account> getAllAccountsOfCurrentEnv() {
        LoginMCService mc = LoginMCService.create();
        List<Account> accounts = new ArrayList<>();
        List<TenantInfo> tenants = mc.getWholeTenantsByCurrentEnv();
        if (tenants != null) {
            for (TenantInfo tenant : tenants) {
                List<Account> list = mc.getAllAccounts(tenant.getNumber());
                if (list != null) {
                    accounts.addAll(list);
                }
            }
        }
        return accounts;
    }

    /**
     * The account of the tenant of the current request context; null when there is none.
     */
    public static Account getAccountById(String accountId) {
        RequestContext rc = RequestContext.get();
        return getAccount(rc == null ? null : rc.getTenantId(), accountId);
    }

    /**
     * The configured account, else the management centre's; null when there is none.
     */
    public static Account getAccount(String tenantId, String accountId) {
        Account account = ConfiguredDataSources.createConfiguredDataSource().getExtendAccount(tenantId, accountId);
        if (account == null) {
            account = LoginMCService.create().getSingleAccount(accountId, tenantId);
        }
        return account;
    }
}
