/*
 * Stand-in for the sharding engine: its manager of shard tables.
 */
package kd.bos.xdb.tablemanager;

import kd.bos.xdb.tablemanager.tableversion.DistributeTableVersionUpdator;

/**
 * The stand-in engine creates no shard tables, so it caches none.
 */
public class TableManager {
    private DistributeTableVersionUpdator tableVersionUpdator;

    public void setTableVersionUpdator(DistributeTableVersionUpdator tableVersionUpdator) {
        this.tableVersionUpdator = tableVersionUpdator;
    }

    /**
     * Another node created a shard table; there is no cache to add it to.
     */
    public void add2Cahce(String tableName) {
    }
}
