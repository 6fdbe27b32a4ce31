/*
 * Hands out one pool per temp table type and database sharing id, caching both lookups in static
 * maps. Pools are keyed by type and sharing id, so different routes or tenants that resolve to the
 * same sharing id share one pool. That pool is built with the first caller's request context and
 * route.
 */
package kd.bos.db.temptable.pk.pool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.table.PKTempTableType;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.exception.SecureExceptionUtil;

public final class PKTempTablePoolFactory {

	private static final Map<String, String> sharingKeyMap = new ConcurrentHashMap<>();
	private static final Map<String, PKTempTablePool> poolMap = new ConcurrentHashMap<>();

	public static PKTempTablePool getOrCreatePool(DBRoute route, PKTempTableType type) {
		RequestContextInfo rc = RequestContextInfo.get();
		// Combines the type, route, tenant and account of the current request; this key is only
		// used to look up the sharing id.
		final String routeKey = type.toString()
				+ '#'
				+ route.getRouteKey()
				+ '#'
				+ rc.getTenantId()
				+ '#'
				+ rc.getAccountId();
		
		// ConcurrentHashMap runs this connection lookup at most once per key; if it throws,
		// nothing is cached and the next call retries it.
		String sharingKey = sharingKeyMap.computeIfAbsent(routeKey, k -> {
			try (DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
				return con.getDBConfig().getSharingId();
			} catch (SQLException e) {
				throw SecureExceptionUtil.wrapSQLException(e);
			}
		});
		
		final String poolKey = type.toString() + '#' + sharingKey;
		return poolMap.computeIfAbsent(poolKey, k -> new PKTempTablePoolImpl(rc, route, type));
		
	}

	public static List<PKTempTablePool> getPools() {
		return new ArrayList<>(poolMap.values());
	}
	
}
