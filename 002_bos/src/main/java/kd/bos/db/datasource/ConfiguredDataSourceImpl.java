/*
 * Loads extra account definitions from a system property once, when the object is built, and
 * serves lookups by tenant and account id.
 */
package kd.bos.db.datasource;

import java.util.HashMap;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 自定义数据源
 *
 */
public class ConfiguredDataSourceImpl implements ConfiguredDataSource {
    private static final String configKey = "db.datasource.customFromConfig";
    private static final Log log = LogFactory.getLog(ConfiguredDataSourceImpl.class);

    private HashMap<String, Account> accountMap = new HashMap<>();

    /**
     * The constructor is protected, and ConfiguredDataSources holds the single shared instance.
     */
    protected ConfiguredDataSourceImpl() {
        String config = System.getProperty(configKey);
        initAccountMap(config);
    }

    private void initAccountMap(String text) {
        // With the property unset the map stays empty, so hasConfiguredDataSource is false and
        // every lookup returns null.
        if(text != null) {
            ConfiguredDataSourceParserBuilder builder = new ConfiguredDataSourceParserBuilder();
            builder.setText(text);
            try {
                ConfiguredDataSourceParser parser = builder.build();
                List<Account> accounts = parser.parse();
                HashMap<String, Account> map = new HashMap<>();
                for (Account account : accounts) {
                    // Keys join tenant and account id with '#': tenant t1 and account a2 give
                    // "t1#a2", and a later duplicate replaces the earlier one.
                    String key = account.getTenantId() + '#' + account.getAccountId();
                    map.put(key, account);
                }
                accountMap = map;
            } catch(Exception exception) {
                log.error("custom datasource config error: " + exception.getMessage(), exception);
                // Any parse failure is logged and leaves the map empty rather than partly filled.
                accountMap.clear();
            }
        }
    }

    @Override
    public Account getExtendAccount(String tenantId, String accountId) {
        String key = tenantId + '#' + accountId;
        return accountMap.get(key);
    }

    @Override
    public boolean hasConfiguredDataSource() {
        return !accountMap.isEmpty();
    }
}
