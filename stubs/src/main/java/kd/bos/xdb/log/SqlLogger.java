/*
 * Stand-in for the sharding engine: the hook that is told each SQL.
 */
package kd.bos.xdb.log;

public interface SqlLogger {

    void logSQL(String sql, Object... params);
}
