/*
 * Scopes a thread-local mapping from one route key to an archive route key for a
 * try-with-resources block. Creating a route pushes it onto the current thread with the previous
 * route kept as parent; close restores that parent or clears the slot, so routes must be closed on
 * the same thread in reverse order of creation. getMapRoute consults only the innermost route.
 */
package kd.bos.db.archive;

import java.util.Locale;

import kd.bos.util.ThreadLocals;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkModule;

@SdkModule(name = "kd.bos.archive", desc = "归档路由获取")
public final class ArchiveRoute implements AutoCloseable {
	private static final ThreadLocal<ArchiveRoute> thArchiveRoute = ThreadLocals.create();

	public static ArchiveRoute mapRoute(String routeKey, String archiveRouteKey) {
		return new ArchiveRoute(routeKey, archiveRouteKey);
	}

	/**
	 * 获取当前 ArchiveRoute
	 *
	 * @return ArchiveRoute
	 */
	@SdkInternal
	public static ArchiveRoute get() {
		return thArchiveRoute.get();
	}

	/**
	 * 获取路由或归档路由（原路由），若归档路由为空返回路由
	 *
	 * @param routeKey 路由
	 * @return 已映射的路由
	 */
	@SdkInternal
	public static String getMapRoute(String routeKey) {
		ArchiveRoute archiveRoute = thArchiveRoute.get();
		// Keys are compared lower-cased, and an empty archive key leaves the key unchanged; e.g.
		// with route 'Fi' mapped to 'fi_arch', getMapRoute('FI') returns 'fi_arch'.
		if (archiveRoute != null && routeKey.toLowerCase(Locale.ENGLISH).equals(archiveRoute.routeKey)
				&& archiveRoute.archiveRouteKey != null && archiveRoute.archiveRouteKey.length() != 0) {
			return archiveRoute.archiveRouteKey;
		}
		return routeKey;
	}

	private final ArchiveRoute parent;
	private final String routeKey;
	private final String archiveRouteKey;

	@SdkInternal
	private ArchiveRoute(String routeKey, String archiveRouteKey) {
		// Captures the current route before replacing it, so close can restore it.
		this.parent = thArchiveRoute.get();
		this.routeKey = routeKey.trim().toLowerCase(Locale.ENGLISH);
		this.archiveRouteKey = archiveRouteKey.trim().toLowerCase(Locale.ENGLISH);
		thArchiveRoute.set(this);
	}

	@SdkInternal
	public String getRouteKey() {
		return routeKey;
	}

	@SdkInternal
	public String getArchiveRouteKey() {
		return archiveRouteKey;
	}

	@SdkInternal
	public boolean isEffective() {
		return routeKey != null && routeKey.length() > 0 && archiveRouteKey != null && archiveRouteKey.length() > 0;
	}

	@Override
	public void close() {
		if (parent == null) {
			thArchiveRoute.remove();
		} else {
			thArchiveRoute.set(parent);
		}
	}

	@Override
	public String toString() {
		return routeKey + ':' + archiveRouteKey;
	}
}
