package kd.bos.fileservice;

import kd.bos.context.RequestContext;
import kd.bos.util.ConfigurationUtil;

/**
 * Reads file-service settings per tenant. A tenant's property is the setting named
 * "&lt;tenantId&gt;.&lt;key&gt;".
 */
public class FileServiceFactory {

    /**
     * Returns the value of key for the tenant of the current request context, or null when the
     * thread has no tenant or the tenant has no such property.
     */
    public static String getPropertyByTenant(String key) {
        RequestContext rc = RequestContext.get();
        if (rc == null || rc.getTenantId() == null) {
            return null;
        }
        return ConfigurationUtil.getString(rc.getTenantId() + "." + key, null);
    }
}
