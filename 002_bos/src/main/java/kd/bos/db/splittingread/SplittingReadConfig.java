/*
 * Holds the process-wide switches for read splitting, each refreshed by a configuration observer
 * set up in the static block, and answers per-request questions about them. Account-level state
 * comes from tenant events, which add or remove a tenant#account key in an off-set.
 * isSplittingReadEnable combines that set with the global switch, using the current request
 * context. Table allow-lists are kept per account, whitelisted keys gate read contexts, and the
 * temp-table strategy is read by ThreadReadWriteContext.
 */
package kd.bos.db.splittingread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.ConfigurationUtil;
import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ConcurrentHashSet;

public class SplittingReadConfig {

    /**
     * Maps an account id to its permitted original table names; an account with no entry may use
     * split reads on any table. The whole map is replaced on each config change.
     */
    private static Map<String, Set<String>> allowSplittingReadTableMap = new HashMap<>();

    /**
     * Holds keys of the form tenantId#accountId for accounts whose own settings turn read
     * splitting off.
     */
    private static Set<String> turnOffAccountSet = new ConcurrentHashSet();

    private static boolean splittingReadEnable = true;

    private static boolean splittingAutoReadWrite = false;

    private static boolean splittingLogConnection = false;

    // whiteset
    private static Set<String> enableKeyWhiteSet = new ConcurrentHashSet();

    private static TempTableInReadWriteContextStrategy tempTableInReadWriteContextStrategy;

    static {

        // The lambda maps each configured name to itself, so every listed table is kept as one
        // lowercased entry.
        ConfigurationUtil.observeString("db.splittingread.tables", "",
            (value) -> allowSplittingReadTableMap = fromConfigString(value, table -> new String[] {table}));

        ConfigurationUtil.observeBoolean("db.splittingread.enable", splittingReadEnable,
            (value) -> splittingReadEnable = value);

        ConfigurationUtil.observeBoolean("db.splittingread.autoreadwrite", splittingAutoReadWrite,
            (value) -> splittingAutoReadWrite = value);

        ConfigurationUtil.observeBoolean("db.splittingread.logconnection", splittingLogConnection,
            (value) -> splittingLogConnection = value);

        ConfigurationUtil.observeString("db.splittingread.whitelist", "", (value) -> {
            // Each comma-separated entry is trimmed and lowercased to match isEnableReadWrite,
            // which lowercases the key it checks. The set is filled before it is assigned, so it
            // replaces the old one whole.
            final String[] whiteList = value.split(",");
            final ConcurrentHashSet<String> set = new ConcurrentHashSet<>();
            for (String s : whiteList) {
                set.add(s.trim().toLowerCase());
            }
            enableKeyWhiteSet = set;
        });

        // Any value other than read_force, ignoring case, selects WRITE_FORCE.
        ConfigurationUtil.observeString("db.splittingread.temptablestrategy",
            TempTableInReadWriteContextStrategy.WRITE_FORCE.getValue(), (value) -> {
                // 只有读强制的时候为读模式，默认写模式
                if (TempTableInReadWriteContextStrategy.READ_FORCE.getValue().equalsIgnoreCase(value)) {
                    tempTableInReadWriteContextStrategy = TempTableInReadWriteContextStrategy.READ_FORCE;
                } else {
                    tempTableInReadWriteContextStrategy = TempTableInReadWriteContextStrategy.WRITE_FORCE;
                }
            });

        // Account add and remove events only call DiscardUtil.discard; a tenant change re-applies
        // each account's own splitting-read flag through turnAccount.
        TenantListenerManager.addTenantListener(new TenantListener() {
            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
                DiscardUtil.discard();
            }

            @Override
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
                DiscardUtil.discard();
            }

            @Override
            public void onTenantChanged(TenantListenerInfo tenantListenerInfo) {
                for (Account account : tenantListenerInfo.getAccountList()) {
                    turnAccount(account);
                }
            }
        });
    }

    /**
     * A true flag removes the tenant#account key and a false flag adds it, so repeating a call for
     * the same account leaves the set unchanged.
     */
    public static void turnAccount(Account account) {
        String key = account.getTenantId() + "#" + account.getAccountId();
        if (account.isSplittingRead()) {
            turnOffAccountSet.remove(key);
        } else {
            turnOffAccountSet.add(key);
        }
    }

    /**
     * Example: "a1 = T1, t2;a2=;a3" gives a1 -> {t1, t2}, a2 -> {} and no entry for a3. A later
     * entry for the same account replaces the earlier one.
     */
    private static Map<String, Set<String>> fromConfigString(String v, GetTables gt) {
        // v is account1=table1,table2;account2=;account3=table1,table2...
        // ';' is account delimiter;
        // ',' after '=' is table delimiter; if nothing after '=' then disable all tables;
        // entries without '=' are ignored, so that account stays unconfigured;

        final Map<String, Set<String>> map = new HashMap<>();

        if (v == null || v.length() <= 0)
            return map;

        final String[] ss = v.split(";");
        for (String s : ss) {

            s = s.trim();

            final int i = s.indexOf('=');

            if (i == -1)
                continue;

            final String accountId = s.substring(0, i).trim();

            if (accountId.length() <= 0)
                continue;

            // An empty table part after '=' maps the account to an empty set, which makes
            // allowSplittingRead refuse every named table.
            if (s.endsWith("=")) {
                map.put(accountId, new HashSet<>());
            } else {
                final String[] items = s.substring(i + 1).split(",");

                final Set<String> set = new HashSet<>(items.length);

                for (String name : items) {
                    for (String table : gt.tables(name.trim().toLowerCase())) {
                        set.add(table);
                    }
                }

                map.put(accountId, set);
            }
        }

        return map;
    }

    /**
     * Returns true when the account has no entry or its set holds '*'. Otherwise every table's
     * original name, as given by TableName, must be in the set. Example: with set {t1}, tables t1
     * and t2 give false at t2, and an empty tables argument gives true.
     */
    public static boolean allowSplittingRead(String accountId, String... tables) {

        final Set<String> set = allowSplittingReadTableMap.get(accountId);

        // no config, allow all;
        if (set != null) {
            // special token '*'
            if (set.contains("*"))
                return true;

            // at least one table not in splittingRead table set, then can not allow splitting read.
            for (String table : tables) {
                // check split table for read
                if (!set.contains(TableName.of(table).getOriginalName())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Requires the global switch and that the current request's tenant#account key is not in the
     * off-set. RequestContextInfo is read on every call.
     */
    public static boolean isSplittingReadEnable() {

        if (splittingReadEnable) {
            final RequestContextInfo rc = RequestContextInfo.get();

            final String key = rc.getTenantId() + "#" + rc.getAccountId();

            return !turnOffAccountSet.contains(key);

        } else {
            return false;
        }
    }

    /**
     * Both the auto read-write switch and isSplittingReadEnable must hold.
     */
    public static boolean isSplittingAutoReadWrite() {

        return splittingAutoReadWrite && isSplittingReadEnable();
    }

    @Deprecated
    public static boolean isSplittingLogConnection() {

        return splittingLogConnection && isSplittingReadEnable();
    }

    /**
     * 申请读从模式 需要开启读从分离功能，白名单控制生效，否则申请的为常规模式。 如果硬编码申请，需要额外确定业务的一致性
     *
     * @param key
     * @return
     */
    public static boolean isEnableReadWrite(String key) {
        //默认不支持
        if (key == null) {
            return false;
        }
        // Matching ignores case because the whitelist entries were stored lowercased.
        return enableKeyWhiteSet.contains(key.toLowerCase());
    }

    public static TempTableInReadWriteContextStrategy getTempTableInReadWriteContextStrategy() {
        return tempTableInReadWriteContextStrategy;
    }

    @FunctionalInterface
    private interface GetTables {
        String[] tables(String tableName);
    }

    /**
     * WRITE_FORCE allows temp tables in every read-write context; READ_FORCE allows them only in
     * write mode, as checked by ThreadReadWriteContext.isAllowUseTempTable.
     */
    enum TempTableInReadWriteContextStrategy {
        // default
        WRITE_FORCE("write_force"), READ_FORCE("read_force");

        /**
         * return the value of this strategy
         */
        private String value;

        TempTableInReadWriteContextStrategy(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

    }

}
