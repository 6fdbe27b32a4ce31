/*
 * Carries a pooled temp table's name together with the request context and route it belongs to. It
 * converts to and from a tenant#account#routeKey#table string.
 */
package kd.bos.db.temptable.pk.pool;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;

public final class PKTempTablePooledObject {

	private final RequestContextInfo rc;
	private final DBRoute route;
	private final String table;

	public PKTempTablePooledObject(RequestContextInfo rc, DBRoute route, String table) {
		this.rc = rc;
		this.route = route;
		this.table = table;
	}

	public String getTable() {
		return table;
	}

	public DBRoute getRoute() {
		return route;
	}

	public RequestContextInfo getRequestContextInfo() {
		return rc;
	}

	public String toSerializedString() {
		return rc.getTenantId() + '#' + rc.getAccountId() + '#' + route.getRouteKey() + '#' + table;
	}

	@Override
	public String toString() {
		return toSerializedString();
	}

	public static PKTempTablePooledObject fromSerializedString(String s) {
		// Splitting on "#" must give exactly four parts. A '#' inside any field, or an empty
		// trailing table name (which split drops), throws IllegalArgumentException.
		String[] ss = s.split("#");
		if (ss.length != 4) {
			throw new IllegalArgumentException(s);
		}
		RequestContextInfo rc = new RequestContextInfo(ss[0], ss[1]);
		DBRoute route = DBRoute.of(ss[2]);
		String table = ss[3];
		return new PKTempTablePooledObject(rc, route, table);
	}

}
