/*
 * Names logical database routes and keeps one shared instance per key, with keys trimmed and
 * lower-cased. The built-in routes are registered at class load, and of() returns or creates the
 * registered instance. A dotted key has the part before its first dot as its parent. Each route
 * may also send particular tables to another route key through a lazily created map guarded by the
 * instance lock.
 */
package kd.bos.db;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.tablemanager.TableName;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * DB路由键。
 * <p>
 * 主要用来完成分库分表，将表映射到真正的物理库上面。
 */
@SdkPublic
public final class DBRoute {

    /**
     * 基础数据库。
     */
    public static final DBRoute basedata = new DBRoute("basedata");
    
    /**
     * 主数据库，同 {@link #basedata}。
     */
    public static final DBRoute base = basedata;
    
    /**
     * 主数据库，同 {@link #basedata}。
     */
    public static final DBRoute main = basedata;
    
    /**
     * 元数据库。
     */
    public static final DBRoute meta = new DBRoute("sys.meta");

    /**
     * 流程引擎数据库
     */
    public static final DBRoute workflow = new DBRoute("wf");

    /**
     * 日志数据库。
     */
    public static final DBRoute log = new DBRoute("log");

    /**
     * 权限数据库
     */
    public static final DBRoute permission = new DBRoute("permission");

    /**
     *  青云分析库
     */
    public static final DBRoute qing = new DBRoute("qing");

    // 初始化一堆默认路由
    private static final Map<String, DBRoute> sharedDBRouteMap = new ConcurrentHashMap<>();
    static {
        // Only routeKey is stored, so base and main, which alias basedata, are not keys:
        // of("main") creates a separate route, and the meta route is found under sys.meta, not
        // meta.
        sharedDBRouteMap.put(basedata.getRouteKey(), basedata);
        sharedDBRouteMap.put(meta.getRouteKey(), meta);
        sharedDBRouteMap.put(DBRoute.workflow.getRouteKey(), DBRoute.workflow);
        sharedDBRouteMap.put(DBRoute.log.getRouteKey(), DBRoute.log);
        sharedDBRouteMap.put(DBRoute.permission.getRouteKey(), DBRoute.permission);
        sharedDBRouteMap.put(DBRoute.qing.getRouteKey(), DBRoute.qing);
    }

    /**
     * 根据数据库逻辑路由键 得到实例
     * 
     * @param routeKey 逻辑路由键
     * @return DBRoute
     */
    public static DBRoute of(String routeKey) {
        // Same normalization as the constructor, so of(" BaseData ") returns basedata and null
        // maps to the empty key.
        routeKey = (routeKey == null ? "" : routeKey.trim().toLowerCase());
        DBRoute route = sharedDBRouteMap.get(routeKey);
        // computeIfAbsent makes concurrent callers for a new key receive one instance; the plain
        // get skips it for existing keys.
        if (route == null) {
            route = sharedDBRouteMap.computeIfAbsent(routeKey, key -> new DBRoute(key));
        }
        return route;
    }

    /**
     * 根据数据库路由 得到 路由键字符串
     *
     * @param dbRoute 数据库路由
     * @return 数据库路由键字符串
     */
    public static String getRouteKey(DBRoute dbRoute) {
        return dbRoute == null ? "" : dbRoute.getRouteKey();
    }
    
    // ---------------------------------------------------------------
    
    /**
     * 逻辑路由键（统一转为小写）。
     */
    private final String routeKey;
    
    /**
     * 按不同表名指向其他逻辑路由键。
     */
    private Map<String, String> tableRouteMap;

    /**
     * 构造方法。
     * 
     * @param routeKey  路由键
     */
    public DBRoute(String routeKey) {
        // A route made with new is not entered in sharedDBRouteMap and, with equals not
        // overridden, differs from of() for the same key.
        this.routeKey = routeKey == null ? "" : routeKey.trim().toLowerCase();
    }
    
    /**
     * 判断该路由是否是根路由。
     * <p>
     * 什么叫做非根路由？
     * <p>次级路由采用子路由模式 parentKey.subKey 来表达。
     * <p>譬如： 3p.cisp 的父路由是 3p。
     * <p>非根路由的父路由一定存在。
     * 
     * @return 真表示根路由
     */
    @SdkInternal
    public boolean isRoot() {
        return this.routeKey.indexOf('.') == -1;
    }
    
    /**
     * 得到该路由的父路由的DBRoute实例。
     * <pre>
     * eg1： bos.xdb的父路由是bos
     * eg2： bos.xxx.xdb 的父路由是 bos
     * eg3： eave 的父路由是 null
     * </pre>
     * 
     * @return 父路由或者null 
     */
    @SdkInternal
    public DBRoute parent() {
        int p = this.routeKey.indexOf('.');
        if (p == -1)
            return null;
        // The parent comes from of(), so it is registered if absent; for meta (sys.meta) the
        // parent is sys.
        return of(this.routeKey.substring(0, p));
    }
    
    /**
     * 得到该路由键。
     * 
     * @return 逻辑路由键
     */
    public String getRouteKey() {
        return routeKey;
    }
    
    /**
     * 得到特定表的逻辑路由键，不支持嵌套。
     * 
     * @param table  表名
     * @return 逻辑路由键
     */
    @SdkInternal
    public synchronized String getTableRouteKey(String table) {
        if (this.tableRouteMap != null) {
            // 表名统一转化成原始表名
            table = TableName.of(table.trim()).getOriginalName();
            String routeKey = this.tableRouteMap.get(table);
            if (routeKey != null)
                return routeKey;
        }
        return this.routeKey;
    }
    
    /**
     * 设置表名到逻辑路由键的映射。
     * 
     * @param table  表名
     * @param tableRouteKey  逻辑路由键
     * @return 该路由对象自身
     */
    @SdkInternal
    public synchronized DBRoute setTableRouteKey(String table, String tableRouteKey) {
        // A repeated table replaces its earlier key; tableRouteKey itself is stored without
        // trimming or lower-casing.
        if (this.tableRouteMap == null)
            this.tableRouteMap = new HashMap<>();
        // 表名统一转化成原始表名
        table = TableName.of(table.trim()).getOriginalName();
        this.tableRouteMap.put(table, tableRouteKey);
        return this;
    }
    
    /**
     * 判断是否具有空的表路由键。
     * 
     * @return 真表示具有空的表路由键。
     */
    @SdkInternal
    public synchronized boolean hasEmptyTableRouteKey() {
        return this.tableRouteMap == null || this.tableRouteMap.size() == 0;
    }
    
    /**
     * 复制新的路由。
     */
    @SdkInternal
    public synchronized DBRoute copy(String newRouteKey) {
        DBRoute c = new DBRoute(newRouteKey);
        if (!this.hasEmptyTableRouteKey())
            c.tableRouteMap = new HashMap<>(this.tableRouteMap);
        return c;
    }
    
    /**
     * 字符串形式。
     */
    @Override
    @SdkInternal
    public String toString() {
        // Prints e.g. basedata({}) when there are no table routes.
        return this.routeKey + "(" + (this.tableRouteMap == null ? "{}" : this.tableRouteMap) + ")";
    }
}
