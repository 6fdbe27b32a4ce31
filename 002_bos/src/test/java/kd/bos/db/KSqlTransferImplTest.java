package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.xdb.datasource.DBType;

/**
 * The KSQL forms this code base issues, translated through KSqlTransferImpl (and the stand-in
 * translator behind it) for MySQL and PostgreSQL. No database is needed.
 */
class KSqlTransferImplTest {

    /**
     * Translates for MySQL through the shared singleton; every MySQL expectation below goes
     * through here.
     */
    private static String mysql(String ksql) {
        return KSqlTransferImpl.instance.trans(ksql, DBType.mysql);
    }

    /**
     * Same shared singleton, with PostgreSQL as the target, for every PostgreSQL expectation.
     */
    private static String pg(String ksql) {
        return KSqlTransferImpl.instance.trans(ksql, DBType.postgresql);
    }

    @Test
    void plainSqlPassesAndDialectSqlLosesItsMarker() {
        // Has no KSQL-only syntax, so both dialects must return it character for character.
        String plain = "select FTableSuffix from t_pktemp_instance where FInstanceId=?";
        assertEquals(plain, mysql(plain));
        assertEquals(plain, pg(plain));
        // After the marker, the text is passed on as written, even though TOP is a KSQL form; only
        // the marker itself is removed, and the hint that follows it stays in front.
        assertEquals("/*hint*/SELECT TOP 1 x FROM t", pg("/*dialect*//*hint*/SELECT TOP 1 x FROM t"));
    }

    @Test
    void topBecomesLimitAfterTheLeadingHint() {
        // The hint stays at the front, TOP 500 leaves the select list and LIMIT 500 is appended
        // after ORDER BY, so both dialects yield the same text.
        String ksql = "/*hint*/SELECT TOP 500 ftable_name FROM T_PKTEMP_META WHERE fcreate_time <= ? order by fcreate_time";
        String expected = "/*hint*/SELECT ftable_name FROM T_PKTEMP_META WHERE fcreate_time <= ? order by fcreate_time LIMIT 500";
        assertEquals(expected, mysql(ksql));
        assertEquals(expected, pg(ksql));
    }

    @Test
    void procedures() {
        // MySQL gets a bare ADD CONSTRAINT naming the constraint, table and key column from the
        // first three arguments.
        String alterPk = "EXEC P_ALTERPK 'PK_PKTEMP_META', 'T_PKTEMP_META', 'ftable_name', '1'";
        String add = "ALTER TABLE T_PKTEMP_META ADD CONSTRAINT PK_PKTEMP_META PRIMARY KEY (ftable_name)";
        assertEquals(add, mysql(alterPk));
        String pgAlterPk = pg(alterPk);
        // PostgreSQL wraps the same ADD CONSTRAINT in a DO block that runs it only when
        // information_schema.table_constraints has no primary key for the lower-cased table name;
        // only the start and the end are pinned.
        assertTrue(pgAlterPk.startsWith("DO $$BEGIN IF NOT EXISTS (SELECT 1 FROM information_schema.table_constraints"), pgAlterPk);
        assertTrue(pgAlterPk.endsWith("table_name = lower('T_PKTEMP_META') AND constraint_type = 'PRIMARY KEY') THEN "
                + add + "; END IF; END$$"), pgAlterPk);

        String dropIdx = "EXEC p_DropIdx 'IX_T_PKTEMP_META_FTABLE_NAME', 'T_PKTEMP_META'";
        // MySQL's DROP INDEX names the table with ON, while the PostgreSQL form drops the table
        // argument and adds IF EXISTS.
        assertEquals("DROP INDEX IX_T_PKTEMP_META_FTABLE_NAME ON T_PKTEMP_META", mysql(dropIdx));
        assertEquals("DROP INDEX IF EXISTS IX_T_PKTEMP_META_FTABLE_NAME", pg(dropIdx));
    }

    @Test
    void indexCreatedIfNotInKsqlIndexes() {
        // The IF NOT EXISTS guard over KSQL_INDEXES collapses into CREATE INDEX IF NOT EXISTS for
        // both dialects, instead of a catalog lookup.
        String ksql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T1_FID') CREATE INDEX IDX_T1_FID ON T1(FID)";
        assertEquals("CREATE INDEX IF NOT EXISTS IDX_T1_FID ON T1(FID)", mysql(ksql));
        assertEquals("CREATE INDEX IF NOT EXISTS IDX_T1_FID ON T1(FID)", pg(ksql));
    }

    @Test
    void catalogViewsReadTheCurrentSchema() {
        // KSQL_USERCOLUMNS becomes a derived table over information_schema.columns for the current
        // schema, and because that view upper-cases names, the compared literals are wrapped in
        // UPPER.
        String columns = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_pktemp_instance' AND KSQL_COL_NAME ='FLastHeartbeatTime'";
        // %s is each dialect's current-schema function: DATABASE() for MySQL and current_schema()
        // for PostgreSQL.
        String view = "(SELECT UPPER(table_name) AS KSQL_COL_TABNAME, UPPER(column_name) AS KSQL_COL_NAME"
                + " FROM information_schema.columns WHERE table_schema = %s) KSQL_USERCOLUMNS";
        String where = " WHERE KSQL_COL_TABNAME = UPPER('t_pktemp_instance') AND KSQL_COL_NAME =UPPER('FLastHeartbeatTime')";
        assertEquals("SELECT 1 FROM " + String.format(view, "DATABASE()") + where, mysql(columns));
        assertEquals("SELECT 1 FROM " + String.format(view, "current_schema()") + where, pg(columns));

        // KSQL_USERTABLES keeps only base tables, and the LIKE pattern is upper-cased too, so
        // 'TEMP_%_3' is compared with upper-cased names.
        String tables = "SELECT KSQL_TABNAME FROM KSQL_USERTABLES WHERE KSQL_TABNAME like 'TEMP_%_3'";
        assertEquals("SELECT KSQL_TABNAME FROM (SELECT UPPER(table_name) AS KSQL_TABNAME FROM information_schema.tables"
                + " WHERE table_schema = DATABASE() AND table_type = 'BASE TABLE') KSQL_USERTABLES"
                + " WHERE KSQL_TABNAME like UPPER('TEMP_%_3')", mysql(tables));

        String indexes = "SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IX_T'";
        // The index view reads information_schema.statistics on MySQL and pg_indexes on
        // PostgreSQL; only the tail is pinned, so the selected columns are not checked.
        assertTrue(mysql(indexes).contains(" FROM information_schema.statistics WHERE table_schema = DATABASE()) KSQL_INDEXES"
                + " WHERE KSQL_INDNAME = UPPER('IX_T')"));
        assertTrue(pg(indexes).contains(" FROM pg_indexes WHERE schemaname = current_schema()) KSQL_INDEXES"
                + " WHERE KSQL_INDNAME = UPPER('IX_T')"));
    }

    @Test
    void ddlColumnListAndDatetime() {
        // A parenthesised ADD list becomes one ADD per column; DATETIME stays on MySQL and becomes
        // TIMESTAMP on PostgreSQL.
        String alter = "ALTER TABLE t_pktemp_instance ADD (FX DECIMAL(10,2), FLastHeartbeatTime DATETIME)";
        assertEquals("ALTER TABLE t_pktemp_instance ADD FX DECIMAL(10,2), ADD FLastHeartbeatTime DATETIME", mysql(alter));
        assertEquals("ALTER TABLE t_pktemp_instance ADD FX DECIMAL(10,2), ADD FLastHeartbeatTime TIMESTAMP", pg(alter));

        // Only the column type is rewritten: the quoted default 'datetime' is left alone in both
        // dialects, and MySQL returns the statement unchanged.
        String create = "create table t (FCreateTime datetime, FNote varchar(20) DEFAULT 'datetime')";
        assertEquals(create, mysql(create));
        assertEquals("create table t (FCreateTime TIMESTAMP, FNote varchar(20) DEFAULT 'datetime')", pg(create));
    }

    @Test
    void ksqlFormForAnotherDatabaseTypeFails() {
        // Plain SQL still passes for Oracle; only KSQL syntax with no Oracle translation fails.
        assertEquals("select 1 from t", KSqlTransferImpl.instance.trans("select 1 from t", DBType.oracle));
        // The failure arrives wrapped: the thrown exception is a RuntimeException whose cause, not
        // the exception itself, is UnsupportedOperationException.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> KSqlTransferImpl.instance.trans("SELECT TOP 1 x FROM t", DBType.oracle));
        assertInstanceOf(UnsupportedOperationException.class, e.getCause());
    }
}
