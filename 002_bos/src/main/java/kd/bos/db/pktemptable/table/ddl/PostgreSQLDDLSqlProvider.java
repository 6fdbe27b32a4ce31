package kd.bos.db.pktemptable.table.ddl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.xdb.hint.NoShardingHint;

public class PostgreSQLDDLSqlProvider extends KsqlDDLSqlProvider {

    /**
     * UNLOGGED is PostgreSQL syntax, which is why these templates are marked as dialect SQL.
     */
    private static final String CREATE_UNLOGGED_TABLE_SQL =
            "/*dialect*/" +
                    NoShardingHint.genNoShardingSQL("CREATE UNLOGGED TABLE %s(FID %s, FVERSION INT NOT NULL)");

    private static final String CREATE_UNLOGGED_TABLE_WITH_PK_SQL =
            "/*dialect*/" +
                    NoShardingHint.genNoShardingSQL("CREATE UNLOGGED TABLE %s(FID %s, FPKID BIGINT NOT NULL, FVERSION INT NOT NULL)");

    private static final String CREATE_TABLE_SQL =
            NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FVERSION INT NOT NULL)");

    private static final String CREATE_TABLE_WITH_PK_SQL =
            NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FPKID BIGINT NOT NULL, FVERSION INT NOT NULL)");

    private static final String CREATE_TABLE_PK_INDEX_SQL =
            NoShardingHint.genNoShardingSQL("EXEC P_ALTERPK 'PK_%s', '%s', 'FPKID', '1'");

    private static final String CREATE_IDX_SQL =
            NoShardingHint.genNoShardingSQL("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_%s') CREATE INDEX IDX_%s ON %s(%s)");

    @Override
    public List<String> getCreateTempTableSql(InnerPKTempTable table, boolean withIndex,
                                              boolean withPk, int bigStringLength, int pkStringLength) {
        List<String> sqlList = new ArrayList<>(4);

        String tableName = table.getName();

        // The flag only switches which CREATE TABLE template is used; the primary-key and index
        // statements are the same in both branches.
        if (PKTempTableConfig.isPgUseUnloggedTable()) {
            // 临时UNLOGGED Table.
            if (withPk) {
                sqlList.add(String.format(CREATE_UNLOGGED_TABLE_WITH_PK_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
                // The primary-key step follows the create in the list, so it runs only after the
                // table exists.
                sqlList.add(String.format(CREATE_TABLE_PK_INDEX_SQL, tableName, tableName));
            } else {
                sqlList.add(String.format(CREATE_UNLOGGED_TABLE_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
            }
        } else {
            if (withPk) {
                sqlList.add(String.format(CREATE_TABLE_WITH_PK_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
                sqlList.add(String.format(CREATE_TABLE_PK_INDEX_SQL, tableName, tableName));
            } else {
                sqlList.add(String.format(CREATE_TABLE_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
            }
        }

        if (withIndex) {
            sqlList.add(getCreateIndexSql(tableName, "FID"));
        }

        // The FVERSION index is added whatever the flags are, so every list has at least two
        // statements.
        sqlList.add(getCreateIndexSql(tableName, "FVERSION"));

        return sqlList;
    }

    /**
     * The base class helper is private, so this copy produces the same IDX_<table>_<field>
     * statement.
     */
    private String getCreateIndexSql(String tableName, String fieldName) {
        return String.format(CREATE_IDX_SQL, tableName + '_' + fieldName, tableName + '_' + fieldName, tableName, fieldName);
    }
}
