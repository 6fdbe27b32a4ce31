/*
 * Builds the list of DDL statements that create a primary-key temp table through KSQL, with every
 * statement wrapped in the no-sharding hint. getCreateTempTableSql formats fixed templates with
 * the table name and a FID column type from getFidTypeString, a protected hook that the dialect
 * subclasses override. The returned statements are ordered so the table exists before its primary
 * key and indexes are added. Index creation checks KSQL_INDEXES first, so an index that already
 * exists is skipped.
 */
package kd.bos.db.pktemptable.table.ddl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * Ksql TempTable DDL Provider.
 */
public class KsqlDDLSqlProvider {

    /**
     * FVERSION is NOT NULL in both table variants, while FID gets no constraint.
     */
    private static final String CREATE_TABLE_SQL =
            NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FVERSION INT NOT NULL)");

    private static final String CREATE_TABLE_WITH_PK_SQL =
            NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FPKID BIGINT NOT NULL, FVERSION INT NOT NULL)");

    /**
     * P_ALTERPK receives the key name PK_<table>, the table name and the column FPKID.
     */
    private static final String CREATE_TABLE_PK_INDEX_SQL =
            NoShardingHint.genNoShardingSQL("EXEC P_ALTERPK 'PK_%s', '%s', 'FPKID', '1'");

    /**
     * Index names follow IDX_<table>_<field>, and the same name is used both for the existence
     * check and for creation.
     */
    private static final String CREATE_IDX_SQL =
            NoShardingHint.genNoShardingSQL("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_%s') CREATE INDEX IDX_%s ON %s(%s)");

    /**
     * 获取创建临时表SQL.
     *
     * @param table        创建的表.
     * @param withIndex    是否创建索引.
     * @param withPk       是否包含主键.
     * @param bigStringLen 如果是Big类型的字符串长度.
     * @param pkStringLen  如果不是Big的字符串的长度.
     * @return 创建SQL.
     */
    public List<String> getCreateTempTableSql(InnerPKTempTable table, boolean withIndex,
                                              boolean withPk, int bigStringLen, int pkStringLen) {
        // For table T with withPk true and withIndex true the list is: CREATE TABLE, EXEC
        // P_ALTERPK, index on FID, index on FVERSION; with both false it holds only CREATE TABLE
        // and the FVERSION index.
        List<String> sqlList = new ArrayList<>(4);

        String tableName = table.getName();
        if (withPk) {
            sqlList.add(String.format(CREATE_TABLE_WITH_PK_SQL, tableName, getFidTypeString(table.getType(), bigStringLen, pkStringLen)));
            sqlList.add(String.format(CREATE_TABLE_PK_INDEX_SQL, tableName, tableName));
        } else {
            sqlList.add(String.format(CREATE_TABLE_SQL, tableName, getFidTypeString(table.getType(), bigStringLen, pkStringLen)));
        }

        if (withIndex) {
            sqlList.add(getCreateIndexSql(tableName, "FID"));
        }

        sqlList.add(getCreateIndexSql(tableName, "FVERSION"));
        return sqlList;
    }

    /**
     * Subclasses override this to change the string column type; any type not in the switch throws
     * UnsupportedOperationException, which stops the whole create call.
     */
    protected String getFidTypeString(PKTempTableType type, int bigStringLen, int pkStringLen) {
        switch (type) {
            case BIG_STRING:
                return "VARCHAR(" + bigStringLen + ")";
            case LONG:
                return "BIGINT";
            case STRING:
                return "VARCHAR(" + pkStringLen + ")";
            default:
                throw new UnsupportedOperationException("Unknown tempTable type:" + type);
        }
    }

    /**
     * Private, so subclasses that need index statements declare their own copy of this helper.
     */
    private String getCreateIndexSql(String tableName, String fieldName) {
        return String.format(CREATE_IDX_SQL, tableName + '_' + fieldName, tableName + '_' + fieldName, tableName, fieldName);
    }
}
