/*
 * Watches tenant data on behalf of the listeners. The first listener added starts an observer of
 * the tenant list. Each tenant of the current environment then gets an observer of its data key,
 * and each change of that key reads the tenant's accounts and hands them to the listeners. The
 * statics are shared by all callers, so a later listener also hears tenants already watched.
 */
package kd.bos.tenant.listener;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.ConfigurationUtil;

/**
 * Keeps the listeners of tenant changes. The management centre publishes the tenants in the configuration as
 * mc.tenant.ids and the accounts of each as mc.tenant.&lt;tenant&gt;.data: from the first listener on, a change of a
 * tenant's data tells the listeners onTenantChanged with the tenant's accounts.
 */
public class TenantListenerManager {
    private static final Log log = LogFactory.getLog(TenantListenerManager.class);
    private static final List<TenantListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final AtomicBoolean WATCHING = new AtomicBoolean();
    private static final Set<String> WATCHED_TENANTS = ConcurrentHashMap.newKeySet();

    public static void addTenantListener(TenantListener listener) {
        LISTENERS.add(listener);
        // compareAndSet lets only one caller register the observer, even under concurrent adds;
        // observeString also calls watchTenants right away with the current ids.
        if (WATCHING.compareAndSet(false, true)) {
            ConfigurationUtil.observeString("mc.tenant.ids", null, ids -> watchTenants(ids));
        }
    }

    private static void watchTenants(String ids) {
        if (ids == null) {
            return;
        }
        try {
            for (TenantInfo tenant : LoginMCService.create().getWholeTenantsByCurrentEnv()) {
                String tenantId = tenant.getNumber();
                // add is false for a tenant already watched, so later ids changes register no
                // second observer and cause no duplicate events.
                if (WATCHED_TENANTS.add(tenantId)) {
                    ConfigurationUtil.observeChange("mc.tenant." + tenantId + ".data", (key, value) -> fireTenantChanged(tenantId));
                }
            }
        } catch (RuntimeException e) {
            log.warn("The tenants of the management centre cannot be read: " + e.getMessage(), e);
        }
    }

    private static void fireTenantChanged(String tenantId) {
        List<Account> accounts = LoginMCService.create().getAllAccounts(tenantId);
        TenantListenerInfo info = new TenantListenerInfo(accounts);
        for (TenantListener listener : LISTENERS) {
            // A failing listener is logged, and the rest still get the change.
            try {
                listener.onTenantChanged(info);
            } catch (RuntimeException e) {
                log.error("Tenant listener " + listener + " failed on a change of tenant " + tenantId, e);
            }
        }
    }
}
