package kd.bos.db.datasource;

import kd.bos.dc.api.model.Account;

public interface ConfiguredDataSource {

    /**
     * 根据租户id和账套id，获取扩展的账套信息
     * @param tenantId
     * @param accountId
     * @return
     */
    Account getExtendAccount(String tenantId, String accountId);

    /**
     * True only when at least one account was loaded.
     */
    boolean hasConfiguredDataSource();
}
