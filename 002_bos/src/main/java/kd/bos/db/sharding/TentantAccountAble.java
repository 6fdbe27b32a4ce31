/*
 * Builds the key "tenantId#accountId" from the current request context, for example "t1#a1"; the
 * per-tenant-account maps use it.
 */
package kd.bos.db.sharding;

import kd.bos.db.RequestContextInfo;

public interface TentantAccountAble {
    /**
     * 获取TentantAccount的key
     * @return
     */
    default String getTentantAccountKey() {
        RequestContextInfo rc = RequestContextInfo.get();
        return rc.getTenantId() + '#' + rc.getAccountId();
    }
}
