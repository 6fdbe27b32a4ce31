/*
 * Splits archive keys of the form key$suffix into a real archive key and a logic suffix, and
 * caches each parsed result per tenant and account so later lookups of the same key return the
 * same instance. Callers get instances through of, read the real key and suffix, and use
 * getLogic2ArchiveInfo to derive a logic archive's descriptor from its real one. A key whose real
 * part is the current-database route is marked as the current archive.
 */
package kd.bos.db.archive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.RequestContextInfo;

public class LogicArchiveRoute {
    /**
     * The outer key is tenantId#accountId from the request context and the inner map goes from raw
     * archive key to its parsed route, so the same key under two accounts is parsed into separate
     * instances.
     */
    private static Map<String, Map<String, LogicArchiveRoute>> accountCache = new ConcurrentHashMap<>();

    public static final String logicPrefix = "$";

    private final String realArchiveKey;
    private final String logicSuffix;
    private final boolean isLogicArchiveRoute;
    private final boolean isCurrentArchive;

    /**
     * Finds the map for the current tenant and account, creating it when absent, then parses the
     * key once through computeIfAbsent and returns the cached result on later calls.
     */
    public static LogicArchiveRoute of(String archiveKey) {
        Map<String, LogicArchiveRoute> logicArchiveRouteMap = accountCache.get(getTenantAccountKey());
        if (logicArchiveRouteMap != null) {
            LogicArchiveRoute logicArchiveRoute = logicArchiveRouteMap.get(archiveKey);
            if (logicArchiveRoute != null) {
                return logicArchiveRoute;
            } else {
                return logicArchiveRouteMap.computeIfAbsent(archiveKey, k -> new LogicArchiveRoute(k));
            }
        } else {
            logicArchiveRouteMap = new ConcurrentHashMap<>();
            accountCache.put(getTenantAccountKey(), logicArchiveRouteMap);
            return logicArchiveRouteMap.computeIfAbsent(archiveKey, k -> new LogicArchiveRoute(k));
        }
    }

    private LogicArchiveRoute(String archiveKey) {
        // "key$suffix" splits into the real archive key and the logic suffix (including "$")
        int indexLg = archiveKey.indexOf(logicPrefix);
        if (indexLg != -1) {
            realArchiveKey = archiveKey.substring(0, indexLg);
            logicSuffix = archiveKey.substring(indexLg);
            isLogicArchiveRoute = true;
        } else {
            realArchiveKey = archiveKey;
            logicSuffix = "";
            isLogicArchiveRoute = false;
        }
        // Example: cur_database$2 gives real key cur_database, suffix $2, logic route true and
        // current archive true; arc1 gives real key arc1, an empty suffix and both flags false.
        isCurrentArchive = realArchiveKey.equals(MCArchive.CURRENT_ARCHIVE_ROUTE);
    }

    public String getRealArchiveKey() {
        return realArchiveKey;
    }

    public String getLogicSuffix() {
        return logicSuffix;
    }

    public boolean isLogicArchiveRoute() {
        return isLogicArchiveRoute;
    }

    public boolean isCurrentArchive() {
        return isCurrentArchive;
    }

    /**
     * Appends the suffix to key, name and desc, so a real archive arc1 with suffix $2 yields key
     * arc1$2; with an empty suffix the values are copied unchanged.
     */
    public ArchiveInfo getLogic2ArchiveInfo(ArchiveInfo realArchiveInfo) {
        return (new ArchiveInfo(
                realArchiveInfo.getKey() + this.logicSuffix,
                realArchiveInfo.getName() + this.logicSuffix,
                realArchiveInfo.getDesc() + this.logicSuffix
        ));
    }

    private static String getTenantAccountKey() {
        RequestContextInfo rc = RequestContextInfo.get();
        return rc.getTenantId() + '#' + rc.getAccountId();
    }

    @Override
    public String toString() {
        return "LogicArchiveRoute{" + "realArchiveKey='" + realArchiveKey + '\'' + ", logicSuffix='" + logicSuffix + '\'' + ", isLogicArchiveRoute=" + isLogicArchiveRoute + ", isCurrentArchive=" + isCurrentArchive + '}';
    }
}
