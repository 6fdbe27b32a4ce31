/*
 * Stand-in for the sharding engine: loads sharding configs from the metadata (loaded by name).
 */
package kd.bos.xdb.repository.impl;

import java.util.Collections;
import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ShardConfigLoader;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * There is no metadata of sharded entities here: no configs, and no main table of an entity.
 */
public class ShardConfigLoaderImpl implements ShardConfigLoader {

    @Override
    public Set<ShardingConfig> loadAll() {
        return Collections.emptySet();
    }

    @Override
    public Set<ShardingConfig> load(String entityNumber) {
        return Collections.emptySet();
    }

    @Override
    public String getEntityMainTable(String entityNumber) {
        return null;
    }

    /**
     * Runs r in a request context of the given tenant and account.
     */
    @Override
    public void runWithDBAccessible(Runnable r, RequestContextInfo rc) {
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            r.run();
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}
