/*
 * Keeps per-account flags that say whether a table's data sync task is paused or interrupted on
 * this node, and sends pause changes out through ShardTaskPausedNotifier. get() returns one
 * instance per account id from the current request context and creates it on first use. The static
 * block registers a listener that applies incoming pause notices under the sender's tenant and
 * account context. Flags are stored under lowercased names, and lookups first strip a trailing
 * "$..." part, so "T_Order$2" reads the flag stored for "t_order". A table with no entry reads as
 * neither paused nor interrupted.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.taskpaused.ShardTaskPausedNotifier;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.exception.ExceptionUtil;

public class ShardTaskRuntime {
	private static final Log log = LogFactory.getLog(ShardTaskRuntime.class);
    /**
     * Keyed by account id only; the tenant id of an instance comes from whichever context created
     * it first.
     */
    private static final Map<String/*account*/, ShardTaskRuntime> instanceMap = new ConcurrentHashMap<String, ShardTaskRuntime>();
    
    public static ShardTaskRuntime get() {
    	RequestContextInfo rci = RequestContextInfo.get();
        String accountId = rci.getAccountId();
        // computeIfAbsent creates at most one instance per account, even when several threads call
        // at once.
        return instanceMap.computeIfAbsent(accountId, key -> {
            return new ShardTaskRuntime(key, rci.getTenantId());
        });
    }
    
    static {
    	ShardTaskPausedNotifier.registTaskPausedListener((taskInfo) -> {
    		// The listener runs outside any request, so it first sets up a thread context from the
    		// notice; get() reads that context to pick the account. try-with-resources removes the
    		// context afterwards, and checked failures are rethrown wrapped.
    		try (AutoCloseable ac = new RequestContextInfo(taskInfo.getTenantId(), taskInfo.getAccountId()).setupThreadRequestContext();) {
    			ShardTaskRuntime.get().setTaskPausedCurrentNode(taskInfo.isPaused(), taskInfo.getTableName());
    		} catch (Exception e) {
    			throw ExceptionUtil.wrap(e);
    		}
    	});
    }
    
    private final String accountId;
    private final String tenantId;
    private ShardTaskRuntime(String accountId, String tenantId) {
    	this.accountId = accountId;
    	this.tenantId = tenantId;
    }
    
    private String getOriginalTableName(String name) {
		// The last '$' decides the cut, so "t_a$b$3" gives "t_a$b"; a name without '$' comes back
		// unchanged.
		int index = name.lastIndexOf('$');
		if(index != -1) {
			return name.substring(0, index);
		}
		return name;
    }

    /**
     * Shared by the notifier listener thread and request threads, hence concurrent maps; keys are
     * lowercased table names.
     */
    private volatile Map<String, Boolean> pausedMap = new ConcurrentHashMap<String, Boolean>();
    private volatile Map<String/*name*/, Boolean> interruptedMap = new ConcurrentHashMap<String, Boolean>();

    public void fireLimitTaskPaused(boolean paused, String tableName) {
    	//立即设置当前节点状态, 以免广播消息延迟导致task paused check失败
    	setTaskPausedCurrentNode(paused, tableName);
    	// The notice carries the lowercased name; other nodes store it through the listener in the
    	// static block.
    	ShardTaskPausedNotifier.fireLimitTaskPaused(tableName.toLowerCase(), paused);
    }
    
    /**
     * set paused
     * @param paused
     * @param tableName
     * @return
     */
    public String setTaskPausedCurrentNode(boolean paused, String tableName) {
        // Only lowercased, not stripped, so the flag must be set under the base table name for
        // lookups of "$" names to find it.
        pausedMap.put(tableName.toLowerCase(), paused);
        log.info("setTablePaused " + tableName + " paused=" + paused);
        return tableName;
    }

    /**
     * 设置taskInterrupted
     *
     * @param interrupted
     * @param tableName
     */
    public String setTaskInterruptedCurrentNode(boolean interrupted, String tableName) {
    	interruptedMap.put(tableName.toLowerCase(), interrupted);
        log.info("setTaskInterruptedCurrentNode " + tableName + " interrupted=" + interrupted);
        return tableName;
    }

    /**
     * 是否运行Paused
     *
     * @param tableName
     * @return
     */
    public boolean isTaskPaused(String tableName) {
    	// An empty map answers false at once without building the lookup key.
    	if(pausedMap.isEmpty()) return false;
    	if(tableName != null) {
    		Boolean isPaused = pausedMap.get(getOriginalTableName(tableName).toLowerCase());
    		return null == isPaused ? false : isPaused;
    	}
        return false;
    }

    /**
     * 是否运行中是否中止
     *
     * @param tableName
     * @return
     */
    public boolean isTaskInterrupted(String tableName) {
    	if(interruptedMap.isEmpty()) return false;
    	if(tableName != null) {
    		// Same lookup as isTaskPaused: "T_X$5" reads the entry for "t_x", and a missing entry
    		// counts as false.
    		Boolean isInterrupted = interruptedMap.get(getOriginalTableName(tableName).toLowerCase());
    		return null == isInterrupted ? false : isInterrupted.booleanValue();
    	}
        return false;
    }
    
    @Override
    public String toString() {
    	return "tenantId=" + tenantId + ", accountId=" + accountId;
    }
}
