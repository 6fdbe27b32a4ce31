/*
 * Stand-in for the sharding engine: shares the version of the shard table list among nodes.
 */
package kd.bos.xdb.tablemanager.tableversion;

/**
 * Bound to one tenant#account key. The stand-in engine has no shard tables to version.
 */
public class DistributeTableVersionUpdator {
    private final String contextKey;

    public DistributeTableVersionUpdator(String contextKey) {
        this.contextKey = contextKey;
    }
}
