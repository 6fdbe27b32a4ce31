/*
 * Stand-in for the sharding engine: the hint that keeps a statement away from shard rewriting.
 */
package kd.bos.xdb.hint;

public final class NoShardingHint {

    private NoShardingHint() {
    }

    /**
     * The stand-in engine rewrites no SQL for shards, so the SQL needs no hint and comes back unchanged (a dialect
     * mark a caller puts in front stays first).
     */
    public static String genNoShardingSQL(String sql) {
        return sql;
    }
}
