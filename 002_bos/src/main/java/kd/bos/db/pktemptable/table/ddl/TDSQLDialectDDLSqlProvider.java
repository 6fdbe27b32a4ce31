/*
 * Builds the MySQL-style CREATE TABLE text that TDSQL runs for a temporary key table, plus fixed
 * DDL for the t_pktemp_meta table. getCreateTempTableSql takes the table name and FID type from an
 * InnerPKTempTable and every other choice from a CreateTableOption, which is either filled from
 * PKTempTableConfig or passed in. It returns a single statement string.
 */
package kd.bos.db.pktemptable.table.ddl;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;

/**
 * 获取 TDSQL 数据库的临时表 DDL 语句，会根据 FID 类型区别对待.
 */
public class TDSQLDialectDDLSqlProvider {
    /**
     * Immutable DDL choices read only by getCreateTempTableSql; charset and collate are used only
     * for non-LONG tables, and only when useDBCharset is false.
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
         * All values are read from PKTempTableConfig once, here, so a later config change needs a
         * new instance to take effect.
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
         * Argument order differs from field order: pkStringLength comes last, after the charset
         * pair.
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
        // Local copy, so the 80 fallback leaves the option untouched; a bigStringLength of 0 gives
        // VARCHAR(80), and 200 gives VARCHAR(200).
        int bigStringLength = option.bigStringLength;
        StringBuilder builder = new StringBuilder("/*dialect*//*NO_SHARDING*/");
        builder.append("CREATE TABLE ").append(tableName).append("(");
        builder.append("FID").append(" ");
        switch (innerPKTempTable.getType()) {
            case LONG:
                builder.append("BIGINT DEFAULT NULL,");
                break;
            case STRING:
                // pkStringLength is used as given, with no fallback for zero or negative values.
                builder.append(String.format("VARCHAR(%d) DEFAULT NULL,", option.pkStringLength));
                break;
            case BIG_STRING:
                if (option.bigStringLength <= 0) {
                    bigStringLength = 80;
                }
                builder.append("VARCHAR(").append(bigStringLength).append(")").append("DEFAULT NULL,");
                break;
            default:
                throw new UnsupportedOperationException("Unknown temp table type.");
        }
        // 建表的时候带上主键
        if (option.withPK) {
            builder.append("FPKID").append(" BIGINT NOT NULL,");
        }
        // Each clause ends in a comma because the FVERSION key, which is always appended last,
        // closes the column list.
        builder.append("FVERSION").append(" INT NOT NULL,");
        if (option.withPK) {
            builder.append("PRIMARY KEY (").append("FPKID").append("),");
        }
        if (option.withIndex) {
            builder.append("KEY IDX_").append(tableName).append("_FID").append(" (").append("FID").append("),");
        }
        builder.append("KEY IDX_").append(tableName).append("_FVERSION").append(" (").append("FVERSION").append(") ").append("USING BTREE)");
        // FID is the only text column, so the charset suffix is added only for STRING and
        // BIG_STRING tables.
        if(innerPKTempTable.getType() != PKTempTableType.LONG && !option.useDBCharset) {
            String tpl = " DEFAULT CHARSET=%s COLLATE=%s";
            builder.append(String.format(tpl, option.tableCharset, option.tableCollate));
        }
        return builder.toString();
    }

    /**
     * Fixed DDL with no dialect or sharding prefix: ftable_name is the primary key and
     * fcreate_time has its own index.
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
