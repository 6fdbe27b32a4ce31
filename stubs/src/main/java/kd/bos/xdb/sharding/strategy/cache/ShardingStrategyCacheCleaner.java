/*
 * Stand-in for the sharding engine: clears its cached sharding strategies when told over the event bus.
 */
package kd.bos.xdb.sharding.strategy.cache;

public final class ShardingStrategyCacheCleaner {

    private ShardingStrategyCacheCleaner() {
    }

    /**
     * The stand-in engine caches no strategy, so there is nothing to subscribe.
     */
    public static void initEventBus() {
    }
}
