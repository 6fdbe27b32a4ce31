/*
 * Produces the CREATE TABLE statement that TiDB runs for one temporary key table, and a fixed
 * statement for the t_pktemp_meta table. getCreateTempTableSql reads the table name and FID type
 * from the InnerPKTempTable. It reads the key, index, length and charset choices from a
 * CreateTableOption, appends the clauses to one StringBuilder and returns them as a single string.
 */
package kd.bos.db.pktemptable.table.ddl;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;

public class TiDBDialectDDLSqlProvider {
    /**
     * Final fields fix the options for the life of the object; only getCreateTempTableSql reads
     * them.
     */
    public static class CreateTableOption {
        // 是否创建 Index
        private final boolean withIndex;
        // 是否带主键
        private final boolean withPK;
        // BigString 长度，不大于 0 时使用 80
        private final int bigStringLength;
        // String 长度
        private final int pkStringLength;
        // 是否采用数据库默认字符集
        private final boolean useDBCharset;
        // 表字符集
        private final String tableCharset;
        // 表排序规则
        private final String tableCollate;

        /**
         * Snapshots the current PKTempTableConfig values; the Mysql-named charset and collate
         * settings are the ones applied to these tables.
         */
        public CreateTableOption() {
            this.withIndex = PKTempTableConfig.isTempWithIndex();
            this.withPK = PKTempTableConfig.isTableCreateWithPk();
            this.bigStringLength = PKTempTableConfig.getBigStringLength();
            this.useDBCharset = PKTempTableConfig.isMysqlUseDbDefaultCharset();
            this.tableCharset = PKTempTableConfig.getMysqlTableCharset();
            this.tableCollate = PKTempTableConfig.getMysqlTableCollate();
            this.pkStringLength = PKTempTableConfig.getPkStringLength();
        }

        /**
         * pkStringLength is the last argument, although it is declared fourth among the fields.
         */
        public CreateTableOption(boolean withIndex, boolean withPK, int bigStringLength, boolean useDBCharset, String tableCharset, String tableCollate, int pkStringLength) {
            this.withIndex = withIndex;
            this.withPK = withPK;
            this.bigStringLength = bigStringLength;
            this.useDBCharset = useDBCharset;
            this.tableCharset = tableCharset;
            this.tableCollate = tableCollate;
            this.pkStringLength = pkStringLength;
        }
    }

    public String getCreateTempTableSql(InnerPKTempTable innerPKTempTable, CreateTableOption option) {
        String tableName = innerPKTempTable.getName();
        int bigStringLength = option.bigStringLength;
        StringBuilder builder = new StringBuilder("/*dialect*//*NO_SHARDING*/");
        builder.append("CREATE TABLE ").append(tableName).append("(");
        builder.append("FID").append(" ");
        switch (innerPKTempTable.getType()) {
            case LONG:
                builder.append("BIGINT DEFAULT NULL,");
                break;
            case STRING:
                builder.append(String.format("VARCHAR(%d) DEFAULT NULL,", option.pkStringLength));
                break;
            case BIG_STRING:
                // Zero or negative lengths fall back to 80 in the local copy only; for example, -1
                // becomes VARCHAR(80).
                if (option.bigStringLength <= 0) {
                    bigStringLength = 80;
                }
                builder.append("VARCHAR(").append(bigStringLength).append(")").append("DEFAULT NULL,");
                break;
            default:
                // Reached for any type value other than LONG, STRING or BIG_STRING, so no
                // statement is returned for it.
                throw new UnsupportedOperationException("Unknown temp table type.");
        }
        // 建表的时候带上主键
        if (option.withPK) {
            builder.append("FPKID").append(" BIGINT NOT NULL,");
        }
        builder.append("FVERSION").append(" INT NOT NULL,");
        // FPKID, added above only under the same flag, becomes the primary key; without withPK the
        // table has no primary key.
        if (option.withPK) {
            builder.append("PRIMARY KEY (").append("FPKID").append("),");
        }
        if (option.withIndex) {
            builder.append("KEY IDX_").append(tableName).append("_FID").append(" (").append("FID").append("),");
        }
        // Example for table T2 with withIndex true: the list ends with KEY IDX_T2_FID (FID),KEY
        // IDX_T2_FVERSION (FVERSION) USING BTREE).
        builder.append("KEY IDX_").append(tableName).append("_FVERSION").append(" (").append("FVERSION").append(") ").append("USING BTREE)");
        // A LONG FID holds no text, so charset and collate are appended only for string types, and
        // only when useDBCharset is false.
        if(innerPKTempTable.getType() != PKTempTableType.LONG && !option.useDBCharset) {
            String tpl = " DEFAULT CHARSET=%s COLLATE=%s";
            builder.append(String.format(tpl, option.tableCharset, option.tableCollate));
        }
        return builder.toString();
    }

    /**
     * Plain CREATE TABLE, without the dialect and no-sharding markers used for the temp tables.
     */
    public String getCreateMetaTableSql() {
        return "CREATE TABLE `t_pktemp_meta` ("
                + " `ftable_name` varchar(50) NOT NULL,"
                + " `fcreate_time` datetime DEFAULT NULL,"
                + " PRIMARY KEY (`ftable_name`),"
                + "KEY `IDX_PKTEMP_META_FCREATE_TIME` (`fcreate_time`)"
                + ")";
    }
}
