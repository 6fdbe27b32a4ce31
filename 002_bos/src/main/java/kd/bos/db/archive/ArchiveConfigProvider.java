/*
 * Keeps two in-memory registries: archive configs keyed by logic table name, and index configs
 * keyed by the lower-cased original table, which is the name before its last '$'. Reads go
 * straight to the concurrent maps, while writes synchronize on the map they change so that bulk
 * adds, removals and clears do not interleave with each other. getIndex creates and stores a
 * default ArchiveIndexConfig on a miss, so the index getters and setters act on a stored entry
 * rather than null. getConfigs walks from any config up to its main config and then gathers the
 * main config's group.
 */
package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;

public class ArchiveConfigProvider implements IArchiveConfigProvider {

	/**
	 * Archive configs by logic table name; addConfig, addConfigs and removeConfig lower-case the
	 * key.
	 */
	private Map<String, ArchiveConfig> logicMap = new ConcurrentHashMap<>();

	/**
	 * Marks the start of an archive suffix; everything from its last occurrence on is dropped to
	 * get the original table.
	 */
	private static final String table_arch_deli = "$";

	/**
	 * 索引配置Map。key：原表名小写
	 */
	private Map<String, ArchiveIndexConfig> indexMap = new ConcurrentHashMap<>();

	/**
	 * 按照原表得到索引规则配置
	 */
	public ArchiveIndexConfig getIndex(String table) {
		// Normalizing first makes archive tables share their original's entry, e.g. 'T_A$a1' and
		// 't_a' both map to 't_a'.
		table = getOriTable(table);
		// A plain get avoids computeIfAbsent on the common hit path.
		ArchiveIndexConfig ret = indexMap.get(table);
		if (ret != null) {
			return ret;
		}
		// On a miss a default config is stored and returned; concurrent callers get the same
		// instance.
		return indexMap.computeIfAbsent(table, key -> {
			return new ArchiveIndexConfig(key);
		});
	}

	/**
	 * Strips from the last '$' and lower-cases, e.g. 'T_Bill$a2' gives 't_bill' and 'a$b$c' gives
	 * 'a$b'; a name without '$' is only lower-cased.
	 */
	private String getOriTable(String table) {
		int p = table.lastIndexOf(table_arch_deli);
		if (p != -1) {
			table = table.substring(0, p);
		}
		return table.toLowerCase();
	}

	@Override
	public ArchiveConfig getConfig(String logicTable) {
		return logicMap.get(logicTable.toLowerCase());
	}

	@Override
	public List<ArchiveConfig> getConfigs(String logicTable) {
		// Scans a set copy of the values, which also collapses one config registered under several
		// keys.
		Set<ArchiveConfig> configSet = new HashSet<>(logicMap.values());
		ArchiveConfig ac = null;
		logicTable = logicTable.toLowerCase(Locale.ENGLISH);
		for (ArchiveConfig config : configSet) {
			// Compared against the lower-cased argument; the first match found is taken.
			if (config.getLogicTable().equals(logicTable)) {
				ac = config;
				break;
			}
		}
		List<ArchiveConfig> ret = new ArrayList<>(1);
		if (ac != null) {
			// Follows parent links up to the main config; a chain that ends in a null parent
			// throws.
			while (ac instanceof ChildrenArchiveConfig) {
				ac = ((ChildrenArchiveConfig) ac).getParent();
			}
			if (ac == null) {
				throw new IllegalArgumentException(logicTable + " do not found the main table archive config.");
			}
			// The main config comes first, then the other members of its group, skipping the main
			// config if it is listed among the group tables.
			ret.add(ac);
			for (String table : ((MainArchiveConfig) ac).getGroupTables()) {
				// Group tables are looked up as given, so a group table with no registered config
				// adds null to the list.
				ArchiveConfig groupConfig = logicMap.get(table);
				if (ac == groupConfig) {
					continue;
				}
				ret.add(groupConfig);
			}
		}
		// Empty when no config matches the logic table.
		return ret;
	}

	@Override
	public void addConfig(ArchiveConfig ac) {
		// Writers lock the map itself so multi-step writes such as removeConfigs are atomic with
		// respect to one another; readers take no lock.
		synchronized (logicMap) {
			logicMap.put(ac.getLogicTable().toLowerCase(), ac);
		}
	}

	@Override
	public void addConfigs(ArchiveConfig... acs) {
		synchronized (logicMap) {
			for (ArchiveConfig ac : acs) {
				logicMap.put(ac.getLogicTable().toLowerCase(), ac);
			}
		}
	}

	@Override
	public ArchiveConfig removeConfig(String logicTable) {
		synchronized (logicMap) {
			return logicMap.remove(logicTable.toLowerCase());
		}
	}

	@Override
	public List<ArchiveConfig> removeConfigs(String logicTable) {
		synchronized (logicMap) {
			// getConfigs runs under the lock, so the group found is removed as one step against
			// other writers.
			List<ArchiveConfig> removed = getConfigs(logicTable);
			if (!removed.isEmpty()) {				
				for (ArchiveConfig config : removed) {
					logicMap.remove(config.getLogicTable());				
				}
			}
			return removed;
		}
	}

	@Override
	public void replaceConfigs(ArchiveConfig... acs) {
		synchronized (logicMap) {
			for (ArchiveConfig ac : acs) {
				// Entries with the same key are overwritten; all other entries are kept.
				logicMap.put(ac.getLogicTable(), ac);
			}
		}
	}

	@Override
	public void clearConfig() {
		synchronized (logicMap) {
			if (!logicMap.isEmpty()) {
				logicMap.clear();
			}
		}
	}

	@Override
	public ArchiveIndexConfig getIndexConfig(String table) {
		return getIndex(table);
	}

	@Override
	public void addIndexConfig(ArchiveIndexConfig aic) {
		synchronized (indexMap) {
			// Keyed by the config's own table after normalizing, so an index config for 't$a1' is
			// stored under 't'.
			indexMap.put(getOriTable(aic.getTable()), aic);
		}
	}

	@Override
	public void addIndexConfigs(ArchiveIndexConfig... aics) {
		synchronized (indexMap) {
			for (ArchiveIndexConfig aic : aics) {
				indexMap.put(getOriTable(aic.getTable()), aic);
			}
		}
	}

	@Override
	public ArchiveIndexConfig removeIndexConfig(String table) {
		synchronized (indexMap) {
			return indexMap.remove(getOriTable(table));
		}
	}

	@Override
	public void clearIndexConfig() {
		synchronized (indexMap) {
			if (!indexMap.isEmpty()) {
				indexMap.clear();
			}
		}
	}

	@Override
	public boolean isIndexTbExists(String table) {
		// Asking about an unknown table creates a default entry for it through getIndex.
		return getIndex(table).isIndexTbExists();
	}

	@Override
	public void setIndexTbExists(String table, boolean indexTbExists) {
		// Setting on an unknown table first creates its entry, then updates that entry in place.
		getIndex(table).setIndexTbExists(indexTbExists);
	}

	@Override
	public String[] getIndexFields(String table) {
		return getIndex(table).getIndexFields();
	}

	@Override
	public void setIndexFields(String table, String[] indexFields) {
		getIndex(table).setIndexFields(indexFields);
	}

}
