/*
 * Broadcasts archive entity config reloads through a watched configuration value.
 * fireReloadArchiveConfig builds a key from the current request and the entity. It passes the key
 * to the inherited fireLimit, together with this watcher name and a lock path. Each listener
 * registered here gets every new value, parsed into a DBArchiveConfigInfo.
 */
package kd.bos.db.archive.configchanged;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

public class DBArchiveConfigNotifier extends ZKWatchValueNotifier {
    private static final String ARCHIVE_ENTITY_CONFIG_WATCHER = "archive.entity.config.watcher";
    private static final String FIRE_RELOAD_ARCHIVE_ENTITY_CONFIG_LOCK_KEY = "/archive/fire_reload_entity_config";

    public static void registerReloadArchiveConfigListener(final DBArchiveConfigListener l) {
        ConfigurationUtil.observeChange(ARCHIVE_ENTITY_CONFIG_WATCHER, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                try {
                    DBArchiveConfigInfo ai = DBArchiveConfigListener.fromKey((String) newValue);
                    l.onReceiveReloadArchiveConfig(ai);
                } catch (Throwable e) {
                    // Wrapped so the listener's checked Throwable can leave onChange, whose
                    // signature declares none.
                    throw ExceptionUtil.wrap(e);
                }
            }
        });
    }

    public static void fireReloadArchiveConfig(String entityName) {
        // Reads tenant and account from the current request context.
        String value = DBArchiveConfigListener.currentKey(entityName);
        log.info("fireReloadArchiveConfig " + entityName + " " + value);
        fireLimit(FIRE_RELOAD_ARCHIVE_ENTITY_CONFIG_LOCK_KEY, ARCHIVE_ENTITY_CONFIG_WATCHER, value);
    }
}
