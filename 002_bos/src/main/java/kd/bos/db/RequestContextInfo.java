/*
 * Reaches kd.bos.context.RequestContext through reflection, with every method looked up once at
 * class init. get() caches per thread a snapshot of the current context's tenant and account ids,
 * and setupThreadRequestContext installs a new context carrying those ids, returning a closeable
 * that restores the previous one. The usual order is get() on the calling thread, then
 * setupThreadRequestContext on the thread that must run with the same ids.
 */
package kd.bos.db;

import java.lang.reflect.Method;

import kd.bos.bundle.Resources;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.exception.ExceptionUtil;

public class RequestContextInfo
{
    private static Method requestContext_get;
    private static Method requestContext_set;
    private static Method requestContext_setTenantId;
    private static Method requestContext_getTenantId;
    private static Method requestContext_setAccountId;
    private static Method requestContext_getAccountId;
    private static Method requestContext_createAndSet;
    private static Method requestContext_getSetStack;
    private static final ThreadLocal<RequestContextInfo> th = ThreadLocals.create();

    /**
     * An exception thrown here fails class initialization, so every later use of this class fails
     * as well.
     */
    static
    {
        try
        {
            Class<?> requestContextCls = Class.forName("kd.bos.context.RequestContext");
            requestContext_getTenantId = requestContextCls.getMethod("getTenantId");
            requestContext_getAccountId = requestContextCls.getMethod("getAccountId");
            requestContext_setTenantId = requestContextCls.getMethod("setTenantId", String.class);
            requestContext_setAccountId = requestContextCls.getMethod("setAccountId", String.class);
            requestContext_get = requestContextCls.getMethod("get");
            requestContext_set = requestContextCls.getMethod("set", requestContextCls);
            requestContext_createAndSet = requestContextCls.getMethod("create", boolean.class);
            requestContext_getSetStack = requestContextCls.getMethod("getSetStack");

            requestContext_getTenantId.setAccessible(true);
            requestContext_getAccountId.setAccessible(true);
            requestContext_setTenantId.setAccessible(true);
            requestContext_setAccountId.setAccessible(true);
            requestContext_get.setAccessible(true);
            requestContext_set.setAccessible(true);
            requestContext_createAndSet.setAccessible(true);
            requestContext_getSetStack.setAccessible(true);
        }
        catch (Exception e)
        {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    public static RequestContextInfo get()
    {
        try
        {
            Object rc = requestContext_get.invoke(null);
            if (rc == null)
            {
                throw new IllegalThreadStateException(Resources.get("bos-dbengine", "RequestContextInfo_0",
                        "RequestContext为空，请检查线程环境是否正确。", new Object[] {}));
            }
            RequestContextInfo ret = th.get();
            // The cache is checked by identity: a new context object on the thread rebuilds the
            // snapshot even if its ids are unchanged.
            if (ret == null || ret.rc != rc)
            {
                ret = new RequestContextInfo((String) requestContext_getTenantId.invoke(rc),
                        (String) requestContext_getAccountId.invoke(rc));
                ret.rc = rc;
                th.set(ret);
            }
            return ret;
        }
        catch (Exception e)
        {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    public static Object getRequestContext(){
        try
        {
            return requestContext_get.invoke(null);
        }
        catch (Exception e)
        {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    public static String getRequestContextSetStack(){
        try
        {
            return (String)requestContext_getSetStack.invoke(null);
        }
        catch (Exception e)
        {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    /**
     * Set only by get(); instances made directly through the constructor keep it null.
     */
    private Object rc;
    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId)
    {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId()
    {
        return tenantId;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public AutoCloseable setupThreadRequestContext()
    {
        try
        {
            // The current context is captured before create replaces it, so the returned closeable
            // can put it back.
            Object oldRequestContext = requestContext_get.invoke(null);
            Object rc = requestContext_createAndSet.invoke(null, Boolean.TRUE);
            requestContext_setTenantId.invoke(rc, tenantId);
            requestContext_setAccountId.invoke(rc, accountId);
            // Restores whatever was there before, including null when the thread had no context.
            return () -> requestContext_set.invoke(null, oldRequestContext);
        }
        catch (Exception e)
        {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    @Override
    public String toString()
    {
        // Produces "tenant#account", for example "t1#a1".
        return tenantId + "#" + accountId;
    }
}
