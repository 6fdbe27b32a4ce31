/*
 * Stand-in for the sharding engine: the event that data moved between shards was committed.
 */
package kd.bos.xdb.sharding.sql.dml.update;

/**
 * The stand-in engine moves no data, so this event is never published.
 */
public class ShardingDataMoveCommittedEvent {
}
