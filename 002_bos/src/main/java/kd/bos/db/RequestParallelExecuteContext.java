/*
 * Carries the calling thread's RequestContext and archive route onto worker threads of a parallel
 * query. init runs on the calling thread and fails if no context exists; setup runs on a worker,
 * installing and binding that context and re-establishing an effective archive route; clear resets
 * the worker's context to null and closes the route. Reflection setup failures are only logged, so
 * the class still loads.
 */
package kd.bos.db;

import java.lang.reflect.Method;

import kd.bos.bundle.Resources;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.ParallelExecuteContext;

class RequestParallelExecuteContext implements ParallelExecuteContext
{
    private static Log logger = LogFactory.getLog(RequestParallelExecuteContext.class);
    private static Class<?> requestContextCls;
    private static Method requestContext_get;
    private static Method requestContext_set;
    private static Class<?> requestContextThreadBinder;
    private static Method requestContextThreadBinder_bind;
    private static final Object[] nullParameters;

    static
    {
        try
        {
            requestContextCls = Class.forName("kd.bos.context.RequestContext");
            requestContext_get = requestContextCls.getMethod("get");
            requestContext_set = requestContextCls.getMethod("set", requestContextCls);
            requestContext_get.setAccessible(true);
            requestContext_set.setAccessible(true);

            requestContextThreadBinder = Class.forName("kd.bos.context.RequestContextThreadBinder");
            requestContextThreadBinder_bind = requestContextThreadBinder.getMethod("bind", requestContextCls);
            requestContextThreadBinder_bind.setAccessible(true);
        }
        catch (Exception e)
        {
            logger.error(e);
        }

        // A one-element array holding null, so reflective set receives a single null argument;
        // passing null itself would mean no arguments and fail for a one-parameter method.
        nullParameters = new Object[1];
    }

    private Object rc;
    private ArchiveRoute ar;

    public void init()
    {
        try
        {
            rc = requestContext_get.invoke(null);
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        if (rc == null)
        {
            IllegalThreadStateException e = new IllegalThreadStateException(Resources.get("bos-dbengine",
                    "RequestParallelExecuteContext_0", "RequestContext为空，请检查线程环境是否正确。", new Object[]{}));
            logger.error(e);
            throw e;
        }
    }

    public void setup()
    {
        try
        {
            requestContext_set.invoke(null, rc);
            requestContextThreadBinder_bind.invoke(null, rc);
            // ArchiveRoute.get() is read only after the context is installed on this thread; an
            // effective route is re-mapped here and kept for clear, a non-effective one is dropped
            // so clear closes nothing.
            ar = ArchiveRoute.get();
            if (ar != null)
            {
                if (ar.isEffective())
                {
                    ar = ArchiveRoute.mapRoute(ar.getRouteKey(), ar.getArchiveRouteKey());
                }
                else
                {
                    ar = null;
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    public void clear()
    {
        try
        {
            requestContext_set.invoke(null, nullParameters);
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        finally
        {
            // In finally, so the route is closed even when resetting the context fails.
            if (ar != null)
            {
                ar.close();
            }
        }
    }

    /**
     * True only if this thread's route is effective, its route key equals dbRoute and its archive
     * key differs: with keys "a" and "a_arc", dbRoute "a" gives true while "a_arc" gives false.
     */
    @Override
    public boolean useArchiveRoute(String dbRoute)
    {
        ArchiveRoute ar = ArchiveRoute.get();
        if (ar != null && ar.isEffective() && dbRoute.equals(ar.getRouteKey())
                && !dbRoute.equals(ar.getArchiveRouteKey()))
            return true;
        return false;
    }

    @Override
    public boolean writtenInTX(String routeKey, String querySQL)
    {
        // A missing SQL counts as written in the transaction; outside a transaction the result is
        // false, and inside one the SQL's tables are checked against TX.__canQueryOnReadOnlyDB for
        // the current tenant and account.
        if (querySQL == null)
            return true;
        if (TX.inTX()){
            RWTableInfo tableInfo = RWTableInfo.parseRWTableInfo(querySQL);
            RequestContextInfo contextInfo = RequestContextInfo.get();
            return !TX.__canQueryOnReadOnlyDB(contextInfo.getTenantId(), routeKey, contextInfo.getAccountId(),
                    tableInfo.getAllTables().toArray(new String[tableInfo.getAllTables().size()]));
        }
        return false;
    }
}
