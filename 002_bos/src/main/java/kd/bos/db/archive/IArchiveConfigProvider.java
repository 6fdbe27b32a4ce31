/*
 * Declares a store of archive settings: archive configurations looked up, added, removed, replaced
 * and cleared by logic table name, plus per-table index configurations with an index-table
 * existence flag and index field names.
 */
package kd.bos.db.archive;

import java.util.List;

import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;

public interface IArchiveConfigProvider {

	ArchiveConfig getConfig(String logicTable);

	List<ArchiveConfig> getConfigs(String logicTable);

	void addConfig(ArchiveConfig ac);

	void addConfigs(ArchiveConfig... acs);

	ArchiveConfig removeConfig(String logicTable);

	List<ArchiveConfig> removeConfigs(String logicTable);

	void replaceConfigs(ArchiveConfig... acs);

	void clearConfig();

	ArchiveIndexConfig getIndexConfig(String table);

	void addIndexConfig(ArchiveIndexConfig aic);

	void addIndexConfigs(ArchiveIndexConfig... aics);

	ArchiveIndexConfig removeIndexConfig(String table);

	void clearIndexConfig();

	/**
	 * The existence flag and the index field array are kept per table name, next to that table's
	 * index configuration.
	 */
	boolean isIndexTbExists(String table);

	void setIndexTbExists(String table, boolean indexTbExists);

	String[] getIndexFields(String table);

	void setIndexFields(String table, String[] indexFields);
}
