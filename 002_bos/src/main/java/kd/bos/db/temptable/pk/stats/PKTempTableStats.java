/*
 * Keeps process-wide counters for borrowing and releasing pooled temp tables in static fields,
 * changed through paired increment and decrement methods. The borrowed, released, unRelease and
 * uncheck counters are atomics, so threads update them without locking. It also reports live pool
 * totals read from PKTempTablePoolFactory, and lists instance rows from t_pktemp_instance across
 * every account.
 */
package kd.bos.db.temptable.pk.stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.PKTempTableAccountUtils;
import kd.bos.db.temptable.pk.pool.PKTempTablePool;
import kd.bos.db.temptable.pk.pool.PKTempTablePoolFactory;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * 临时表使用统计 记录申请与释放次数
 *
 */
public class PKTempTableStats {
    /**
     * Logs go to the shared "DB" logger, not to one named after this class.
     */
    private static final Log log = LogFactory.getLog("DB");
    private static final String SQL_QUERY_INSTANCE = "select FInstanceId,FTableSuffix,FCreateTime from t_pktemp_instance";
    /**
     * 申请次数
     */
    private static AtomicLong borrowed = new AtomicLong(0);

    /**
     * 释放次数
     */
    private static AtomicLong released = new AtomicLong(0);

    /**
     * 当前未释放个数
     */
    private static AtomicLong unRelease = new AtomicLong(0);
    /**
     * 检测任务遗留的对象数
     */
    private static AtomicInteger uncheck = new AtomicInteger(0);
    /**
     * 对象超时数(可能导致临时表资源泄露)
     */
    private static int timeout = 0;
    /**
     * 已清理过临时表资源的实例编号：申请次数，释放次数，锁定次数
     */
    private static Map<String, Integer[]> crashNode = new HashMap<>(8);
    
    public static long getBorrowed(){
    	return borrowed.get();
    }

    public static void incBorrowed() {
    	borrowed.incrementAndGet();
    }
    public static void decBorrowed(){
        borrowed.decrementAndGet();
    }

    public static long getReleased() {
        return released.get();
    }

    public static void incReleased(){
        released.incrementAndGet();
    }
    public static void decReleased(){
        released.decrementAndGet();
    }
    public static long getUnRelease(){
        return unRelease.get();
    }

    public static void incUnReleased(){
        unRelease.incrementAndGet();
    }

    public static void decUnReleased(){
        unRelease.decrementAndGet();
    }

    public static int getUncheck(){
        return uncheck.get();
    }

    public static void incUncheck(){
        uncheck.incrementAndGet();
    }

    public static void decUncheck(){
        uncheck.decrementAndGet();
    }

    /**
     * Sums getTotalNum over all pools the factory currently returns. It is recomputed on each call
     * rather than cached.
     */
    public static int getPoolTotal(){
        int total=0;
        List<PKTempTablePool> list=PKTempTablePoolFactory.getPools();
        for(PKTempTablePool pkTempTablePool:list){
            total +=pkTempTablePool.getTotalNum();
        }
        return total;
    }
    public static void incTimeout(){
        timeout++;
    }
	public static int getTimeout() {
		return timeout;
	}
	/**
	 * Returns the map itself, so callers see the stored entries and can change them.
	 */
	public static Map<String, Integer[]> getCrashNode() {
		return crashNode;
	}

    /**
     * Works like getPoolTotal, but sums getActiveNum across the pools.
     */
    public static int getUsedInPool(){
        int total=0;
        List<PKTempTablePool> list=PKTempTablePoolFactory.getPools();
        for(PKTempTablePool pkTempTablePool:list){
            total +=pkTempTablePool.getActiveNum();
        }
        return total;
    }
    
    /**
     * For each account, sets up that account's request context and a new transaction, then reads
     * every instance-table row from basedata. Each row becomes a map with the keys instanceId,
     * tableSuffix and createTime.
     */
    public static List<Map<String,Object>> getPKTempInstanceInDB(){
        List<Map<String,Object>> ret = new ArrayList<Map<String,Object>>(20);
        List<Account> accountList = PKTempTableAccountUtils.getAllAccountsOfCurrentEnv();
        for (Account account : accountList) {
            RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
            // Both resources are closed after each account, so every account is queried in its own
            // context and transaction.
            try(AutoCloseable requestScope = rc.setupThreadRequestContext();
                TXHandle txHandle = TX.requiresNew()){
                DB.query(DBRoute.basedata, NoShardingHint.genNoShardingSQL(SQL_QUERY_INSTANCE), rs -> {
	    			while(rs.next()){
                        Map<String,Object> retMap = new HashMap<String,Object>(3);
                        retMap.put("instanceId", rs.getString("FInstanceId"));
                        retMap.put("tableSuffix", rs.getString("FTableSuffix"));
                        // createTime is read as a string, so the map holds the driver's text form
                        // of the timestamp.
                        retMap.put("createTime", rs.getString("FCreateTime"));
                        ret.add(retMap);
                    }
	    			return null;
                });
            } catch (Exception e) {
                // A failing account is logged and skipped. Rows already collected from other
                // accounts remain, and the method still returns normally.
                log.error("query PKTempInstance error,"+account.toString()+",error massage: " + e.getMessage());
            }
        }
        return ret;
	}
}
