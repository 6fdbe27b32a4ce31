package kd.bos.db.pktemptable.table.ddl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.xdb.hint.NoShardingHint;

public class DMDDLSqlProvider extends KsqlDDLSqlProvider {

    private static final String CREATE_TABLE_SQL =
            "/*dialect*/" + NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FVERSION INT NOT NULL)");

    private static final String CREATE_TABLE_WITH_PK_SQL =
            "/*dialect*/" + NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FPKID BIGINT NOT NULL, FVERSION INT NOT NULL)");

    /**
     * Both %s receive the table name, so a table T1 yields a key named PK_T1 on column FPKID.
     */
    private static final String CREATE_TABLE_PK_INDEX_SQL =
            NoShardingHint.genNoShardingSQL("EXEC P_ALTERPK 'PK_%s', '%s', 'FPKID', '1'");

    /**
     * The IF NOT EXISTS check on KSQL_INDEXES makes a repeated run skip an index that already
     * exists; the first two %s get the same table_field suffix.
     */
    private static final String CREATE_IDX_SQL =
            NoShardingHint.genNoShardingSQL("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_%s') CREATE INDEX IDX_%s ON %s(%s)");

    @Override
    public List<String> getCreateTempTableSql(InnerPKTempTable table, boolean withIndex,
                                              boolean withPk, int bigStringLength, int pkStringLength) {
        // Capacity 4 is the most statements one call can add: create, primary key, FID index and
        // FVERSION index.
        List<String> sqlList = new ArrayList<>(4);

        String tableName = table.getName();
        if (withPk) {
            sqlList.add(String.format(CREATE_TABLE_WITH_PK_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
            sqlList.add(String.format(CREATE_TABLE_PK_INDEX_SQL, tableName, tableName));
        } else {
            sqlList.add(String.format(CREATE_TABLE_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
        }

        if (withIndex) {
            sqlList.add(getCreateIndexSql(tableName, "FID"));
        }

        sqlList.add(getCreateIndexSql(tableName, "FVERSION"));
        return sqlList;
    }

    /**
     * BIG_STRING and STRING differ only in which length argument sets the VARCHAR size; LONG
     * ignores both lengths.
     */
    @Override
    protected String getFidTypeString(PKTempTableType type, int bigStringLength, int pkStringLength) {
        switch (type) {
            case BIG_STRING:
                return "VARCHAR(" + bigStringLength + ")";
            case LONG:
                return "BIGINT";
            case STRING:
                return "VARCHAR(" + pkStringLength + ")";
            default:
                throw new UnsupportedOperationException("Unknown tempTable type:" + type);
        }
    }

    /**
     * For table T1 and field FID this fills the template as IDX_T1_FID and creates it on T1(FID).
     */
    private String getCreateIndexSql(String tableName, String fieldName) {
        return String.format(CREATE_IDX_SQL, tableName + '_' + fieldName, tableName + '_' + fieldName, tableName, fieldName);
    }
}
