/*
 * Stand-in for the sharding engine: the receiver of ShardingDataMoveCommittedEvent.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import java.util.function.Consumer;

/**
 * Nothing to do: the stand-in engine keeps no state about moved data.
 */
public class ShardingDataMoveCommittedEventHandler implements Consumer<ShardingDataMoveCommittedEvent> {

    @Override
    public void accept(ShardingDataMoveCommittedEvent event) {
    }
}
