/*
 * Turns configuration text into the accounts that ConfiguredDataSourceImpl indexes.
 */
package kd.bos.db.datasource;

import java.util.List;

import kd.bos.dc.api.model.Account;

public interface ConfiguredDataSourceParser {

    /**
     * 获取账套信息
     * @return
     */
    List<Account> parse();
}
