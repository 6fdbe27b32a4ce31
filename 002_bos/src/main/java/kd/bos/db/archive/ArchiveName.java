/*
 * Derives the names of archive-related tables and indexes from a table name. The original name is
 * everything before the last '$' of the unwrapped name, and each derived name is that original
 * plus a fixed suffix, optionally followed by a sequence number. Numbered variants treat 0 as no
 * number, and the index suffix helper also treats -1 as no suffix at all.
 */
package kd.bos.db.archive;

import kd.bos.util.StringUtils;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;

public class ArchiveName {

	public static final int index_length = 30;
	/** 无序号 */
	public static final int zero_suffix = 0;
	/**
	 * Passed to getArchiveIndexSuffix to request an empty suffix.
	 */
	public static final int blank_suffix = -1;
	public static final String table_archi_tran_suffix = "$a";

	public static final String table_archi_mv_suffix = "$am";

	public static final String table_archi_index_suffix = "$ai";

	public static final String table_archi_map = "$amap";

	public static final String table_archi_pk = "$apk";

	public static final String table_archi_prefix = "archi_";

	public static final String table_archi_delim = "$";

	private String originalName;

	private final String name;

	public static ArchiveName of(String name) {
		name = SQLUtil.unWrapSQLTableName(name);
		return new ArchiveName(name);
	}

	private ArchiveName(String name) {
		this.name = name;
		// e.g. 't_bill$a3' gives original 't_bill', while 't_bill' stays as is.
		int p = name.lastIndexOf(table_archi_delim);
		if (p != -1) {
			originalName = name.substring(0, p);
		} else {
			originalName = name;
		}
	}

	public String getOriginalName() {
		return originalName;
	}

	public String getName() {
		return name;
	}

	private String getArchiveTranTable() {
		return this.originalName + table_archi_tran_suffix;
	}

	/**
	 * 归档逻辑表主键映射表名
	 */
	public String getArchiveMapTable() {
		return this.originalName + table_archi_map;
	}

	public String getArchivePkTable() {
		return this.originalName + table_archi_pk;
	}

	/**
	 * 序号为0时返回无序号的表名
	 */
	public String getArchiveTranTable(long suffix) {
		if (suffix == zero_suffix) {
			return getArchiveTranTable();
		}
		// e.g. original 't_bill' with 3 gives 't_bill$a3' and with 0 gives 't_bill$a'; negative
		// numbers are appended as written, so -2 gives 't_bill$a-2'.
		return getArchiveTranTable(table_archi_tran_suffix + String.valueOf(suffix));
	}

	/**
	 * Appends the suffix exactly as given, with no '$' added.
	 */
	public String getArchiveTranTable(String suffix) {
		return this.originalName + suffix;
	}

	private String getArchivePkmTable() {
		return this.originalName + table_archi_mv_suffix;
	}

	/**
	 * 序号为0时返回无序号的表名
	 */
	public String getArchivePkmTable(long suffix) {
		if (suffix == zero_suffix) {
			return getArchivePkmTable();
		}
		// e.g. original 't_bill' with 5 gives 't_bill$am5'.
		return getArchivePkmTable(table_archi_mv_suffix + String.valueOf(suffix));
	}

	public String getArchivePkmTable(String suffix) {
		return this.originalName + suffix;
	}

	/**
	 * 获取索引后缀：-1 为空，0 为无序号后缀，其余追加序号
	 */
	public static String getArchiveIndexSuffix(long archiveTableSn) {
		// e.g. -1 gives '', 0 gives '$ai' and 7 gives '$ai7'.
		return archiveTableSn == blank_suffix ? ""
				: (archiveTableSn == zero_suffix ? table_archi_index_suffix : table_archi_index_suffix + archiveTableSn);
	}

	/**
	 * 索引名：原表名 + logicSuffix + suffix；两者均为空时返回原表名
	 */
	public String getArchiveIndex(String suffix, String logicSuffix) {
		if (StringUtils.isEmpty(suffix) && StringUtils.isEmpty(logicSuffix)) {
			return originalName;
		}
		// e.g. original 't_bill' with logicSuffix '$a2' and suffix '$ai' gives 't_bill$a2$ai'.
		return originalName + logicSuffix + suffix;
	}
}
