/*
 * Tracks every database connection opened through statConnectionOnCreate and publishes pool and
 * connection statistics over JMX through a single instance, which registers itself with the
 * platform MBean server when the class loads. Each new connection bumps two counters and gets an
 * entry in a shared concurrent map. The removal callback handed to QueryResource deletes that
 * entry and lowers the active count. The report methods read snapshots of that map and ask
 * DataSourceFactory's manager for pool data. toString and getDataSourceTabularData then gather the
 * same readings as HTML text or as a key/value JMX table.
 */
package kd.bos.db.datasource;

import com.alibaba.druid.support.json.JSONUtils;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import kd.bos.db.QueryResource;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.util.DateUtil;

public class DataSourceMXBeanImpl implements DataSourceMXBean {
    private static Log logger = LogFactory.getLog(DataSourceMXBeanImpl.class);

    private static final String LINE_BREAK = "<br/>";
    /**
     * Each use calls get() on this supplier and does not keep one formatter in a field, so
     * formatting goes through DateUtil on every call.
     */
    private static final Supplier<SimpleDateFormat> sdf = ()->DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final String objName = "kd.bos.db.datasource:name=DataSourceMXBean";
    /**
     * Built during class initialisation, so the MBean is registered the first time any static
     * member here is used; later calls reuse this single instance.
     */
    private static final DataSourceMXBeanImpl mb = new DataSourceMXBeanImpl();
    /**
     * Keyed by connection, holding what was recorded at creation; entries are added in
     * statConnectionOnCreate and removed by its release callback, so the map's size follows
     * connection_active_count.
     */
    private static final Map<DelegateConnection, ConnectionThreadStackInfo> activeConnectionThreadStackMap
            = new ConcurrentHashMap<DelegateConnection, ConnectionThreadStackInfo>();

    /**
     * Snapshot of who opened a connection: creation time, the opening thread's description and,
     * only when the system property is on at that moment, its call stack.
     */
    private static class ConnectionThreadStackInfo {
        private long createTime = System.currentTimeMillis();
        private DelegateConnection con;
        private String stack = null; // 打开连接的线程stack信息, 不是数据库连接内部的stack
        private final String thread;

        private ConnectionThreadStackInfo(DelegateConnection con) {
            this.con = con;
            this.thread = Thread.currentThread().toString();
            // The flag is read once here, so turning thread stacks on or off affects only
            // connections created afterwards.
            if (mb.isEnableConnectionThreadStack()) {
                StackTraceElement[] ses = Thread.currentThread().getStackTrace();
                StringBuilder sb = new StringBuilder(512);
                // Starting at index 5 drops the five innermost frames, which belong to the stack
                // capture and recording path, so the text begins nearer the code that asked for
                // the connection; each frame ends with a newline.
                for (int i = 5; i < ses.length; i++) {
                    sb.append(ses[i]);
                    sb.append('\n');
                }
                this.stack = sb.toString();
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(1024);
            // connection info
            sb.append("#" + con).append('\n');
            // No newline follows the thread text, so the thread and "#Ref=" share one line when
            // the output is split on newlines.
            sb.append("#Thread=").append(thread);
            sb.append("#Ref=" + con.getRef()).append('\n');
            sb.append("#CreateTime=" + sdf.get().format(new Date(createTime))).append('\n');
            sb.append("#HoldTime=" + (System.currentTimeMillis() - createTime) + "ms").append('\n');
            // stack info
            if (stack != null) {
                sb.append("#[STACK]").append('\n');
                sb.append(stack);
            }
            return sb.toString();
        }
    }

    private DataSourceMXBeanImpl() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            // Registration failure, such as a duplicate name, is only logged; the instance still
            // works for direct Java callers.
            mbs.registerMBean(this, new ObjectName(objName));
        }
        catch (Exception e) {
            logger.warn("register datasource MXBean error", e);
        }
    }

    /**
     * Raised on each create and lowered by the release callback, so it counts connections not yet
     * released.
     */
    private AtomicInteger connection_active_count = new AtomicInteger(); // 当前活动的数据库连接数
    /**
     * Only ever incremented, so it is a lifetime total and is never smaller than the active count.
     */
    private AtomicLong connection_created_count = new AtomicLong(); // 一共生成过多少个数据库连接

    /**
     * 统计连接的创建, 并在连接资源释放时移除统计
     */
    public static void statConnectionOnCreate(final DelegateConnection con) {
        // Counters move before the map entry is added, so a reader may briefly see a count one
        // higher than the number of map entries.
        mb.connection_active_count.incrementAndGet();
        mb.connection_created_count.incrementAndGet();
        activeConnectionThreadStackMap.put(con, new ConnectionThreadStackInfo(con));
        // The lambda undoes the map entry and the active count; when it runs depends on
        // QueryResource releasing the resource registered for this connection.
        new QueryResource(con, "mxbean count", () -> {
            activeConnectionThreadStackMap.remove(con);
            mb.connection_active_count.decrementAndGet();
        });
    }

    public static DataSourceMXBean get() {
        return mb;
    }

    @Override
    public Date now() {
        return new Date();
    }

    @Override
    public Map<String, String> getDataSourceConfig() {
        // Properties is copied key by key into a plain String map; each key is cast to String, so
        // a non-String key would throw ClassCastException. A null config yields an empty map.
        Properties ps = DataSourceFactory.getDataSourceManager().getDataSourceConfig();
        if (ps != null) {
            Map<String, String> map = new HashMap<>(ps.size());
            for (Object key : ps.keySet()) {
                map.put((String) key, ps.getProperty((String) key));
            }
            return map;
        }
        return new HashMap<>();
    }

    @Override
    public int getActiveConnectionCount() {
        return connection_active_count.get();
    }

    @Override
    public long getCreatedConnectionCount() {
        return connection_created_count.get();
    }

    @Override
    public String getDataSourcePoolType() {
        return DataSourceFactory.getDataSourceManager().getDataSourceType().name();
    }

    @Override
    public int getAppCount() {
        return DataSourceFactory.getDataSourceManager().getAppCount();
    }

    @Override
    public Set<String> getAppIds() {
        return DataSourceFactory.getDataSourceManager().getAppIds();
    }

    @Override
    public int getDataSourcePoolCount() {
        return DataSourceFactory.getDataSourceManager().getDatasourceCount();
    }

    @Override
    public String getDataSourcePoolSummary() {
        return DataSourceFactory.getDataSourceManager().statTotalPoolStatus().toString();
    }

    @Override
    public Map<String, String> getDataSourceAppsMap() {
        return DataSourceFactory.getDataSourceManager().getDataSourceAppsMap();
    }

    @Override
    public Map<String, List<String>> getActiveConnectionThreadStack() {
        Map<String, List<String>> stackMap = new TreeMap<>();
        // Iterates over a copy of the keys, and a connection released in between makes get return
        // null, which is skipped rather than reported.
        for (DelegateConnection con : new HashSet<>(activeConnectionThreadStackMap.keySet())) {
            ConnectionThreadStackInfo si = activeConnectionThreadStackMap.get(con);
            if (si != null) {
                // 生成时间, dbConfig.routeKey@routeKey-conId
                String key = "#[" + sdf.get().format(si.createTime) + ']'
                        + con.getDBConfig().getRouteKey() + '@' + con.getRouteKey() + '-' + con.id();
                // split drops trailing empty strings, so the final newline of the stack text
                // leaves no blank last element.
                stackMap.put(key, Arrays.asList(si.toString().split("\n")));
            }
        }
        return stackMap;
    }

    /**
     * 展开每个活动连接的时间, 路由, 线程和stack信息
     */
    @Override
    public List<Map<String, String>> getActiveConnectionThreadsInfo() {

        List<Map<String, String>> threadsLs = new ArrayList<>(8);

        for (DelegateConnection con : new HashSet<>(activeConnectionThreadStackMap.keySet())) {
            ConnectionThreadStackInfo si = activeConnectionThreadStackMap.get(con);
            if (si != null) {

                // Holds seven entries. Times are raw milliseconds: the creation epoch and the hold
                // duration measured at this call.
                Map<String, String> threadInfo = new HashMap<>(4);
                //time's key
                threadInfo.put(DataSourceInspectConstant.CONCREATETIME, String.valueOf(si.createTime));
                threadInfo.put(DataSourceInspectConstant.CONHOLDTIME, String.valueOf(System.currentTimeMillis() - si.createTime));

                //key info
                threadInfo.put(DataSourceInspectConstant.DBCONFIG_ROUTEKEY, con.getDBConfig().getRouteKey());
                threadInfo.put(DataSourceInspectConstant.CON_ROUTEKEY, con.getRouteKey());
                threadInfo.put(DataSourceInspectConstant.CON_URL, con.getDBConfig().getUrl());

                //value stack
                threadInfo.put(DataSourceInspectConstant.CONACTIVETHREAD, si.thread);
                // Null when stack capture was off as the connection was created; HashMap stores
                // the null as is.
                threadInfo.put(DataSourceInspectConstant.CONACTIVESTACK, si.stack);

                threadsLs.add(threadInfo);

            }
        }
        return threadsLs;

    }


    /**
     * TOP10 持有时间最长的连接
     */
    @Override
    public Map<String, List<String>> getActiveConnectionTop10LongTerm() {
        // Copies the values, so sorting cannot touch the live map and connections released
        // meanwhile still appear in this snapshot.
        List<ConnectionThreadStackInfo> stacks = new ArrayList<>(activeConnectionThreadStackMap.values());
        // 按照时间从小到大排序
        Collections.sort(stacks, new Comparator<ConnectionThreadStackInfo>() {
            @Override
            public int compare(ConnectionThreadStackInfo o1, ConnectionThreadStackInfo o2) {
                // Maps the long difference to -1, 0 or 1 rather than casting it to int, which
                // could overflow and flip the order. Ascending creation time puts the longest-held
                // connections first.
                long t = o1.createTime - o2.createTime;
                return t == 0 ? 0 : (t > 0 ? 1 : -1);
            }
        });
        // One timestamp for all keys, so the key ranks agree with each other; the HoldTime line
        // inside each entry is recomputed by toString and may differ by a few ms.
        long ts = System.currentTimeMillis();
        // With fewer than ten connections all are kept, and an empty map gives an empty result.
        stacks = stacks.subList(0, Math.min(10, stacks.size()));
        // The TreeMap sorts the keys as strings, so with ten entries the order is "#1.", "#10.",
        // "#2." and so on, not by rank number.
        Map<String, List<String>> ret = new TreeMap<>();
        int i = 1;
        for (ConnectionThreadStackInfo stack : stacks) {
            // Key shape: rank, hold time in ms, config route key '@' connection route key '-'
            // connection id, for example "#3.(1500ms)" followed by the route text.
            String key = "#" + i + ".(" + (ts - stack.createTime) + "ms)" + stack.con.getDBConfig()
                    .getRouteKey() + '@' + stack.con.getRouteKey() + '-' + stack.con.id();
            i++;
            ret.put(key, Arrays.asList(stack.toString().split("\n")));
        }
        return ret;
    }

    @Override
    public String toString() {
        // Builds an HTML page: LINE_BREAK separates rows, and the two connection sections are
        // wrapped in blue and red font tags. Each section queries the live source again, so the
        // counts and the connection lists may disagree slightly.
        StringBuilder sb = new StringBuilder(4096);
        // empty place
        String emptyPlace = "   ";
        // now
        sb.append("now=").append(now());
        // is enableConnectionThreadStack
        sb.append(LINE_BREAK).append("datasource.metric.connection.threadstack" + emptyPlace + isEnableConnectionThreadStack());
        // getDataSourceConfig
        sb.append(LINE_BREAK).append("getDataSourceConfig");
        // One row per config entry as key=value; HashMap iteration order is not sorted.
        Map<String, String> dataSourceConfig = getDataSourceConfig();
        for (Entry<String, String> entry : dataSourceConfig.entrySet()) {
            sb.append(LINE_BREAK).append(entry.getKey()).append('=').append(entry.getValue());
        }
        // getDataSourcePoolType
        sb.append(LINE_BREAK).append("getDataSourcePoolType" + emptyPlace).append(getDataSourcePoolType());
        // getRouteCount
        sb.append(LINE_BREAK).append("getRouteCount" + emptyPlace).append(getAppCount());
        // getRouteKeys
        sb.append(LINE_BREAK).append("getRouteKeys");
        for (String appId : getAppIds()) {
            sb.append(LINE_BREAK).append(emptyPlace).append(appId);
        }
        // getDataSourcePoolCount
        sb.append(LINE_BREAK).append("getDataSourcePoolCount" + emptyPlace).append(getDataSourcePoolCount());
        // getDataSourcePoolSummary
        sb.append(LINE_BREAK).append("getDataSourcePoolSummary" + emptyPlace).append(getDataSourcePoolSummary());
        // getDataSourceRouteKeysMap
        sb.append(LINE_BREAK).append("getDataSourceRouteKeysMap");
        Map<String, String> dataSourceAppsMap = getDataSourceAppsMap();
        for (Entry<String, String> entry : dataSourceAppsMap.entrySet()) {
            sb.append(LINE_BREAK).append(emptyPlace).append(entry.getKey()).append(" : ").append(entry.getValue());
        }
        // getActiveConnectionCount
        sb.append(LINE_BREAK).append("getActiveConnectionCount" + emptyPlace).append(getActiveConnectionCount());
        // getCreatedConnectionCount
        sb.append(LINE_BREAK).append("getCreatedConnectionCount" + emptyPlace).append(getCreatedConnectionCount());
        // getActiveConnectionThreadStack
        sb.append(LINE_BREAK).append("<font color='blue'>getActiveConnectionThreadStack");
        // Each stack line is indented by the same three spaces as its key, so keys and lines are
        // told apart only by their "#" prefixes.
        Map<String, List<String>> activeConnectionThreadStack = getActiveConnectionThreadStack();
        for (Entry<String, List<String>> entry : activeConnectionThreadStack.entrySet()) {
            sb.append(LINE_BREAK).append(emptyPlace).append(entry.getKey());
            for (String stackLine : entry.getValue()) {
                sb.append(LINE_BREAK).append(emptyPlace).append(stackLine);
            }
        }
        sb.append("</font>");
        // getActiveConnectionTop10LongTerm
        sb.append(LINE_BREAK).append("<font color='red'>getActiveConnectionTop10LongTerm");
        Map<String, List<String>> activeConnectionTop10LongTerm = getActiveConnectionTop10LongTerm();
        for (Entry<String, List<String>> entry : activeConnectionTop10LongTerm.entrySet()) {
            sb.append(LINE_BREAK).append(emptyPlace).append(entry.getKey());
            for (String stackLine : entry.getValue()) {
                sb.append(LINE_BREAK).append(emptyPlace).append(stackLine);
            }
        }
        sb.append("</font>");
        return sb.toString();
    }

    @Override
    public TabularData getDataSourceTabularData() {
        // Flattens every reading into a single String value per row name. Multi-line values keep
        // newlines, and stack lines are also tab-indented under their key.
        Map<String, String> map = new HashMap<>(16);
        // is enableConnectionThreadStack
        map.put("datasource.metric.connection.threadstack", String.valueOf(isEnableConnectionThreadStack()));
        // getDataSourceConfig
        Map<String, String> dataSourceConfig = getDataSourceConfig();
        StringBuilder dataSourceConfigSb = appendEach(dataSourceConfig, "=");
        map.put("getDataSourceConfig", dataSourceConfigSb.toString());
        // getDataSourcePoolType
        map.put("getDataSourcePoolType", getDataSourcePoolType());
        // getRouteCount
        map.put("getRouteCount", String.valueOf(getAppCount()));
        // getRouteKeys
        StringBuilder appIdSb = new StringBuilder();
        // n suppresses the separator before the first id, so the text has newlines only between
        // ids.
        int n = 0;
        for (String appId : getAppIds()) {
            if (n > 0) {
                appIdSb.append('\n');
            }
            appIdSb.append(appId);
            n++;
        }
        map.put("getRouteKeys", appIdSb.toString());
        // getDataSourcePoolCount
        map.put("getDataSourcePoolCount", String.valueOf(getDataSourcePoolCount()));
        // getDataSourcePoolSummary
        map.put("getDataSourcePoolSummary", getDataSourcePoolSummary());
        // getDataSourceRouteKeysMap
        Map<String, String> dataSourceAppsMap = getDataSourceAppsMap();
        StringBuilder dataSourceAppSb = appendEach(dataSourceAppsMap, " : ");
        map.put("getDataSourceRouteKeysMap", dataSourceAppSb.toString());
        // getActiveConnectionCount
        map.put("getActiveConnectionCount", String.valueOf(getActiveConnectionCount()));
        // getCreatedConnectionCount
        map.put("getCreatedConnectionCount", String.valueOf(getCreatedConnectionCount()));
        // getActiveConnectionThreadStack
        StringBuilder activeConnectionThreadStackSb = new StringBuilder();
        Map<String, List<String>> activeConnectionThreadStack = getActiveConnectionThreadStack();
        for (Entry<String, List<String>> entry : activeConnectionThreadStack.entrySet()) {
            // Each entry begins with a newline, so a non-empty value starts with a blank line,
            // unlike the appendEach values.
            activeConnectionThreadStackSb.append("\n").append(entry.getKey());
            for (String stackLine : entry.getValue()) {
                activeConnectionThreadStackSb.append("\n\t").append(stackLine);
            }
        }
        map.put("getActiveConnectionThreadStack", activeConnectionThreadStackSb.toString());
        // getActiveConnectionTop10LongTerm
        StringBuilder activeConnectionTop10LongTermSb = new StringBuilder();
        Map<String, List<String>> activeConnectionTop10LongTerm = getActiveConnectionTop10LongTerm();
        for (Entry<String, List<String>> entry : activeConnectionTop10LongTerm.entrySet()) {
            activeConnectionTop10LongTermSb.append("\n").append(entry.getKey());
            for (String stackLine : entry.getValue()) {
                activeConnectionTop10LongTermSb.append("\n\t").append(stackLine);
            }
        }
        map.put("getActiveConnectionTop10LongTerm", activeConnectionTop10LongTermSb.toString());

        TabularData tabularData = null;
        try {
            // On any failure the whole map is logged as JSON without the exception, and null is
            // returned instead of a partial table.
            tabularData = mapToTabularData(map);
        }
        catch (Exception e) {
            logger.warn("mapToTabularData err: " + JSONUtils.toJSONString(map));
        }
        return tabularData;
    }

    /**
     * Joins entries as key, delim, value, with a newline only between entries; an empty map gives
     * an empty builder, for example {a=1,b=2} with "=" gives "a=1\nb=2" in HashMap order.
     */
    private StringBuilder appendEach(Map<String, String> map, String delim) {
        StringBuilder ret = new StringBuilder();
        int n = 0;
        for (Entry<String, String> entry : map.entrySet()) {
            if (n > 0) {
                ret.append('\n');
            }
            ret.append(entry.getKey()).append(delim).append(entry.getValue());
            n++;
        }
        return ret;
    }

    /**
     * Creates a two-column string table indexed by "key". Since the source is a HashMap its keys
     * are unique, so put never meets a duplicate index. A new type is built on each call.
     */
    private static TabularData mapToTabularData(Map<String, String> map) throws OpenDataException {
        CompositeType ct = new CompositeType("dataSource", "for dataSource",
                new String[] {"key", "value"},
                new String[] {"key of map", "value of map"},
                new OpenType[] {SimpleType.STRING, SimpleType.STRING});
        TabularType tt = new TabularType("dataSource", "for dataSource", ct, new String[] {"key"});
        TabularData td = new TabularDataSupport(tt);
        for (Entry<String, String> entry : map.entrySet()) {
            CompositeData cd = new CompositeDataSupport(ct, new String[] {"key", "value"},
                    new Object[] {entry.getKey(), entry.getValue()});
            td.put(cd);
        }
        return td;
    }

    @Override
    public boolean isEnableConnectionThreadStack() {
        // Boolean.getBoolean is true only when the system property is "true", ignoring case; a
        // missing property reads as false.
        return Boolean.getBoolean("datasource.metric.connection.threadstack");
    }

    @Override
    public void enableConnectionThreadStack() {
        // Sets the JVM-wide system property, so every caller sees the change and only connections
        // created afterwards record a stack.
        System.setProperty("datasource.metric.connection.threadstack", String.valueOf(true));
    }

    @Override
    public void disenableConnectionThreadStack() {
        // Connections created while capture was on keep their recorded stacks after this is
        // switched off.
        System.setProperty("datasource.metric.connection.threadstack", String.valueOf(false));
    }
}
