/*
 * Broadcasts archive index config reloads through its own watched configuration value and lock
 * path. fireReloadArchiveIndexConfig builds a key from the current request and the entity, then
 * hands it to the inherited fireLimit. Each registered DBArchiveIndexConfigListener gets every new
 * value, parsed into a DBArchiveConfigInfo.
 */
package kd.bos.db.archive.configchanged;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

public class DBArchiveIndexConfigNotifier extends ZKWatchValueNotifier {
    private static final String ARCHIVE_INDEX_CONFIG_WATCHER = "archive.index.config.watcher";
    private static final String FIRE_RELOAD_ARCHIVE_INDEX_CONFIG_LOCK_KEY = "/archive/fire_reload_index_config";

    public static void registerReloadArchiveIndexConfigListener(final DBArchiveIndexConfigListener l) {
        ConfigurationUtil.observeChange(ARCHIVE_INDEX_CONFIG_WATCHER, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                try {
                    // Uses DBArchiveConfigListener.fromKey, which parses the same five-part key
                    // format as DBArchiveIndexConfigListener.fromKey.
                    DBArchiveConfigInfo ai = DBArchiveConfigListener.fromKey((String) newValue);
                    l.onReceiveReloadArchiveIndexConfig(ai);
                } catch (Throwable e) {
                    // Wrapped so a checked Throwable from the listener can propagate out of
                    // onChange.
                    throw ExceptionUtil.wrap(e);
                }
            }
        });
    }

    public static void fireReloadArchiveIndexConfig(String entityName) {
        // The key embeds the current request's tenant and account plus a generated id.
        String value = DBArchiveConfigListener.currentKey(entityName);
        log.info("fireReloadArchiveIndexConfig " + entityName + " " + value);
        fireLimit(FIRE_RELOAD_ARCHIVE_INDEX_CONFIG_LOCK_KEY, ARCHIVE_INDEX_CONFIG_WATCHER,value);
    }
}
