/*
 * Keeps the db.spaceAsEmptyString system property and the XDB config setting in step, applying the
 * property once at setup (default true) and again on every configuration change.
 */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;

public class SpaceAsEmptyString {
	
	private static final AtomicBoolean SETUPPED = new AtomicBoolean();

	private static final String DB_SPACE_AS_EMPTY = "db.spaceAsEmptyString";
	
	public static void setSpaceAsEmptyString(boolean spaceAsEmpty) {
		System.setProperty(DB_SPACE_AS_EMPTY, Boolean.toString(spaceAsEmpty));
		XDBConfig.get().setSpaceAsEmptyString(spaceAsEmpty);
	}
	
	/**
	 * 从配置中读取并设置
	 */
	public static void setupSpaceAsEmptyStringByConfig() {
		// compareAndSet lets only the first caller register the listener.
		if (SETUPPED.compareAndSet(false, true)) {
			setSpaceAsEmptyString(Boolean.parseBoolean(
					System.getProperty(DB_SPACE_AS_EMPTY, "true")));
			ConfigurationUtil.observeChange(DB_SPACE_AS_EMPTY, new ConfigurationChangeListener() {
				
				@Override
				public void onChange(Object key, Object newValue) {
					// newValue is not used; the system property is read again instead.
					setSpaceAsEmptyString(Boolean.parseBoolean(
							System.getProperty(DB_SPACE_AS_EMPTY, "true")));
				}
			});
		}
	}
}
