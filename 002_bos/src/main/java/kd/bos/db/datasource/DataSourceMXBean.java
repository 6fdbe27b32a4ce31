/*
 * Declares a JMX MXBean interface for inspecting data-source pools. It reports server time, pool
 * type, configuration, pool count and summary, the apps using pools, and active and created
 * connection totals. It also exposes per-connection call stacks, the threads that created
 * connections, and the longest-held connections. Three methods enable, disable and query the
 * recording of call stacks.
 */
package kd.bos.db.datasource;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.openmbean.TabularData;

public interface DataSourceMXBean {

	//获取服务器当前时间
    public Date now();
    //获取连接池配置里的属性配置
    public Map<String, String> getDataSourceConfig();
    //获取当前连接池类型
    public String getDataSourcePoolType();
    //获取当前使用连接池的应用数量
    public int getAppCount();
	//获取使用了连接池的应用ID集合
	public Set<String> getAppIds();
    //获取当前连接池的数量
    public int getDataSourcePoolCount();
    //获取当前连接池概要信息
    public String getDataSourcePoolSummary();
    //获取连接池名称与使用应用的关系
    public Map<String, String> getDataSourceAppsMap();
    //获取当前连接池总并发数
    public int getActiveConnectionCount();
    //获取当前连接池连接的总创建数
    public long getCreatedConnectionCount();
    //获取每条连接使用的调用栈
    public Map<String, List<String>> getActiveConnectionThreadStack();
    //获取创建连接的线程信息
    public List<Map<String, String>> getActiveConnectionThreadsInfo();
    //获取默认连接池使用超过一定时长的连接堆栈
    public Map<String, List<String>> getActiveConnectionTop10LongTerm();
    //连接池的调用栈记录功能是否已启用
    public boolean isEnableConnectionThreadStack();
    //启用连接池中调用栈记录功能
    public void enableConnectionThreadStack();
    //停用连接池中调用栈记录功能
    public void disenableConnectionThreadStack();
    
    public String toString();
    /**
     * TabularData is a JMX open type, so generic JMX clients can read this result without the
     * application's classes.
     */
    public TabularData getDataSourceTabularData();
}
