package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The connection settings of one database of one route of an account: where it is, who logs in,
 * whether it is read-only and how many of the reads it takes (loadFactor), and the pool sizes.
 */
public class DBConfig {

    private static final String ANY = "*";

    private static final int POOL_INITIAL_SIZE = 1;
    private static final int POOL_MIN_IDLE = 1;
    private static final int POOL_MAX_IDLE = 20;
    private static final int POOL_MAX_ACTIVE = 100;
    private static final long POOL_MAX_WAIT_MILLIS = 30000L;

    /**
     * Configs installed by __replaceDataCenter, keyed tenantId#accountId#routeKey ("*" for a null
     * tenant or account). They win over the data center.
     */
    private static final Map<String, List<DBConfig>> replacedDataCenter = new ConcurrentHashMap<>();

    /**
     * Configs loaded from the data center, keyed tenantId#accountId#routeKey.
     */
    private static final Map<String, List<DBConfig>> dataCenterCache = new ConcurrentHashMap<>();

    private final String tenantId;
    private final String accountId;
    private final String routeKey;
    private final DBType dbType;
    private final String ip;
    private final int port;
    private final String db;
    private final String schema;
    private final String user;
    private volatile String password;
    /**
     * The URL of a cluster, used instead of the one built from ip, port and db; null for a single
     * database.
     */
    private final String clusterUrl;
    private final Properties defaultProperties;
    private final int loadFactor;
    private final boolean readOnly;


    private DBConfig(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port, String db, String schema,
            String user, String password, String clusterUrl, Properties defaultProperties, int loadFactor, boolean readOnly) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.routeKey = routeKey;
        this.dbType = dbType;
        this.ip = ip;
        this.port = port;
        this.db = db;
        this.schema = schema;
        this.user = user;
        this.password = password;
        this.clusterUrl = clusterUrl;
        this.defaultProperties = new Properties();
        if (defaultProperties != null) {
            this.defaultProperties.putAll(defaultProperties);
        }
        this.loadFactor = loadFactor;
        this.readOnly = readOnly;
    }

    public static DBConfig of(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port, String db, String schema,
            String user, String pwd, Properties dataSourceProperties, int loadFactor, boolean readOnly) {
        return new DBConfig(tenantId, accountId, DBRoute.of(routeKey).getRouteKey(), dbType, ip, port, db, schema, user, pwd, null,
                dataSourceProperties, loadFactor, readOnly);
    }

    /**
     * Installs configs in place of the data center: all configs of one tenant, account and route
     * replace what was installed for it before. A null tenant or account means every one. The
     * pools already serving the routes concerned (and their sub-routes) are released.
     */
    public static void __replaceDataCenter(List<DBConfig> configs) {
        Map<String, List<DBConfig>> map = new HashMap<>();
        for (DBConfig config : configs) {
            map.computeIfAbsent(key(nvl(config.tenantId), nvl(config.accountId), config.routeKey), k -> new ArrayList<>()).add(config);
        }
        for (Map.Entry<String, List<DBConfig>> e : map.entrySet()) {
            replacedDataCenter.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
        }
        Set<String> released = new HashSet<>();
        for (DBConfig config : configs) {
            if (released.add(key(nvl(config.tenantId), nvl(config.accountId), config.routeKey))) {
                DataSourceFactory.getDataSourceManager().release(config.tenantId, config.accountId, config.routeKey);
            }
        }
    }

    /**
     * The read-write and read-only configs that serve routeKey for the account. A route with no
     * database of its own is served by the nearest parent route that has one (bos.x by bos), else
     * by the account's default database (Account.getDefaultDBInstance); the configs carry the route
     * key of the database found. Configs installed by __replaceDataCenter come first; otherwise
     * the account comes from AccountUtils. Empty when nothing serves the route.
     */
    public static List<DBConfig> loadFromDataCenter(String tenantId, String routeKey, String accountId, boolean useCache) {
        String route = DBRoute.of(routeKey).getRouteKey();
        for (DBRoute r = DBRoute.of(route); r != null; r = r.parent()) {
            List<DBConfig> replaced = replacedDataCenter.get(key(nvl(tenantId), nvl(accountId), r.getRouteKey()));
            if (replaced == null) {
                replaced = replacedDataCenter.get(key(ANY, ANY, r.getRouteKey()));
            }
            if (replaced != null) {
                List<DBConfig> list = new ArrayList<>(replaced.size());
                for (DBConfig c : replaced) {
                    list.add(new DBConfig(tenantId, accountId, c.routeKey, c.dbType, c.ip, c.port, c.db, c.schema, c.user, c.password,
                            c.clusterUrl, c.defaultProperties, c.loadFactor, c.readOnly));
                }
                return Collections.unmodifiableList(list);
            }
        }

        String cacheKey = key(tenantId, accountId, route);
        if (useCache) {
            List<DBConfig> cached = dataCenterCache.get(cacheKey);
            if (cached != null) {
                return cached;
            }
        }
        List<DBConfig> list = Collections.unmodifiableList(loadFromAccount(tenantId, route, accountId));
        // An empty result is not kept, so an account configured later is found.
        if (!list.isEmpty()) {
            dataCenterCache.put(cacheKey, list);
        }
        return list;
    }

    private static List<DBConfig> loadFromAccount(String tenantId, String route, String accountId) {
        List<DBConfig> list = new ArrayList<>();
        Account account = AccountUtils.getAccount(tenantId, accountId);
        if (account == null || account.getDBInstanceList() == null) {
            return list;
        }
        String instanceRouteKey = null;
        for (DBRoute r = DBRoute.of(route); r != null && instanceRouteKey == null; r = r.parent()) {
            if (account.getDBInstanceByRouteKey(r.getRouteKey()) != null) {
                instanceRouteKey = r.getRouteKey();
            }
        }
        if (instanceRouteKey == null) {
            DBInstance defaultInstance = account.getDefaultDBInstance();
            if (defaultInstance == null) {
                return list;
            }
            instanceRouteKey = defaultInstance.getRouteKey();
        }
        String configRouteKey = instanceRouteKey.isEmpty() ? DBRoute.basedata.getRouteKey() : DBRoute.of(instanceRouteKey).getRouteKey();
        for (DBInstance instance : account.getDBInstanceList()) {
            if (instanceRouteKey.equalsIgnoreCase(instance.getRouteKey())) {
                list.add(fromDBInstance(tenantId, accountId, configRouteKey, instance));
            }
        }
        return list;
    }

    private static DBConfig fromDBInstance(String tenantId, String accountId, String routeKey, DBInstance instance) {
        DBType dbType = toDBType(instance.getDbtype());
        int port;
        try {
            port = Integer.parseInt(instance.getDbport().trim());
        } catch (RuntimeException e) {
            throw new KDException(e, BosErrorCode.dataSource, "Bad port of the database of " + tenantId + '#' + accountId + '#' + routeKey
                    + ": " + instance.getDbport());
        }
        String clusterUrl = instance.isCluster() && instance.getClusterDbUrl() != null && !instance.getClusterDbUrl().isEmpty()
                ? instance.getClusterDbUrl() : null;
        return new DBConfig(tenantId, accountId, routeKey, dbType, instance.getDbip(), port, instance.getDBInsatnce(), instance.getDbSchema(),
                instance.getDbuser(), instance.getDbpassword(), clusterUrl, instance.getDefaultProperties(), instance.getLoadFactor(),
                instance.isReadOnly());
    }

    /**
     * The DBType of a data-center type text: a DBType name in any case (mysql, postgresql, ...), a
     * DBType code (6, 5, ...), or one of mariadb, postgres, pg, mssql.
     */
    private static DBType toDBType(String text) {
        String s = text == null ? "" : text.trim();
        for (DBType t : DBType.values()) {
            if (t.name().equalsIgnoreCase(s) || String.valueOf(t.getValue()).equals(s)) {
                return t;
            }
        }
        switch (s.toLowerCase(Locale.ENGLISH)) {
        case "mariadb":
            return DBType.MySQL;
        case "postgres":
        case "pg":
            return DBType.PostgreSQL;
        case "mssql":
            return DBType.SQLServer;
        default:
            throw new KDException(BosErrorCode.dataSource, "Unknown database type: " + text);
        }
    }

    private static String key(String tenantId, String accountId, String routeKey) {
        return tenantId + '#' + accountId + '#' + routeKey;
    }

    private static String nvl(String s) {
        return s == null ? ANY : s;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public DBType getDBType() {
        return dbType;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    /**
     * The schema where one is set, else the database name.
     */
    public String getSchema() {
        return schema == null || schema.isEmpty() ? db : schema;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return clusterUrl != null ? clusterUrl : DataSourceURLs.getUrl(dbType, ip, port, db, schema);
    }

    public String getDriver() {
        return DataSourceURLs.getDriver(dbType);
    }

    public Properties getDefaultProperties() {
        return defaultProperties;
    }

    public int getLoadFactor() {
        return loadFactor;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public int getPoolInitialSize() {
        return POOL_INITIAL_SIZE;
    }

    public int getPoolMinIdle() {
        return POOL_MIN_IDLE;
    }

    public int getPoolMaxIdle() {
        return POOL_MAX_IDLE;
    }

    public int getPoolMaxActive() {
        return POOL_MAX_ACTIVE;
    }

    public long getPoolMaxWait() {
        return POOL_MAX_WAIT_MILLIS;
    }

    /**
     * The physical database and login: type, place (cluster URL or ip:port/db[/schema]) and user.
     */
    public String getSharingId() {
        String where = clusterUrl != null ? clusterUrl : ip + ':' + port + '/' + db + (schema == null || schema.isEmpty() ? "" : '/' + schema);
        return dbType.name().toLowerCase(Locale.ENGLISH) + "://" + user + '@' + where;
    }

    /**
     * This config among the configs of the route: tenantId#accountId#routeKey#r|rw@sharingId.
     */
    public String getId() {
        return tenantId + '#' + accountId + '#' + routeKey + '#' + (readOnly ? "r" : "rw") + '@' + getSharingId();
    }

    /**
     * Whether one pool can serve both configs: same database, URL, user, pool properties, role and
     * load factor. The password is not compared.
     */
    public boolean canSharing(DBConfig other) {
        return other != null && canSharingDB(other) && Objects.equals(getUrl(), other.getUrl()) && Objects.equals(user, other.user)
                && readOnly == other.readOnly && loadFactor == other.loadFactor && defaultProperties.equals(other.defaultProperties);
    }

    /**
     * Whether both configs reach the same physical database.
     */
    public boolean canSharingDB(DBConfig other) {
        return other != null && dbType == other.dbType && Objects.equals(clusterUrl, other.clusterUrl) && Objects.equals(ip, other.ip)
                && port == other.port && Objects.equals(db, other.db) && Objects.equals(getSchema(), other.getSchema());
    }
}
