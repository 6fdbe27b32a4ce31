/*
 * Produces the ordered list of DDL statements that build a Vastbase temporary key table,
 * overriding the KsqlDDLSqlProvider version. The flags pick one of four CREATE TABLE templates:
 * unlogged or not per PKTempTableConfig.isPgUseUnloggedTable, and with or without an FPKID column.
 * The inherited getFidTypeString fills in the FID column type. Primary key and index statements
 * follow the table statement, so the list must run in order.
 */
package kd.bos.db.pktemptable.table.ddl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.xdb.hint.NoShardingHint;

public class VastbaseDDLSqlProvider extends KsqlDDLSqlProvider {
    // unlogged 表
    private static final String CREATE_UNLOGGED_TABLE_SQL = "/*dialect*/" +
            NoShardingHint.genNoShardingSQL("CREATE UNLOGGED TABLE %s(FID %s, FVERSION INT NOT NULL)");
    private static final String CREATE_UNLOGGED_TABLE_WITH_PK_SQL = "/*dialect*/" +
            NoShardingHint.genNoShardingSQL("CREATE UNLOGGED TABLE %s(FID %s, FPKID BIGINT NOT NULL, FVERSION INT NOT NULL)");
    private static final String CREATE_TABLE_SQL =
            NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FVERSION INT NOT NULL)");
    private static final String CREATE_TABLE_WITH_PK_SQL =
            NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FPKID BIGINT NOT NULL, FVERSION INT NOT NULL)");
    /**
     * Calls P_ALTERPK with the constraint name PK_<table>, the table name and the FPKID column,
     * which is why it is queued after the table statement.
     */
    private static final String CREATE_TABLE_PK_INDEX_SQL =
            NoShardingHint.genNoShardingSQL("EXEC P_ALTERPK 'PK_%s', '%s', 'FPKID', '1'");
    /**
     * The KSQL_INDEXES lookup skips creation when an index named IDX_<table>_<field> is already
     * listed there.
     */
    private static final String CREATE_IDX_SQL =
            NoShardingHint.genNoShardingSQL("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_%s') CREATE INDEX IDX_%s ON %s(%s)");

    @Override
    public List<String> getCreateTempTableSql(InnerPKTempTable innerPKTempTable, boolean withIndex, boolean withPk, int bigStringLength, int pkStringLength) {
        // Capacity 4 matches the longest case: table, primary key, FID index and FVERSION index.
        List<String> sqlList = new ArrayList<>(4);
        String tableName = innerPKTempTable.getName();
        if (PKTempTableConfig.isPgUseUnloggedTable()) {
            if (withPk) {
                sqlList.add(String.format(CREATE_UNLOGGED_TABLE_WITH_PK_SQL, tableName, getFidTypeString(innerPKTempTable.getType(), bigStringLength, pkStringLength)));
                sqlList.add(String.format(CREATE_TABLE_PK_INDEX_SQL, tableName, tableName));
            } else {
                sqlList.add(String.format(CREATE_UNLOGGED_TABLE_SQL, tableName, getFidTypeString(innerPKTempTable.getType(), bigStringLength, pkStringLength)));
            }

        } else {
            if (withPk) {
                sqlList.add(String.format(CREATE_TABLE_WITH_PK_SQL, tableName, getFidTypeString(innerPKTempTable.getType(), bigStringLength, pkStringLength)));
                sqlList.add(String.format(CREATE_TABLE_PK_INDEX_SQL, tableName, tableName));
            } else {
                sqlList.add(String.format(CREATE_TABLE_SQL, tableName, getFidTypeString(innerPKTempTable.getType(), bigStringLength, pkStringLength)));
            }
        }
        if (withIndex) {
            sqlList.add(getCreateIndexSql(tableName, "FID"));
        }
        // The FVERSION index is added whatever the flags are.
        sqlList.add(getCreateIndexSql(tableName, "FVERSION"));
        return sqlList;
    }

    private String getCreateIndexSql(String tableName, String fieldName) {
        // Example: table T1 and field FID give IF NOT EXISTS (... 'IDX_T1_FID') CREATE INDEX
        // IDX_T1_FID ON T1(FID), wrapped by the no-sharding hint.
        return String.format(CREATE_IDX_SQL, tableName + '_' + fieldName, tableName + '_' + fieldName, tableName, fieldName);
    }
}
