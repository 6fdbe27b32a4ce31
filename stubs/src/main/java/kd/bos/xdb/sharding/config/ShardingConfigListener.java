/*
 * Stand-in for the sharding engine: told when sharding configs are added or removed.
 */
package kd.bos.xdb.sharding.config;

public interface ShardingConfigListener {

    void onAdded(ShardingConfig... scs);

    void onRemoved(ShardingConfig... scs);
}
