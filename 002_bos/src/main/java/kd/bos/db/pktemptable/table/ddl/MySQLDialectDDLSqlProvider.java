/*
 * Builds MySQL DDL as one CREATE TABLE string in which the keys and indexes are declared inline,
 * instead of as a list of separate statements. CreateTableOption holds the settings, either read
 * from PKTempTableConfig by the no-argument constructor or passed in explicitly.
 * getCreateTempTableSql appends the FID column by type, the optional FPKID column and primary key,
 * the optional FID index and an always-present BTREE index on FVERSION, then the optional engine
 * and charset clauses. getCreateMetaTableSql returns fixed DDL for the t_pktemp_meta table, keyed
 * by table name and indexed on creation time.
 */
package kd.bos.db.pktemptable.table.ddl;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;

/**
 * Specialized for MySQL's DDL.
 */
public class MySQLDialectDDLSqlProvider {

	/**
	 * Fields are final and read directly by the enclosing class, so each option object is fixed
	 * once built.
	 */
	public static class CreateTableOption {

		private final boolean withIndex;

		private final boolean withPK;

		private final boolean withMemoryEngine;

		private final int bigStringLength;

		private final int pkStringLength;

		private final boolean useDBCharset;

		private final String tableCharset;

		private final String tableCollate;

		/**
		 * Reads every setting from PKTempTableConfig at construction, so a later configuration
		 * change affects only options created afterwards.
		 */
		public CreateTableOption() {
			this.withIndex = PKTempTableConfig.isTempWithIndex();
			this.withPK = PKTempTableConfig.isTableCreateWithPk();
			this.withMemoryEngine = PKTempTableConfig.isMysqlUseMemoryEngine();
			this.bigStringLength = PKTempTableConfig.getBigStringLength();
			this.useDBCharset = PKTempTableConfig.isMysqlUseDbDefaultCharset();
			this.tableCharset = PKTempTableConfig.getMysqlTableCharset();
			this.tableCollate = PKTempTableConfig.getMysqlTableCollate();
			this.pkStringLength = PKTempTableConfig.getPkStringLength();
		}

		public CreateTableOption(boolean withIndex, boolean withPK, boolean withMemoryEngine,
								 int bigStringLength, boolean useDBCharset, String tableCharset,
								 String tableCollate, int pkStringLength) {
			this.withIndex = withIndex;
			this.withPK = withPK;
			this.withMemoryEngine = withMemoryEngine;
			this.bigStringLength = bigStringLength;
			this.useDBCharset = useDBCharset;
			this.tableCharset = tableCharset;
			this.tableCollate = tableCollate;
			this.pkStringLength = pkStringLength;
		}

	}

	public String getCreateTempTableSql(InnerPKTempTable table, CreateTableOption option) {
		String tableName = table.getName();
		int bigStringLength = option.bigStringLength;
		// Both the dialect and the no-sharding markers are written literally here rather than
		// through NoShardingHint.
		StringBuilder builder = new StringBuilder("/*dialect*//*NO_SHARDING*/CREATE TABLE ")
				.append(tableName)
				.append("(")
				.append("FID ");
		switch (table.getType()) {
			case STRING:
				builder.append(String.format("VARCHAR(%d) DEFAULT NULL,", option.pkStringLength));
				break;
			case LONG:
				builder.append("BIGINT DEFAULT NULL,");
				break;
			case BIG_STRING:
				// Only BIG_STRING gets this fallback: a length of 0 or less becomes 80, giving
				// "VARCHAR(80)DEFAULT NULL,"; STRING uses pkStringLength as given.
				if (option.bigStringLength <= 0) {
					bigStringLength = 80; //未配置有效长度时默认80.
				}
				builder.append("VARCHAR(").append(bigStringLength).append(")DEFAULT NULL,");
				break;
			default:
				throw new UnsupportedOperationException("Unknown temp table type.");
		}
		// The FPKID column here and the PRIMARY KEY clause below share the same withPK check, so
		// the key never names a missing column.
		if (option.withPK) {
			builder.append("FPKID BIGINT NOT NULL,");
		}

		builder.append("FVERSION INT NOT NULL,");
		if (option.withPK) {
			builder.append("PRIMARY KEY (FPKID),");
		}

		if (option.withIndex) {
			builder.append("KEY IDX_").append(tableName).append("_FID").append(" (FID),");
		}
		// Every earlier piece ends with a comma, so this FVERSION index must stay last because it
		// closes the column list; e.g. a LONG table T with no PK or FID index gives "CREATE TABLE
		// T(FID BIGINT DEFAULT NULL,FVERSION INT NOT NULL,KEY IDX_T_FVERSION (FVERSION) USING
		// BTREE)".
		builder.append("KEY IDX_").append(tableName).append("_FVERSION").append(" (FVERSION) USING BTREE)");

		// The engine clause is appended right after the closing parenthesis with no space in
		// between.
		if (option.withMemoryEngine) {
			builder.append("ENGINE=MEMORY");
		}
		// The charset and collate clause is added only for string FID types, and only when the
		// database default charset is turned off.
		if (table.getType() != PKTempTableType.LONG && !option.useDBCharset) {
			String tpl = " DEFAULT CHARSET=%s COLLATE=%s";
			builder.append(String.format(tpl, option.tableCharset, option.tableCollate));
		}

		return builder.toString();
	}

	public String getCreateMetaTableSql() {
		return "CREATE TABLE `t_pktemp_meta` ( `ftable_name` varchar(50) NOT NULL, `fcreate_time` datetime DEFAULT NULL, PRIMARY KEY (`ftable_name`),KEY `IDX_PKTEMP_META_FCREATE_TIME` (`fcreate_time`))";
	}
}
