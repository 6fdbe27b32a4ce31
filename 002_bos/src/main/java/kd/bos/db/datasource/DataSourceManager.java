/*
 * Groups are looked up lock-free and built on first request under the manager's monitor, which
 * release also holds. createGroup turns each config into a pool, reusing a matching pool from the
 * group being built or from any existing group before creating a new one. The tenant listener, the
 * stats methods and getDataSourceAppsMap read the same groups map. Each pool is created with the
 * properties in force at that moment; a later change to datasource.config reaches only pools
 * created afterwards.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.db.datasource.x.XPoolStatus;
import kd.bos.db.extension.DBExtensionsRegister;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.ConfigurationUtil;

/**
 * Keeps one DataSourceInfoGroup per tenant, account and route, built from the configs of
 * DBExtensionsRegister with the pool type and properties of datasource.config. A config that an
 * existing pool can serve shares that pool; a pool closes when its last share is released.
 */
class DataSourceManager {

    private static final Log log = LogFactory.getLog(DataSourceManager.class);

    /**
     * Key is tenantId#accountId#route with the route as DBRoute gives it back. Entries are added
     * only in getGroup and removed only in release, both under the manager's monitor; other
     * readers walk the map without locking.
     */
    private final Map<String, Entry> groups = new ConcurrentHashMap<>();

    /**
     * The datasource.config text the property manager was built from; a changed text gives a new
     * property manager, used by the pools created from then on.
     */
    private String configText;
    /**
     * Only getPropertyManager reads or writes this and configText, and it is synchronized, so
     * neither needs to be volatile.
     */
    private DataSourcePropertyManager propertyManager;

    DataSourceManager() {
        // Only onTenantChanged acts: for each account it lists, it pushes fresh passwords into the
        // groups already built. Added or removed accounts change nothing here; release handles
        // removal.
        TenantListenerManager.addTenantListener(new TenantListener() {
            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
            }

            @Override
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
            }

            @Override
            public void onTenantChanged(TenantListenerInfo tenantListenerInfo) {
                for (Account account : tenantListenerInfo.getAccountList()) {
                    changePWD(account.getTenantId(), account.getAccountId());
                }
            }
        });
    }

    /**
     * Keeps the key's parts apart, so release and changePWD can filter on them without splitting
     * the key.
     */
    private static final class Entry {
        private final String key;
        private final String tenantId;
        private final String accountId;
        private final String routeKey;
        private final DataSourceInfoGroup group;

        private Entry(String key, String tenantId, String accountId, String routeKey, DataSourceInfoGroup group) {
            this.key = key;
            this.tenantId = tenantId;
            this.accountId = accountId;
            this.routeKey = routeKey;
            this.group = group;
        }
    }

    DataSourceInfo getDataSourceInfo(String tenantId, String routeKey, String accountId, boolean readOnly) {
        return getGroup(tenantId, routeKey, accountId).serve(readOnly);
    }

    List<DBConfig> getReadOnlyDBConfigs(String tenantId, String routeKey, String accountId) {
        return getGroup(tenantId, routeKey, accountId).getReadOnlyDBConfigs();
    }

    private DataSourceInfoGroup getGroup(String tenantId, String routeKey, String accountId) {
        String route = DBRoute.of(routeKey).getRouteKey();
        // Two route texts that DBRoute maps to the same route key share one group.
        String key = tenantId + '#' + accountId + '#' + route;
        Entry e = groups.get(key);
        if (e == null) {
            // Building under the lock means only one thread creates pools for a key, and the set
            // of groups that findForSharing searches cannot change meanwhile. When createGroup
            // throws, nothing is put, so the next call tries again.
            synchronized (this) {
                e = groups.get(key);
                if (e == null) {
                    e = new Entry(key, tenantId, accountId, route, createGroup(key, tenantId, route, accountId));
                    groups.put(key, e);
                }
            }
        }
        return e.group;
    }

    private DataSourceInfoGroup createGroup(String key, String tenantId, String routeKey, String accountId) {
        List<DBConfig> configs = DBExtensionsRegister.getDBConfigs(tenantId, routeKey, accountId, true);
        // No entry is ever made for a route without configs; every request for it throws.
        if (configs == null || configs.isEmpty()) {
            throw new KDException(BosErrorCode.dataSource, "No database is configured for " + key);
        }
        DataSourcePropertyManager pm = getPropertyManager();
        Properties props = pm.getProperty(accountId, routeKey);
        List<DataSourceInfo> list = new ArrayList<>(configs.size());
        try {
            for (DBConfig config : configs) {
                // A pool found for sharing is added to the list again. If two configs of this
                // route match one pool, it appears twice in the group, once for each raised
                // sharing count.
                DataSourceInfo dsi = findForSharing(config, list);
                if (dsi != null) {
                    dsi.increaseSharingCount();
                } else {
                    // The creator rewrites the properties it is handed, so it gets a copy.
                    Properties copy = new Properties();
                    copy.putAll(props);
                    dsi = DataSourceInfoCreator.createDataSource(config, copy, pm.getDataSourceType());
                }
                list.add(dsi);
            }
            DataSourceInfoGroup group = new DataSourceInfoGroup(key, list.toArray(new DataSourceInfo[0]));
            DataSourceChangedLogger.log("add " + key + ": " + group);
            return group;
        } catch (RuntimeException e) {
            for (DataSourceInfo dsi : list) {
                try {
                    dsi.close();
                } catch (Exception ce) {
                    log.warn("close data source of " + key + " error: " + ce.getMessage(), ce);
                }
            }
            throw e;
        }
    }

    /**
     * The group being built is searched first, then existing groups in map order; the first pool
     * that accepts the config wins.
     */
    private DataSourceInfo findForSharing(DBConfig config, List<DataSourceInfo> building) {
        for (DataSourceInfo dsi : building) {
            if (dsi.askForSharing(config)) {
                return dsi;
            }
        }
        for (Entry e : groups.values()) {
            DataSourceInfo dsi = e.group.findForSharing(config);
            if (dsi != null) {
                return dsi;
            }
        }
        return null;
    }

    /**
     * Releases the groups of routeKey, of its sub-routes and of the routes it serves, for the
     * tenant and account (null: every one). Their pools close when no other group shares them.
     */
    synchronized void release(String tenantId, String accountId, String routeKey) {
        // Removing through the values iterator is allowed on a ConcurrentHashMap while iterating.
        // For routeKey bos, this matches bos and bos.x, but not bosx, which lacks the dot.
        for (Iterator<Entry> it = groups.values().iterator(); it.hasNext();) {
            Entry e = it.next();
            if ((tenantId == null || tenantId.equals(e.tenantId)) && (accountId == null || accountId.equals(e.accountId))
                    && (e.routeKey.equals(routeKey) || e.routeKey.startsWith(routeKey + '.') || servesRoute(e.group, routeKey))) {
                // The entry is removed before closing, so a failed close is logged and the entry
                // stays gone; the loop goes on with the others.
                it.remove();
                try {
                    e.group.close();
                    DataSourceChangedLogger.log("release " + e.key);
                } catch (Exception ce) {
                    log.warn("release data source group " + e.key + " error: " + ce.getMessage(), ce);
                }
            }
        }
    }

    /**
     * Loads the configs of the account again and hands their passwords to the groups in use.
     */
    void changePWD(String tenantId, String accountId) {
        // Runs without the lock, so a group added or released at the same time may or may not be
        // reached.
        for (Entry e : groups.values()) {
            if (e.tenantId.equals(tenantId) && e.accountId.equals(accountId)) {
                for (DBConfig config : DBExtensionsRegister.getDBConfigs(tenantId, e.routeKey, accountId, false)) {
                    e.group.changePWD(config);
                }
            }
        }
    }

    /**
     * Checks the route key the configs carry, not the group's own route. A group for fi whose
     * database was found under bos carries bos, so releasing bos releases it too.
     */
    private static boolean servesRoute(DataSourceInfoGroup group, String routeKey) {
        if (group.getRw() != null && routeKey.equals(group.getRw().getDBConfig().getRouteKey())) {
            return true;
        }
        for (DataSourceInfo dsi : group.getReadList()) {
            if (routeKey.equals(dsi.getDBConfig().getRouteKey())) {
                return true;
            }
        }
        return false;
    }

    private synchronized DataSourcePropertyManager getPropertyManager() {
        // Read again on each call. Objects.equals makes two absent texts count as no change, so a
        // missing setting builds the manager only once.
        String text = ConfigurationUtil.getString("datasource.config", null);
        if (propertyManager == null || !Objects.equals(text, configText)) {
            propertyManager = new DataSourcePropertyManager(text);
            configText = text;
        }
        return propertyManager;
    }

    Properties getDataSourceConfig() {
        return getPropertyManager().getDefaultProperty();
    }

    DataSourceType getDataSourceType() {
        return getPropertyManager().getDataSourceType();
    }

    /**
     * Counts groups, one per tenant, account and route, not pools.
     */
    int getAppCount() {
        return groups.size();
    }

    Set<String> getAppIds() {
        return new TreeSet<>(groups.keySet());
    }

    int getDatasourceCount() {
        return getXDataSources().size();
    }

    /**
     * Each distinct pool is added once, because getXDataSources collapses shared pools by
     * identity.
     */
    XPoolStatus statTotalPoolStatus() {
        XPoolStatus total = new XPoolStatus("total");
        for (XDataSource xds : getXDataSources()) {
            total.addup(xds.getPoolStatus());
        }
        return total;
    }

    /**
     * Pool (sharing id@identity) to the comma-separated keys of the groups that use it.
     */
    Map<String, String> getDataSourceAppsMap() {
        // Sorted containers keep each pool's group keys in order. A pool used by t#a#bos and
        // t#a#fi maps to "t#a#bos,t#a#fi". The identity hash in the name keeps apart two pools
        // with the same sharing id.
        Map<String, Set<String>> apps = new TreeMap<>();
        for (Entry e : groups.values()) {
            List<DataSourceInfo> list = new ArrayList<>(e.group.getReadList());
            if (e.group.getRw() != null) {
                list.add(e.group.getRw());
            }
            for (DataSourceInfo dsi : list) {
                String name = dsi.getDBConfig().getSharingId() + '@' + Integer.toHexString(System.identityHashCode(dsi.getXDataSource()));
                apps.computeIfAbsent(name, k -> new TreeSet<>()).add(e.key);
            }
        }
        Map<String, String> map = new HashMap<>(apps.size());
        for (Map.Entry<String, Set<String>> app : apps.entrySet()) {
            map.put(app.getKey(), String.join(",", app.getValue()));
        }
        return map;
    }

    /**
     * Identity, not equals, decides sameness, so a pool shared by several groups is counted once.
     */
    private Set<XDataSource> getXDataSources() {
        Set<XDataSource> set = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Entry e : groups.values()) {
            set.addAll(e.group.getXDataSourceSet());
        }
        return set;
    }
}
