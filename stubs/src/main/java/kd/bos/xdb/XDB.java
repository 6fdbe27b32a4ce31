/*
 * Stand-in for the sharding engine: its entry point.
 */
package kd.bos.xdb;

public final class XDB {
    private static final XDB instance = new XDB();

    private XDB() {
    }

    public static XDB get() {
        return instance;
    }

    /**
     * The stand-in engine splits no table into shards.
     */
    public boolean isSharding(String table) {
        return false;
    }
}
