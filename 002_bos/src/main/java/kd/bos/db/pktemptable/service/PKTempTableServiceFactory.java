/*
 * Hands out one primary-key temp table service per physical database. getService maps the caller's
 * route to its real archive route and finds a writable database config for it under the current
 * tenant and account. It caches services by that config's sharing id, so routes that land on the
 * same physical database share one service, built from the route and context of the first caller.
 */
package kd.bos.db.pktemptable.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.extension.DBExtensionsRegister;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.utils.OnlyUseFor;

@OnlyUseFor({"bos-dbengine", "bos-ormengine"})
public class PKTempTableServiceFactory {

    private static final Map<String, PKTempTableService> SERVICE_STORE = new ConcurrentHashMap<>(64);
    private static final Map<String, String> PHYSICAL_KEY_MAP = new ConcurrentHashMap<>(64);

    private PKTempTableServiceFactory() {
    }

    public static PKTempTableService getService(DBRoute route) {
        RequestContextInfo rc = RequestContextInfo.get();

        DBRoute newRoute = DBRoute.of(LogicArchiveRoute.of(ArchiveRoute.getMapRoute(route.getRouteKey())).getRealArchiveKey());
        // The cache key is routeKey#tenantId#accountId of the resolved route, not of the route
        // passed in.
        String routeKey = newRoute.getRouteKey() + '#' + rc.getTenantId() + '#' + rc.getAccountId();
        DBConfig config = loadForWriteConfig(newRoute, rc.getTenantId(), rc.getAccountId());

        // 同一物理库共用一个服务
        String physicalDbKey = PHYSICAL_KEY_MAP.computeIfAbsent(routeKey, k -> config.getSharingId());

        return SERVICE_STORE.computeIfAbsent(physicalDbKey, k -> {
            DBType dbType = config.getDBType();
            return new PKTempTableCoreService(newRoute, rc, dbType);
        });
    }

    private static DBConfig loadForWriteConfig(DBRoute route, String tenantId, String accountId) {
        // Returns the first config in list order that is not read-only. When all are read-only or
        // the list is empty, the search recurses to the parent route and throws on reaching a root
        // or a null parent.
        List<DBConfig> configList = DBExtensionsRegister.getDBConfigs(tenantId, route.getRouteKey(), accountId, true);
        for (DBConfig config : configList) {
            if (!config.isReadOnly()) {
                return config;
            }
        }
        if (route.isRoot()) {
            throw new PKTempTableException("RouteKey: " + route.getRouteKey() + '#' + tenantId + '#'  + accountId + " don't has db config for write.");
        }
        DBRoute parent = route.parent();
        if (parent == null) {
            throw new PKTempTableException("RouteKey: " + route.getRouteKey() + '#' + tenantId + '#'  + accountId + " don't has db config for write, parent is null.");
        }
        return loadForWriteConfig(parent, tenantId, accountId);
    }
}
