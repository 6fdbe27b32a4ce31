/*
 * A ShardingConfigProvider that sends every call to its own DefaultShardingConfigProvider for the
 * tenant#account key of the current request context, so tenants and accounts never see each
 * other's configs. Each inner provider is made on first use, gets the shared logging listener and
 * has its context key set to that key. Because get() is resolved on every call, the result of each
 * method depends on which context the calling thread is in. ShardingManagerImpl relies on this
 * when it clears and refills configs while loading.
 */
package kd.bos.db.sharding;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigListener;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;

public class TentantAccountShardingConfigProvider implements TentantAccountAble, ShardingConfigProvider {
	private final static Log log = LogFactory.getLog(TentantAccountShardingConfigProvider.class.getSimpleName());
    /**
     * Keyed by tenant#account; concurrent because request threads of different accounts create
     * entries at the same time.
     */
    private Map<String/*tentant#account*/, ShardingConfigProvider> thMap;

    public TentantAccountShardingConfigProvider() {
        thMap = new ConcurrentHashMap<>();
    }

    private ShardingConfigProvider get() {
        // A plain get serves the usual case; computeIfAbsent runs only on a miss and still creates
        // at most one provider per key.
        ShardingConfigProvider ret = thMap.get(getTentantAccountKey());
        if (ret != null) {
            return ret;
        }
        return thMap.computeIfAbsent(getTentantAccountKey(), key -> {
            DefaultShardingConfigProvider scp = new DefaultShardingConfigProvider();
            // configInnerLogListener is declared further down, but instance initializers finish
            // before get() can be called, so it is never null here.
            scp.addShardingConfigListener(configInnerLogListener);
            // Recomputed from the same thread context, so it equals key.
            scp.setContextKey(getTentantAccountKey());
            return scp;
        });
    }

	@Override
	public Set<ShardingConfig> getConfigs() {
		return get().getConfigs();
	}

	@Override
	public ShardingConfig getConfig(String table) {
		return get().getConfig(table);
	}

	@Override
	public List<ShardingConfig> getConfigs(String tableName) {
		return get().getConfigs(tableName);
	}

	@Override
	public void addConfig(ShardingConfig sc) {
		get().addConfig(sc);
	}

	@Override
	public void addConfigs(ShardingConfig... scs) {
		get().addConfigs(scs);
	}

	@Override
	public ShardingConfig removeConfig(String tableName) {
		return get().removeConfig(tableName);
	}

	@Override
	public List<ShardingConfig> removeConfigs(String tableName) {
		return get().removeConfigs(tableName);
	}

	@Override
	public void clearConfig() {
		get().clearConfig();
	}

	@Override
	public void addShardingConfigListener(ShardingConfigListener scl) {
		get().addShardingConfigListener(scl);
	}

	@Override
	public void removeShardingConfigListener(ShardingConfigListener scl) {
		get().removeShardingConfigListener(scl);
	}

	@Override
	public void setContextKey(String contextKey) {
		get().setContextKey(contextKey);
	}

	@Override
	public String getContextKey() {
		return get().getContextKey();
	}

	@Override
	public boolean hasEnabledShardingConfig() {
		return get().hasEnabledShardingConfig();
	}

	@Override
	public void replaceConfigs(String tableName, ShardingConfig... scs) {
		get().replaceConfigs(tableName, scs);
	}

	@Override
	public MainTableConfig getConfigByEntity(String entityNumber) {
		return get().getConfigByEntity(entityNumber);
	}
	
	/**
	 * One listener instance is shared by all inner providers; it logs how many configs were added
	 * or removed and what they are.
	 */
	private ShardingConfigListener configInnerLogListener = new ShardingConfigListener() {
	   	 @Override
	        public void onAdded(ShardingConfig... scs) {
	            log.info("Sharding config added("+ scs.length +"): " + Arrays.toString(scs));
	        }

	        @Override
	        public void onRemoved(ShardingConfig... scs) {
	            log.info("Sharding config removed("+ scs.length +"): " + Arrays.toString(scs));
	        }
	    };
}
