/*
 * Stand-in for the sharding engine: telling KSQL from dialect SQL.
 */
package kd.bos.xdb.ext;

public final class KSQL {
    static final String DIALECT_PREFIX = "/*dialect*/";

    private KSQL() {
    }

    /**
     * SQL that starts with the dialect mark is the database's own SQL, not KSQL.
     */
    public static boolean isDialect(String sql) {
        return sql.startsWith(DIALECT_PREFIX);
    }
}
