/*
 * Picks the BlinkingAWait to use: the shared table-sync waiter when blinking is enabled, a Redis
 * URL is set and blinking is live, otherwise the NONE waiter.
 */
package kd.bos.db.blinking;

import java.util.EnumMap;
import java.util.Map;

public class BlinkingAWaitFactory {

	public static enum WaitType {
		NONE, TABLESYNC
	}

	private static Map<WaitType, BlinkingAWait> waitMap;
	static {
		waitMap = new EnumMap<>(WaitType.class);
		waitMap.put(WaitType.NONE, new BlinkingAWaitNone());
		waitMap.put(WaitType.TABLESYNC, new BlinkingAWaitTablesSync());
	}

	public static BlinkingAWait getBlinkingAWaitor() {
		// 如果配置错误，强制使用none
		String url = BlinkingUtil.getBlinkingRedisUrl();
		// A null or empty Redis URL falls back to NONE just like a disabled switch, and both enum
		// values are in the map, so the result is never null.
		if (!BlinkingUtil.isBlinkingEnable() || url == null || url.length() == 0) {
			return getBlinkingAWaitor(WaitType.NONE);
		}

		if (!BlinkingUtil.isBlinkingLive()) {
			return getBlinkingAWaitor(WaitType.NONE);
		}

		// 为了方便以后扩展，如果目前只支持一种方式，在此修改
		WaitType wt = WaitType.TABLESYNC;

		return getBlinkingAWaitor(wt);
	}

	private static BlinkingAWait getBlinkingAWaitor(WaitType type) {
		return waitMap.get(type);
	}
}
