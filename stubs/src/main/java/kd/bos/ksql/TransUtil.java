// Stand-in for the KSQL translator of the platform. It translates only the KSQL forms that this code
// base issues itself, for the MySQL family (MySQL/MariaDB, TiDB, TDSQL) and the PostgreSQL family
// (PostgreSQL, KingBase, GaussDB, Gbase, Vastbase, the grouping TXImplicitObject uses); any other
// SQL passes through unchanged.
package kd.bos.ksql;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Forms translated, after any leading block comments (hints), which are kept:
 * <ul>
 * <li>{@code SELECT [DISTINCT] TOP n ...}: {@code LIMIT n} at the end;</li>
 * <li>{@code EXEC P_ALTERPK 'pk', 'table', 'columns', '1'}: adds the primary key (on PostgreSQL only
 * when the table has none yet, so that a repeat does not abort the surrounding transaction);</li>
 * <li>{@code EXEC p_DropIdx 'index', 'table'}: drops the index;</li>
 * <li>{@code IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'x') CREATE [UNIQUE] INDEX x ...}:
 * {@code CREATE INDEX IF NOT EXISTS x ...} (on the MySQL side a MariaDB or TiDB form);</li>
 * <li>the views KSQL_USERTABLES (KSQL_TABNAME), KSQL_USERCOLUMNS (KSQL_COL_TABNAME, KSQL_COL_NAME) and
 * KSQL_INDEXES (KSQL_INDNAME, KSQL_INDTABNAME), over the current database or schema. Names are given in
 * upper case, and a string compared with a view column by = or LIKE is upper-cased too;</li>
 * <li>{@code ALTER TABLE t ADD (c1 type, c2 type)}: {@code ALTER TABLE t ADD c1 type, ADD c2 type};</li>
 * <li>on PostgreSQL, the type DATETIME in CREATE and ALTER statements: TIMESTAMP.</li>
 * </ul>
 * SQL that starts with the dialect marker is not KSQL: it is returned without the marker.
 */
public final class TransUtil {

    private static final String DIALECT = "/*dialect*/";

    private static final Pattern LEADING_COMMENTS = Pattern.compile("(\\s*/\\*.*?\\*/)*\\s*", Pattern.DOTALL);
    private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");
    private static final Pattern TOP = Pattern.compile("(?is)SELECT\\s+(DISTINCT\\s+)?TOP\\s+(\\d+)\\s+(.*?)[\\s;]*");
    private static final Pattern EXEC = Pattern.compile("(?is)EXEC\\s+(\\w+)\\s+(.*?)[\\s;]*");
    private static final Pattern IF_NOT_EXISTS = Pattern.compile(
            "(?is)IF\\s+NOT\\s+EXISTS\\s*\\((.*)\\)\\s*CREATE\\s+(UNIQUE\\s+)?INDEX\\s+(\\w+)\\s+(ON\\s.*?)[\\s;]*");
    private static final Pattern INDEX_CHECK = Pattern.compile(
            "(?is)\\s*SELECT\\s+1\\s+FROM\\s+KSQL_INDEXES\\s+WHERE\\s+KSQL_INDNAME\\s*=\\s*'(\\w+)'\\s*");
    private static final Pattern ALTER_ADD = Pattern.compile("(?is)(ALTER\\s+TABLE\\s+\\S+\\s+ADD)\\s*\\((.*)\\)[\\s;]*");
    private static final Pattern DDL = Pattern.compile("(?is)(CREATE|ALTER)\\s.*");
    private static final Pattern VIEW = Pattern.compile("(?i)\\bKSQL_(INDEXES|USERTABLES|USERCOLUMNS)\\b");
    private static final Pattern VIEW_COMPARE = Pattern.compile("(?i)\\b(KSQL_\\w+\\s*(?:=|LIKE)\\s*)('(?:[^']|'')*')");
    private static final Pattern DATETIME = Pattern.compile("(?i)\\bDATETIME\\b");

    private TransUtil() {
    }

    /**
     * @param dbType a code of kd.bos.db.DBType (see CONSTANT)
     * @throws UnsupportedOperationException for a KSQL form outside the list above, or any KSQL form
     *                                       for a database type outside the two families
     */
    public static String translate(String sql, int dbType) {
        Matcher m = LEADING_COMMENTS.matcher(sql);
        m.lookingAt();
        String head = m.group();
        if (head.trim().startsWith(DIALECT)) {
            return sql.substring(sql.indexOf(DIALECT) + DIALECT.length());
        }
        String body = sql.substring(m.end());
        boolean pg = isPostgreSQL(dbType);
        if (pg || isMySQL(dbType)) {
            return head + translateBody(body, pg);
        }
        if (!translateBody(body, false).equals(body) || !translateBody(body, true).equals(body)) {
            throw new UnsupportedOperationException("KSQL is translated for MySQL and PostgreSQL only, not for database type "
                    + dbType + ": " + sql);
        }
        return sql;
    }

    private static boolean isMySQL(int dbType) {
        return dbType == CONSTANT.MYSQL || dbType == CONSTANT.TIDB || dbType == CONSTANT.TDSQL;
    }

    private static boolean isPostgreSQL(int dbType) {
        return dbType == CONSTANT.POSTGRESQL || dbType == CONSTANT.KINGBASE || dbType == CONSTANT.GAUSSDB
                || dbType == CONSTANT.GBASE || dbType == CONSTANT.VASTBASE;
    }

    private static String translateBody(String s, boolean pg) {
        Matcher m;
        if ((m = EXEC.matcher(s)).matches()) {
            return exec(m.group(1), quotedArgs(m.group(2)), pg);
        }
        if ((m = IF_NOT_EXISTS.matcher(s)).matches()) {
            Matcher check = INDEX_CHECK.matcher(m.group(1));
            if (!check.matches() || !check.group(1).equalsIgnoreCase(m.group(3))) {
                throw new UnsupportedOperationException("IF NOT EXISTS is translated only before a CREATE INDEX "
                        + "that KSQL_INDEXES is checked for by its own name: " + s);
            }
            return "CREATE " + (m.group(2) == null ? "" : "UNIQUE ") + "INDEX IF NOT EXISTS " + m.group(3) + " " + m.group(4);
        }
        if ((m = ALTER_ADD.matcher(s)).matches()) {
            s = m.group(1) + " " + String.join(", ADD ", splitTopLevel(m.group(2)));
        }
        if ((m = TOP.matcher(s)).matches()) {
            s = "SELECT " + (m.group(1) == null ? "" : m.group(1)) + m.group(3) + " LIMIT " + m.group(2);
        }
        if (VIEW.matcher(s).find()) {
            s = VIEW_COMPARE.matcher(s).replaceAll("$1UPPER($2)");
            s = outsideLiterals(s, VIEW, name -> view(name.toUpperCase(), pg));
        }
        if (pg && DDL.matcher(s).matches()) {
            s = outsideLiterals(s, DATETIME, word -> "TIMESTAMP");
        }
        return s;
    }

    private static String exec(String procedure, List<String> args, boolean pg) {
        if ("P_ALTERPK".equalsIgnoreCase(procedure) && args.size() >= 3) {
            String table = args.get(1);
            String add = "ALTER TABLE " + table + " ADD CONSTRAINT " + args.get(0) + " PRIMARY KEY (" + args.get(2) + ")";
            if (!pg) {
                return add;
            }
            return "DO $$BEGIN IF NOT EXISTS (SELECT 1 FROM information_schema.table_constraints"
                    + " WHERE table_schema = current_schema() AND table_name = lower('" + table + "')"
                    + " AND constraint_type = 'PRIMARY KEY') THEN " + add + "; END IF; END$$";
        }
        if ("P_DROPIDX".equalsIgnoreCase(procedure) && args.size() >= 2) {
            return pg ? "DROP INDEX IF EXISTS " + args.get(0) : "DROP INDEX " + args.get(0) + " ON " + args.get(1);
        }
        throw new UnsupportedOperationException("EXEC " + procedure + " with " + args.size() + " arguments");
    }

    /** The view as a derived table under its own name, so the columns of the view keep their names. */
    private static String view(String name, boolean pg) {
        String schema = pg ? "current_schema()" : "DATABASE()";
        String select;
        if ("KSQL_USERTABLES".equals(name)) {
            select = "SELECT UPPER(table_name) AS KSQL_TABNAME FROM information_schema.tables"
                    + " WHERE table_schema = " + schema + " AND table_type = 'BASE TABLE'";
        } else if ("KSQL_USERCOLUMNS".equals(name)) {
            select = "SELECT UPPER(table_name) AS KSQL_COL_TABNAME, UPPER(column_name) AS KSQL_COL_NAME"
                    + " FROM information_schema.columns WHERE table_schema = " + schema;
        } else if (pg) { // information_schema of PostgreSQL has no index view
            select = "SELECT UPPER(indexname) AS KSQL_INDNAME, UPPER(tablename) AS KSQL_INDTABNAME"
                    + " FROM pg_indexes WHERE schemaname = current_schema()";
        } else {
            select = "SELECT DISTINCT UPPER(index_name) AS KSQL_INDNAME, UPPER(table_name) AS KSQL_INDTABNAME"
                    + " FROM information_schema.statistics WHERE table_schema = DATABASE()";
        }
        return "(" + select + ") " + name;
    }

    private static List<String> quotedArgs(String text) {
        List<String> args = new ArrayList<>();
        Matcher m = LITERAL.matcher(text);
        while (m.find()) {
            String quoted = m.group();
            args.add(quoted.substring(1, quoted.length() - 1).replace("''", "'"));
        }
        return args;
    }

    /** Splits at the commas outside parentheses and string literals. */
    private static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(s.substring(start).trim());
        return parts;
    }

    /** Replaces each match of the pattern that lies outside string literals. */
    private static String outsideLiterals(String s, Pattern pattern, Function<String, String> replacement) {
        StringBuilder out = new StringBuilder();
        Matcher literal = LITERAL.matcher(s);
        int from = 0;
        while (true) {
            boolean found = literal.find();
            Matcher m = pattern.matcher(s.substring(from, found ? literal.start() : s.length()));
            StringBuffer part = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(part, Matcher.quoteReplacement(replacement.apply(m.group())));
            }
            m.appendTail(part);
            out.append(part);
            if (!found) {
                return out.toString();
            }
            out.append(literal.group());
            from = literal.end();
        }
    }
}
