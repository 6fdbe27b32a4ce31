package kd.bos.db.temptable.pk;

import com.google.common.base.Throwables;
import com.mysql.cj.jdbc.JdbcStatement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.pktemptable.table.CommonPKTempTableOperator;
import kd.bos.db.pktemptable.utils.DBFeaturesUtils;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.db.temptable.pk.table.PKTempTableType;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.xdb.hint.NoShardingHint;

import org.mariadb.jdbc.MariaDbStatement;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The statements of the old PK temp tables: a table has the single column FID and is named
 * TEMP_&lt;A|B|C&gt;&lt;id&gt; plus the registry's suffix. DDL runs in a new transaction on the master;
 * inserts, reads and clears run in the caller's transaction, if it has one.
 */
public final class PKTempTableUtil {

    static final Logger log = LoggerFactory.getLogger(PKTempTableUtil.class);

    private static final String DIALECT = "/*dialect*/";

    private PKTempTableUtil() {
    }

    /**
     * True when the failure, or one of its causes, is the database refusing a write because it or
     * the transaction is read-only: SQLSTATE 25006 (PostgreSQL, MySQL transactions), MySQL 1290 for
     * --read-only, Oracle ORA-16000, SQL Server 3906.
     */
    public static boolean isReadOnlyException(Throwable e) {
        for (Throwable t : Throwables.getCausalChain(e)) {
            if (t instanceof SQLException) {
                SQLException se = (SQLException) t;
                int code = se.getErrorCode();
                if ("25006".equals(se.getSQLState()) || code == 16000 || code == 3906
                        || (code == 1290 && String.valueOf(se.getMessage()).contains("read-only"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A new table name carrying the registry's suffix, e.g. TEMP_A123456_3 with the DB registry, or
     * TEMP_A123456 with ZooKeeper, whose suffix is empty.
     */
    public static String genPKTableName(PKTempTableType type) {
        String suffix = PKTempTableRegistry.get().getTableNameSuffix();
        return type.genTableName(ID.genLongId()) + (suffix == null ? "" : suffix);
    }

    public static void createPKTable(DBRoute route, PKTempTableType type, String table) {
        DBType dbType = DB.getDBType(route);
        String fid = "FID " + getFidType(dbType, type) + " NOT NULL";
        List<String> sqlList = new ArrayList<>(2);
        if (dbType == DBType.MySQL) {
            // One statement with the index inline; engine and charset as configured.
            StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (").append(fid);
            if (PKTempTableConfig.isTempWithIndex()) {
                sb.append(", KEY IDX_").append(table).append(" (FID)");
            }
            sb.append(')');
            if (PKTempTableConfig.isMySQLUseMemoryEngine()) {
                sb.append(" ENGINE=MEMORY");
            }
            if (type != PKTempTableType.PK_LONG && !PKTempTableConfig.isMysqlUseDbDefaultCharset()) {
                sb.append(" DEFAULT CHARSET=").append(PKTempTableConfig.getMysqlTableCharset())
                        .append(" COLLATE=").append(PKTempTableConfig.getMysqlTableCollate());
            }
            sqlList.add(DIALECT + NoShardingHint.genNoShardingSQL(sb.toString()));
        } else {
            String create = "CREATE TABLE " + table + " (" + fid + ")";
            if (dbType == DBType.PostgreSQL && PKTempTableConfig.isPgUseUnloggedTable()) {
                sqlList.add(DIALECT + NoShardingHint.genNoShardingSQL("CREATE UNLOGGED TABLE " + table + " (" + fid + ")"));
            } else {
                sqlList.add(NoShardingHint.genNoShardingSQL(create));
            }
            if (PKTempTableConfig.isTempWithIndex()) {
                sqlList.add(NoShardingHint.genNoShardingSQL("CREATE INDEX IDX_" + table + " ON " + table + " (FID)"));
            }
        }
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle ignored = TX.requiresNew("temp_create")) {
            for (String sql : sqlList) {
                DB.execute(route, sql);
            }
        }
    }

    private static String getFidType(DBType dbType, PKTempTableType type) {
        String varchar = dbType == DBType.SQLServer ? "NVARCHAR(" : "VARCHAR(";
        switch (type) {
            case PK_LONG:
                return "BIGINT";
            case PK_STRING:
                return varchar + PKTempTableConfig.getPkStringLength() + ")";
            case PK_BIGSTRING:
                return varchar + PKTempTableConfig.getBigStringLength() + ")";
            default:
                throw new UnsupportedOperationException("Unknown pkTempTable type:" + type);
        }
    }

    /**
     * A table that is already gone counts as dropped, so cleaners do not fail on it again.
     */
    public static void dropPKTable(String table, DBRoute route) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle ignored = TX.requiresNew("drop_temp_table")) {
            if (DB.exitsTable(route, table)) {
                DB.execute(route, NoShardingHint.genNoShardingSQL("DROP TABLE " + table));
            }
        }
    }

    /**
     * Inserts the keys with the database's bulk path where it is configured: SQL Server bulk copy,
     * MySQL LOAD DATA LOCAL INFILE, PostgreSQL COPY; otherwise, or when that fails, as a JDBC batch.
     */
    public static void insertPKs(DBRoute route, String table, Collection<?> pks) {
        if (pks.isEmpty()) {
            return;
        }
        DBType dbType = DB.getDBType(route);
        boolean bulk = (dbType == DBType.SQLServer && PKTempTableConfig.isSqlServerUseBulk())
                || (dbType == DBType.MySQL && PKTempTableConfig.isMySQLUseLoadInfile() && DBFeaturesUtils.supportedLoadDataInfile(route))
                || (dbType == DBType.PostgreSQL && PKTempTableConfig.isPgUseCopyIn());
        if (bulk) {
            try (DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
                if (dbType == DBType.SQLServer) {
                    new SQLServerBulkInsert(con, table, pks, route).insert();
                } else if (dbType == DBType.MySQL) {
                    loadDataInfile(con, table, pks);
                } else {
                    copyIn(con, table, pks);
                }
                return;
            } catch (Exception e) {
                log.warn("Bulk insert into {} fail, will use batch insert. msg={}", table, e.getMessage());
            }
        }
        List<Object[]> params = new ArrayList<>(pks.size());
        for (Object pk : pks) {
            params.add(new Object[]{pk});
        }
        DB.executeBatch(route, NoShardingHint.genNoShardingSQL("INSERT INTO " + table + " (FID) VALUES (?)"), params);
    }

    /**
     * One row per key; a tab, newline or backslash in a key is written as its escape.
     */
    private static byte[] rows(Collection<?> pks) {
        StringBuilder sb = new StringBuilder(pks.size() * 19);
        for (Object pk : pks) {
            sb.append(CommonPKTempTableOperator.escapeText(pk)).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void loadDataInfile(DelegateConnection con, String table, Collection<?> pks) throws SQLException {
        try (Statement stmt = con.createStatement()) {
            ByteArrayInputStream bis = new ByteArrayInputStream(rows(pks));
            if (DataSourceURLs.isUseMariaDbDriver()) {
                stmt.unwrap(MariaDbStatement.class).setLocalInfileInputStream(bis);
            } else {
                stmt.unwrap(JdbcStatement.class).setLocalInfileInputStream(bis);
            }
            stmt.execute(DIALECT + "LOAD DATA LOCAL INFILE 'ids_" + pks.size() + "' INTO TABLE " + table
                    + " CHARACTER SET utf8mb4 (FID)");
        }
    }

    private static void copyIn(DelegateConnection con, String table, Collection<?> pks) throws Exception {
        CopyManager mgr = new CopyManager(con.unwrap(BaseConnection.class));
        mgr.copyIn("COPY " + table + " (FID) FROM STDIN", new ByteArrayInputStream(rows(pks)));
    }

    public static boolean existsPK(DBRoute route, String table, Object pk) {
        return DB.query(route, "SELECT 1 FROM " + table + " WHERE FID = ?", new Object[]{pk}, ResultSet::next);
    }

    /**
     * Inside a transaction, and always on the MySQL family, the rows are deleted: TRUNCATE would
     * commit a MySQL transaction on its own, and InnoDB recreates a truncated table, which a
     * transaction that borrows it again cannot read. Elsewhere the table is truncated.
     */
    public static void truncateTable(DBRoute route, String table) {
        if (TX.inTX() || DataSourceURLs.isMySQLProtocol(DB.getDBType(route))) {
            DB.execute(route, NoShardingHint.genNoShardingSQL("DELETE FROM " + table));
        } else {
            DB.execute(route, NoShardingHint.genNoShardingSQL("TRUNCATE TABLE " + table));
        }
    }
}
