/*
 * Stand-in for the sharding engine: SQL name helpers.
 */
package kd.bos.xdb.sharding.sql.parser;

public final class SQLUtil {

    private SQLUtil() {
    }

    /**
     * The table name without surrounding blanks and without one pair of quotes around it ("t", `t` or [t]).
     */
    public static String unWrapSQLTableName(String name) {
        String s = name.trim();
        if (s.length() >= 2) {
            char first = s.charAt(0);
            char last = s.charAt(s.length() - 1);
            if ((first == '"' && last == '"') || (first == '`' && last == '`') || (first == '[' && last == ']')) {
                s = s.substring(1, s.length() - 1).trim();
            }
        }
        return s;
    }
}
