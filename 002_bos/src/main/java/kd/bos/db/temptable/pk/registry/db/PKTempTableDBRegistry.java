/*
 * Maps each tenant and account pair to a table-name suffix, obtained by registering the current
 * instance through DBInstanceTable, and answers registry queries by looping over every account of
 * the current environment. The singleton fills the suffix cache in its constructor, and only when
 * the configured registry type is db. getTableNameSuffix then reads that cache using the request
 * context's tenant and account, and retries registration once when the cached value is the error
 * marker. regist and unRegist do nothing here, because instance and table records are kept per
 * account in DBInstanceTable. getCrashInstancesClear merges each instance's heartbeats across all
 * accounts and returns cleanup entries for instances whose newest heartbeat is older than the
 * configured timeout.
 */
package kd.bos.db.temptable.pk.registry.db;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.PKTempTableAccountUtils;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class PKTempTableDBRegistry implements PKTempTableRegistry {
    public static final String SUFFIX_DELIM = "_";
    private static final String ERROR_SUFFIX = "ERROR";

    /**
     * The field is volatile so that double-checked locking in getInstance publishes a fully built
     * registry. The second null check inside the lock stops two threads from both running the
     * constructor, which registers every account.
     */
    private static volatile PKTempTableDBRegistry INSTANCE = null;
    private static final Log log = LogFactory.getLog(PKTempTableDBRegistry.class);
    public static PKTempTableDBRegistry getInstance(){
        if(INSTANCE == null) {
            synchronized(PKTempTableDBRegistry.class) {
                if(INSTANCE == null) {
                    INSTANCE = new PKTempTableDBRegistry();
                }
            }
        }
        return INSTANCE;
    }
    // key: tenantId + '#' + accountId
    private static final Map<String, String> accountSuffixMap = new ConcurrentHashMap<>();
    /**
     * Keeps the raw over-long registration result for each account key, so the exception thrown in
     * getTableNameSuffix can report it.
     */
    private static final Map<String, String> accountRegistErrorMessageMap = new ConcurrentHashMap<>();
    private PKTempTableDBRegistry(){
        if(PKTempTableConfig.getRegistryType() == RegistryType.db){
            List<Account> accountList = PKTempTableAccountUtils.getAllAccountsOfCurrentEnv();
            for(Account account : accountList){
                registInstanceTableNameSuffix(account);
            }
        }
    }
    private String registInstanceTableNameSuffix(Account account){
        String suffix = SUFFIX_DELIM + DBInstanceTable.addCurrentInstance(account);
        String accountKey = account.getTenantId() + '#' + account.getAccountId();
        // A result longer than six characters (suffix length over 7) is treated as an error
        // message, not a suffix. For example, "_" + "a1b2c3" has length 7 and is kept, while "_"
        // plus a 30-character message goes into the error map and is replaced by ERROR. The cache
        // entry is written either way and overwrites any earlier value.
        if(suffix.length() > SUFFIX_DELIM.length() + 6){
            accountRegistErrorMessageMap.put(accountKey,suffix);
            suffix = ERROR_SUFFIX;
        }
        accountSuffixMap.put(accountKey,suffix);
        return suffix;
    }
    /**
     * 获取临时表后缀
     */
    @Override
    public String getTableNameSuffix() {
        RequestContextInfo rc = RequestContextInfo.get();
        // 使用 tenantId + accountId 作为 key，同一账套共享同一个后缀
        String accountKey = rc.getTenantId() + '#' + rc.getAccountId();
        // An account with no cached entry yields null, which passes the ERROR check and is
        // returned unchanged.
        String suffix = accountSuffixMap.get(accountKey);
        if(ERROR_SUFFIX.equals(suffix)){
            // Retries registration once, looking the account up by id. A second ERROR throws,
            // carrying the message saved by the latest failed attempt.
            suffix = registInstanceTableNameSuffix(AccountUtils.getAccountById(rc.getAccountId()));
            if(ERROR_SUFFIX.equals(suffix)){
                throw new RuntimeException("PKTempTableDBRegistry getTableNameSuffix failed: " + accountRegistErrorMessageMap.get(accountKey));
            }
        }
        return suffix;
    }
    @Override
    public void regist(PKTempTablePooledObject pkTempTable) {}
    @Override
    public void unRegist(PKTempTablePooledObject pkTempTable) {}

    @Override
    public List<String> getRegistInstances() throws Exception {
        List<String> ret = new ArrayList<>();
        List<Account> accountList = PKTempTableAccountUtils.getAllAccountsOfCurrentEnv();
        for(Account account : accountList){
            // Results from all accounts are concatenated without removing duplicates, so an
            // instance registered in several accounts appears once per account.
            ret.addAll(DBInstanceTable.getInstances(account));
        }
        return ret;
    }

    @Override
    public List<PKTempTablePooledObject> getRegistPKTempTables(String instanceId) {
        List<PKTempTablePooledObject> ret = new ArrayList<>();
        List<Account> accountList = PKTempTableAccountUtils.getAllAccountsOfCurrentEnv();
        for(Account account : accountList){
            ret.addAll(DBInstanceTable.getInstanceExistsPKTempTable(account,instanceId));
        }
        return ret;
    }

    @Override
    public void unRegistInstance(String instanceId) {
        List<Account> accountList = PKTempTableAccountUtils.getAllAccountsOfCurrentEnv();
        for(Account account : accountList){
            DBInstanceTable.removeInstance(account,instanceId);
        }
    }

    @Override
    public void heartbeat() {
        List<Account> accountList = PKTempTableAccountUtils.getAllAccountsOfCurrentEnv();
        for(Account account : accountList){
            DBInstanceTable.updateInstanceHeartbeatTime(account);
        }
    }
    public List<DBInstanceClear> getCrashInstancesClear() {
        int timeoutMinute = this.checkAndGetTimeOutMinute();
        List<Account> accountList = PKTempTableAccountUtils.getAllAccountsOfCurrentEnv();
        List<DBInstanceClear> allDBInstance = new LinkedList<>();
        Map<String, LocalDateTime> instanceLastHeartbeatTime = new HashMap<>();
        for(Account account : accountList){
            List<DBRegistryInstanceHeartbeat> instances = DBInstanceTable.getDBRegistryInstances(account);
            for(DBRegistryInstanceHeartbeat instance : instances){
                LocalDateTime currentAccountLastHeartbeatTime = instance.getLastHeartbeatTime();
                // A missing heartbeat is skipped unless the configuration enables clearing old
                // instances. In that case it is backdated by the timeout plus 10 minutes: with a
                // 6-minute timeout it becomes 16 minutes ago, so it counts as crashed unless
                // another account holds a newer heartbeat for the same instance.
                if (currentAccountLastHeartbeatTime == null) {
                    log.warn("Instance: " + instance.getInstanceId() + " get lastHeartbeatTime is null");
                    if (!PKTempTableConfig.isClearOldDBRegistryInstance()) {
                        continue;
                    }
                    currentAccountLastHeartbeatTime = LocalDateTime.now().plusMinutes((timeoutMinute + 10) * -1);
                }
                //获取该Account上该实例已注册的PKTempTable
                List<PKTempTablePooledObject> objs = DBInstanceTable.getInstanceExistsPKTempTable(account,instance.getInstanceId());
                // One cleanup entry is built for each account and instance before crash status is
                // known. Entries for live instances are filtered out at the end.
                DBInstanceClear clear = new DBInstanceClear(account);
                clear.putInstancesObjects(instance.getInstanceId(), objs);
                allDBInstance.add(clear);
                //更新各节点所有账套中最后心跳时间
                LocalDateTime lastHeartbeatTime = instanceLastHeartbeatTime.get(instance.getInstanceId());
                if(lastHeartbeatTime == null){
                    instanceLastHeartbeatTime.put(instance.getInstanceId(), currentAccountLastHeartbeatTime);
                }else{
                    if(currentAccountLastHeartbeatTime.isAfter(lastHeartbeatTime)){
                        instanceLastHeartbeatTime.put(instance.getInstanceId(), currentAccountLastHeartbeatTime);
                    }
                }
            }
        }
        Set<String> crashInstanceIds = new HashSet<>(instanceLastHeartbeatTime.size());
        // The cutoff is now minus timeoutMinute. For example, a heartbeat of 2 minutes times an
        // interval of 3 gives 6, so an instance whose newest heartbeat is 7 minutes old is
        // crashed, and one at 5 minutes is not.
        LocalDateTime timeout = LocalDateTime.now().plusMinutes(timeoutMinute * -1);
        instanceLastHeartbeatTime.forEach((k, v) -> {
            if (v.isBefore(timeout)) {
                crashInstanceIds.add(k);
            }
        });
        if(crashInstanceIds.isEmpty()){
            // When no instance passed the cutoff, returns an immutable empty list and skips the
            // per-entry filtering.
            return Collections.emptyList();
        }
        List<DBInstanceClear> result = new ArrayList<>(allDBInstance.size());
        for(DBInstanceClear item : allDBInstance){
            // Each entry is narrowed using the set of crashed ids and is kept only if hasCrashNode
            // still reports a crashed instance.
            item.removeOnlineInstance(crashInstanceIds);
            if(item.hasCrashNode()){
                result.add(item);
            }
        }
        return result;
    }
    private int checkAndGetTimeOutMinute(){
        // The timeout in minutes is the heartbeat period times the cycle count. A zero or negative
        // product, for example heartbeatMinute 0, throws with both settings in the message.
        int timeoutMinute = PKTempTableConfig.getHeartbeatMinute() * PKTempTableConfig.getTimeoutCycleInterval();
        if(timeoutMinute <= 0){
            throw new RuntimeException("PKTempConfig error,heartbeatMinute=" + PKTempTableConfig.getHeartbeatMinute() + ",timeoutCycleInterval=" + PKTempTableConfig.getTimeoutCycleInterval());
        }
        return timeoutMinute;
    }
}
