/*
 * Builds a commons-pool2 configuration from PKTempTableConfig's sizes and wait time. testOnBorrow
 * is always enabled here, while the factory's validateObject decides whether a probe actually
 * runs.
 */
package kd.bos.db.temptable.pk.pool;

import kd.bos.db.temptable.pk.config.PKTempTableConfig;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

 final class PKTempTablePoolConfig {

	static GenericObjectPoolConfig toGenericObjectPoolConfig() {
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		config.setMaxTotal(PKTempTableConfig.getPoolMaxTotal());
		config.setMaxIdle(PKTempTableConfig.getPoolMaxIdle());
		config.setMinIdle(PKTempTableConfig.getPoolMinIdle());
		config.setMaxWaitMillis(PKTempTableConfig.getPoolMaxWait());
		config.setTestOnBorrow(true);
		return config;
	}
	
}
