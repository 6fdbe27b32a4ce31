/*
 * Resolves JDBC data-source Properties for an account id and a route key from the text of the
 * datasource.config system property. Text that parses as a JSON list is split into one config per
 * route and account pair, merged with the root "*#*" entry by DataSourceConfigFactory, and stored
 * in resultCache under accountId#routeKey. Any other text is loaded as key=value lines into a
 * single default set. getProperty tries an exact match walking up parent routes, then a cached
 * fallback or the account-wide entry, then the account-independent entry, then the default, and
 * caches each non-exact answer in fallbackCache. resultCache is filled only during construction;
 * after that only fallbackCache grows.
 */
package kd.bos.db.datasource;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.OperationContextCreator;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

class DataSourcePropertyManager {

	/**
	 * 数据源的属性是否是按照dbrouteKey + accountid配置的
	 */
	private final boolean configWithDBRouteKey;
	/**
	 * 缓存
	 */
	private final Map<String, Properties> resultCache = new ConcurrentHashMap<>();
	/**
	 * 非精确匹配结果的缓存，与配置分开，逐级查找父节点时不会取到
	 */
	private final Map<String, Properties> fallbackCache = new ConcurrentHashMap<>();

	/**
	 * 默认数据源
	 */
	private final Properties default4Property = new Properties();

	/**
	 * Pool kind used for the data sources: taken from the root entry in JSON mode, from
	 * datasource.type in KV mode, and hikari for blank text.
	 */
	private DataSourceType dataSourceType;

	DataSourcePropertyManager() {
		// A missing system property gives null text, which the other constructor treats like blank
		// text.
		this(System.getProperty("datasource.config"));
	}

	DataSourcePropertyManager(String text) {
		// Blank or absent config means hikari, no per-route lookup, and an empty default set
		// returned by getProperty.
		if (text == null || "".equals(text.trim())) {
			dataSourceType = DataSourceType.hikari;
			configWithDBRouteKey = false;
			return;
		}
		// The parser returns null when the text cannot be read as a JSON list, and that selects
		// the KV path.
		List<DataSourceProperty> config = new DataSourcePropertyParser(text).parser();
		if (config == null) {
			configWithDBRouteKey = false;
			initWithKVProperty(text);
		} else {
			configWithDBRouteKey = true;
			initWithJsonProperty(config);
		}
	}

	private void initWithKVProperty(String text) {
		try {
			default4Property.load(new StringReader(text));
			// The type defaults to hikari when the key is absent, and DataSourceType.from maps
			// unknown names to hikari as well.
			dataSourceType = DataSourceType.from(default4Property.getProperty("datasource.type", DataSourceType.hikari.name()));
			if (dataSourceType == DataSourceType.hikari) {
				// A hikari type entry is dropped from the properties, while dbcp or druid stay in
				// them as datasource.type.
				default4Property.remove("datasource.type");
			}
		} catch (IOException e) {
			OperationContextCreator.getOrCreateForBos();
			throw new KDException(BosErrorCode.dataSource, "Load data source kv config fail,msg:" + e.getMessage(), e);
		}
	}

	private void initWithJsonProperty(List<DataSourceProperty> propertyConfig) {
		Map<String, DataSourceConfig> dsConfig = DataSourceConfigFactory.create(propertyConfig);
		// default4Property is filled from the root entry, so a JSON config without "*#*" is
		// refused here.
		if (dsConfig.get(DataSourceConfig.ROOT_ID) == null) {
			throw new KDException(BosErrorCode.dataSource, "DataSource use json config but not root config.");
		}
		for (DataSourceConfig dsc : dsConfig.values()) {
			// The cache key puts the account first, the reverse of DataSourceConfig.getId, and
			// matches the keys that getProperty builds.
			String key = dsc.getAccountId() + '#' + dsc.getRouteKey();
			Properties prop = new Properties();
			dsc.getProp().forEach((k, v) -> {
				// Same rule as the KV path: a hikari type is left out and any other type is kept.
				if ("datasource.type".equals(k) && v.equals(DataSourceType.hikari.name())) {
					return;
				}
				prop.setProperty(k, v);
			});
			if (DataSourceConfig.ROOT_ID.equals(dsc.getId())) {
				// inherit always gives the root a type, defaulting to hikari, so from never
				// receives null here.
				dataSourceType = DataSourceType.from(dsc.prop.get("datasource.type"));
				dsc.getProp().forEach((k, v) -> {
					if ("datasource.type".equals(k) && v.equals(DataSourceType.hikari.name())) {
						return;
					}
					default4Property.setProperty(k, v);
				});
			}
			resultCache.put(key, prop);
		}
	}

	/**
	 * 得到数据源属性，按 accountid + dbroutekey 检索，检索顺序为:<br/>
	 * 1.精确匹配，找不到时逐级查找父节点<br/>
	 * 2.accountid#*（结果存入缓存供后续共享使用）<br/>
	 * 3.账套无关的 *#dbroutekey，同样逐级查找父节点<br/>
	 * 4.默认数据源<br/>
	 *
	 * @param accountId
	 * @param routeKey
	 * @return
	 */
	Properties getProperty(String accountId, String routeKey) {
		// In KV or blank mode the one shared default object answers every account and route.
		if (!configWithDBRouteKey) {
			return default4Property;
		}
		//第一次尝试看有没有当前的账套配置
		boolean needCache = false;
		// Tries the exact pair first, then each parent route of the same account.
		Properties prop = getPropertyImmediate(accountId, routeKey);
		// Next tries the cached fallback of this pair, then key accountId#*, which holds the
		// *#accountId entry covering every route of this account.
		if (prop == null) {
			// Example: account "100" with route "dt" and no entry for it or its parents; if
			// "100#*" exists it is returned and stored under "100#dt" in fallbackCache, which
			// later calls read first.
			needCache = true;
			//缓存查询
			prop = fallbackCache.getOrDefault(accountId + '#' + routeKey, resultCache.get(accountId + "#*"));
		}
		if (prop == null) {
			// Account-independent step: keys "*#route" come from entries whose accountIds is "*",
			// and the same parent walk applies.
			prop = getPropertyImmediate(DataSourceConfig.DEFAULT, routeKey);
		}
		if (prop == null) {
			// In JSON mode default4Property holds the root entry's own values, so this is the
			// "*#*" config.
			prop = default4Property;
		}
		//非精确匹配的结果都存入缓存
		if (needCache) {
			// The fallback, even default4Property itself, is cached apart from the configs, so a
			// child route's walk up never takes it for its parent's own config. Returned instances
			// are shared, not copied.
			fallbackCache.put(accountId + '#' + routeKey, prop);
		}
		return prop;
	}

	Properties getDefaultProperty() {
		return default4Property;
	}

	/**
	 * 依赖accountId和dbRouteKey精准查找
	 *
	 * @param accountId
	 * @param routeKey
	 * @return
	 */
	private Properties getPropertyImmediate(String accountId, String routeKey) {
		DBRoute route = DBRoute.of(routeKey);
		Properties prop = resultCache.get(accountId + '#' + routeKey);
		// The walk stops at a match, at the root route, or when parent() returns null; the root
		// route's key is still looked up once the walk reaches it.
		while (!route.isRoot() && prop == null) {
			// 试图拿到父的
			route = route.parent();
			if (route == null) {
				break;
			}
			prop = resultCache.get(accountId + '#' + route.getRouteKey());
		}
		return prop;
	}

	DataSourceType getDataSourceType() {
		return dataSourceType;
	}

	private static class DataSourceConfigFactory {
		/**
		 * 初始化类似
		 * <code>
		 * [
		 *  {
		 *     "routeKeys": "*",
		 *     "accountIds": "*",
		 *     "jdbcurl": "jdbc:mysql://127.0.0.1:3306/defaultds",
		 *     "username": "user",
		 *     "password": "<password>"
		 *   },
		 *   {
		 *     "routeKeys": "dt",
		 *     "accountIds": "*",
		 *     "jdbcurl": "jdbc:mysql://127.0.0.1:3306/multids"
		 *   }
		 * ]
		 * </code>
		 * 数据。
		 *
		 * @param dspList
		 * @return key = routeKey + "#" + accountId
		 */
		static Map<String, DataSourceConfig> create(List<DataSourceProperty> dspList) {
			// distinct first expands the comma lists, so inherit sees one config per route and
			// account pair.
			Map<String, DataSourceConfig> distinctDsp = distinct(dspList);

			return inherit(distinctDsp);
		}

		/**
		 * 提取所有条件，将所有关联关系转换为1对1关系，账套和维度组合唯一
		 *
		 * @param dspList
		 * @return
		 */
		private static Map<String, DataSourceConfig> distinct(List<DataSourceProperty> dspList) {
			Map<String, DataSourceConfig> distinctDsp = new HashMap<>();

			for (DataSourceProperty dsp : dspList) {
				// Values are split on commas without trimming, so "a, b" yields the account " b".
				String[] accountIds = dsp.getAccountIds().split(DataSourceConfig.SPLIT);
				for (String accountId : accountIds) {
					String[] routeKeys = dsp.getRouteKeys().split(DataSourceConfig.SPLIT);
					for (String routeKey : routeKeys) {
						DataSourceConfig dsc = new DataSourceConfig(routeKey, accountId, dsp.getProp());
						// Duplicate pairs overwrite each other, and the last entry in list order
						// wins; all pairs split from one entry share that entry's property map.
						distinctDsp.put(dsc.getId(), dsc);
					}
				}
			}
			return distinctDsp;
		}

		/**
		 * 继承默认的数据源配置
		 *
		 * @param distinctDsp
		 * @return
		 */
		private static Map<String, DataSourceConfig> inherit(Map<String, DataSourceConfig> distinctDsp) {
			DataSourceConfig root = distinctDsp.get(DataSourceConfig.ROOT_ID);
			// Without a root there is nothing to inherit; the caller reports the missing root.
			if (root == null) {
				return distinctDsp;
			}

			// This writes into the root's own map, not a copy, so every later read of root.prop
			// sees the defaulted type.
			root.prop.computeIfAbsent("datasource.type", k -> DataSourceType.hikari.name());

			Map<String, DataSourceConfig> result = new HashMap<>();
			for (DataSourceConfig dsp : distinctDsp.values()) {

				// Wildcard pairs, where the account or the route is "*", merge only the root and
				// their own values.
				if (DataSourceConfig.DEFAULT.equals(dsp.getAccountId()) || DataSourceConfig.DEFAULT.equals((dsp.getRouteKey()))) {
					Map<String, String> prop = new HashMap<>();
					// Only the root itself skips the merge with the root.
					if (!DataSourceConfig.DEFAULT.equals(dsp.getAccountId()) || !DataSourceConfig.DEFAULT.equals(dsp.getRouteKey())) {
						// *#* 含义 默认数据源,所以不用根数据源合并
						prop = new HashMap<>(root.getProp());
					}
					prop.putAll(dsp.getProp());
					// Only the root's type counts; an entry's own type is not kept.
					prop.put("datasource.type", root.prop.get("datasource.type"));
					DataSourceConfig r = new DataSourceConfig(dsp.routeKey, dsp.accountId, prop);
					result.put(r.getId(), r);
					continue;
				}

				// *#* -> 合并 <dbroutekey#* , *#accountid> -> dbroutekey#accountid
				// 有 dbroutekey#accountid -> | prop
				DataSourceConfig accountDefault = distinctDsp.get(dsp.getRouteKey() + "#*");
				DataSourceConfig routeKeyDefault = distinctDsp.get("*#" + dsp.getAccountId());
				Map<String, String> prop = new HashMap<>(root.getProp());
				// 本维度所有账套（覆盖默认的） dbroutekey#* 且不是 *#*
				if (accountDefault != null) {
					prop.putAll(accountDefault.getProp());
				}
				// 本账套所有维度（覆盖默认的及本维度*） *#accountid 且不是 *#*
				if (routeKeyDefault != null) {
					prop.putAll(routeKeyDefault.getProp());
				}
				// 最后覆盖自身设置 dbroutekey#accountid，类型仍取根数据源的
				prop.putAll(dsp.getProp());
				prop.put("datasource.type", root.prop.get("datasource.type"));
				DataSourceConfig r = new DataSourceConfig(dsp.routeKey, dsp.accountId, prop);
				result.put(r.getId(), r);
			}
			return result;
		}
	}

	/**
	 * 数据源配置，key为 routeKey#accountId 唯一
	 */
	private static class DataSourceConfig {
		private final String routeKey;
		private final String accountId;
		private final Map<String, String> prop;
		private static final String SPLIT = ",";
		private static final String DEFAULT = "*";
		private static final String ROOT_ID = "*#*";

		/**
		 * The map is kept rather than copied, and the selector keys routeKeys and accountIds are
		 * removed from it in place.
		 */
		public DataSourceConfig(String routeKey, String accountId, Map<String, String> prop) {
			this.routeKey = routeKey;
			this.accountId = accountId;
			this.prop = prop;
			// 不在复制过程中需要，移除
			this.prop.remove("routeKeys");
			this.prop.remove("accountIds");
		}

		public String getId() {
			return routeKey + '#' + accountId;
		}

		public String getRouteKey() {
			return routeKey;
		}

		public String getAccountId() {
			return accountId;
		}

		/**
		 * Returns a fresh copy so callers that merge into it never change the stored map; inherit
		 * reads prop directly where it needs the root's own map.
		 */
		public Map<String, String> getProp() {
			return new HashMap<>(prop);
		}


	}

	private static class DataSourcePropertyParser {
		private final String text;

		DataSourcePropertyParser(String text) {
			this.text = text;
		}

		List<DataSourceProperty> parser() {
			try {
				// The text is read as a list of maps; any exception, including one from non-JSON
				// text, ends in the null return below.
				List<Map<String, Object>> configList = (List<Map<String, Object>>) JSONUtils.cast(text, ArrayList.class,
						HashMap.class);
				List<DataSourceProperty> result = new ArrayList<>(configList.size());
				for (Map<String, Object> config : configList) {
					result.add(createDataSourceProperty(config));
				}
				return result;
			} catch (Exception ignored) {
				/*
				 * 不是JSON格式的配置，返回null后按KV格式处理
				 */
				return null;
			}
		}

		private DataSourceProperty createDataSourceProperty(Map<String, Object> config) {
			// 还是采取String, String是常见的策略
			Map<String, String> prop = new HashMap<>(config.size());
			config.forEach((k, v) -> {
				// Every value is turned into a string, and null or blank values become "".
				prop.put(k, getStringValue(v, ""));
			});
			// Missing or blank selectors become "*", meaning all routes or all accounts.
			String routeKeys = getStringValue(config.get("routeKeys"), DataSourceConfig.DEFAULT);
			String accountIds = getStringValue(config.get("accountIds"), DataSourceConfig.DEFAULT);
			return new DataSourceProperty(routeKeys, accountIds, prop);
		}

		/**
		 * null或空白时返回默认值，<br/>
		 * 其他对象转化为字符串
		 *
		 * @param val
		 * @param def
		 * @return
		 */
		private String getStringValue(Object val, String def) {
			if (val == null) {
				return def;
			}
			String result;
			if (val instanceof String) {
				result = (String) val;
			} else {
				result = String.valueOf(val);
			}
			// Blank strings count as absent. Example: the number 3306 becomes "3306", while "  "
			// becomes def.
			if ("".equals(result.trim())) {
				return def;
			}
			return result;
		}
	}

	private static class DataSourceProperty {
		private String routeKeys;
		private String accountIds;
		private final Map<String, String> prop;


		public DataSourceProperty(String routeKeys, String accountIds, Map<String, String> prop) {
			this.routeKeys = routeKeys;
			this.accountIds = accountIds;
			// Repeats the parser's defaulting, so a blank selector never reaches the comma split.
			if (this.routeKeys == null || "".equals(this.routeKeys.trim())) {
				this.routeKeys = DataSourceConfig.DEFAULT;
			}
			if (this.accountIds == null || "".equals(this.accountIds.trim())) {
				this.accountIds = DataSourceConfig.DEFAULT;
			}
			this.prop = prop;
		}

		public String getRouteKeys() {
			return routeKeys;
		}

		public String getAccountIds() {
			return accountIds;
		}

		public Map<String, String> getProp() {
			return prop;
		}
	}
}
