/*
 * Stand-in for the sharding engine: the sharding config of an entity's main table.
 */
package kd.bos.xdb.sharding.config;

public interface MainTableConfig extends ShardingConfig {
}
