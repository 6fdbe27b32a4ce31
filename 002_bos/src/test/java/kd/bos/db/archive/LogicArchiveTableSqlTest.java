/*
 * Parses a MySQL SELECT with Druid, runs LogicArchiveTableVisitor with a suffix over it and prints
 * it back. The result is compared with the expected SQL printed the same way. A config added under
 * account a1 maps T_A to T_A$X. The checks show that the rewrite needs both the matching suffix
 * and the account that holds the config.
 */
package kd.bos.db.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.util.JdbcConstants;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.sql.visitor.LogicArchiveTableVisitor;
import kd.bos.util.TestZooKeeper;

/**
 * The SELECT rewrite DB applies on a logic archive route ("arc1$x"): a table with an archive config for its name plus
 * the suffix is replaced by the config's logic table, per tenant and account.
 */
class LogicArchiveTableSqlTest {
    private static final String SQL = "select a.fid, b.fname from t_a a join t_b b on a.fid = b.fid";

    @BeforeAll
    static void setup() throws Exception {
        TestZooKeeper.start();
    }

    /**
     * Only the first parsed statement is rewritten and printed.
     */
    private static String rewrite(String sql, String suffix) {
        SQLStatement statement = SQLUtils.parseStatements(sql, JdbcConstants.MYSQL).get(0);
        statement.accept(new LogicArchiveTableVisitor(suffix));
        return SQLUtils.toSQLString(statement);
    }

    /**
     * Sends the expected text through the same parse-and-print path, so both sides of a comparison
     * carry Druid's formatting.
     */
    private static String format(String sql) {
        return SQLUtils.toSQLString(SQLUtils.parseStatements(sql, JdbcConstants.MYSQL).get(0));
    }

    @Test
    void tablesWithALogicArchiveConfigAreRewrittenForTheirAccountOnly() throws Exception {
        try (AutoCloseable ctx = new RequestContextInfo("t1", "a1").setupThreadRequestContext()) {
            // Table T_A with logic table T_A$X on route arc1, added for the account in the
            // context, t1/a1.
            DBArchiveManager.get().getArchiveConfigProvider()
                    .addConfig(ArchiveConfig.table("ta", "T_A", "T_A$X", "arc1", 1, "fid"));
            // With suffix '$x', lower-case t_a still matches T_A and becomes t_a$x, while t_b,
            // which has no config, stays.
            assertEquals(format("select a.fid, b.fname from t_a$x a join t_b b on a.fid = b.fid"), rewrite(SQL, "$x"));
            // No config exists for '$y', so the SQL is unchanged.
            assertEquals(format(SQL), rewrite(SQL, "$y"));
        }
        try (AutoCloseable ctx = new RequestContextInfo("t1", "a2").setupThreadRequestContext()) {
            // Account a2 does not see the config added under a1.
            assertEquals(format(SQL), rewrite(SQL, "$x"));
        }
    }
}
