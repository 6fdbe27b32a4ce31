package kd.bos.db.sharding.taskpaused;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * Carries table-pause events between nodes through one shared configuration key.
 * fireLimitTaskPaused encodes an event and publishes it through the inherited fireLimit under a
 * fixed lock path. Each registered listener is called with the decoded event when that key's value
 * changes.
 */
public class ShardTaskPausedNotifier extends ZKWatchValueNotifier {
        
    private static final String XDB_SHARDING_TASK_PAUSED_WATCHER = "xdb.sharding.task.paused.watcher";
    private static final String FIRE_TASK_PAUSED_LOCK_KEY = "/xdbsharding/fire_task_paused";

    public static void registTaskPausedListener(ShardTaskPausedListener l) {

        ConfigurationUtil.observeChange(XDB_SHARDING_TASK_PAUSED_WATCHER, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // Any failure in decoding or in the listener is wrapped and rethrown from the
                // change callback instead of being swallowed.
                try {
                    ShardTaskPausedInfo ti = ShardTaskPausedListener.fromKey((String) newValue);
                    l.onReceiveChangeTableMV(ti);
                } catch (Throwable e) {
                    throw ExceptionUtil.wrap(e);
                }
            }
        });
    }

    public static void fireLimitTaskPaused(String tableName, boolean paused) {
        String value = ShardTaskPausedListener.currentKey(tableName, paused);
        log.info("fireLimitTablePaused " + tableName + " " + value);
        fireLimit(FIRE_TASK_PAUSED_LOCK_KEY, XDB_SHARDING_TASK_PAUSED_WATCHER, value);
    }
}
