/*
 * Stand-in for the sharding engine: the sharding config of one table.
 */
package kd.bos.xdb.sharding.config;

public interface ShardingConfig {

    String getTable();

    boolean isEnabled();
}
