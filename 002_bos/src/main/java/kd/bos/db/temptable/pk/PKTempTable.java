/*
 * Defines a temp table of primary keys that can be filled, cleared, released and timed out, with
 * listeners told when it is released; close() releases, so it fits try-with-resources. The static
 * create methods first map the given route through archive routing to a real route, then ask
 * PKTempTableFactory for a table keyed by long, string or big string.
 */
package kd.bos.db.temptable.pk;

import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.temptable.pk.table.PKTempTableFactory;

/**
 * A Table for PK
 */
public interface PKTempTable extends AutoCloseable {

	String getTable();

	void insert(Collection<? extends Object> pks);

	void clear();

	void release();

	@Override
	default void close() {
		release();
	}

	long getTimeout();

	void setTimeout(long timeout);

	long getTimeoutRemaining();

	boolean isTimeout();

	boolean isReleased();
	
	void addReleaseListener(PKTempTableReleaseListener l);
	
	/**
	 * The route key is mapped by ArchiveRoute, then the logical archive route yields the real
	 * archive key, and all four stages are logged for tracing.
	 */
	public static DBRoute getRealRouteKey(DBRoute route) {
		String archiveRouteKey = ArchiveRoute.getMapRoute(route.getRouteKey());
		LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRouteKey);
		DBRoute realRoute = DBRoute.of(logicArchiveRoute.getRealArchiveKey());
		PKTempTableUtil.log.info("pktemptable route: src={} archive={} logicArchive={} real={}", route, archiveRouteKey, logicArchiveRoute,
				realRoute);
		return realRoute;
	}
	
	public static PKTempTable createPKLong(DBRoute route) {
		return PKTempTableFactory.createPKLong(getRealRouteKey(route));
	}

    public static PKTempTable createPKString(DBRoute route) {
		return PKTempTableFactory.createPKString(getRealRouteKey(route));
	}

    public static PKTempTable createPKBigString(DBRoute route) {
		return PKTempTableFactory.createPKBigString(getRealRouteKey(route));
	}
	
}
