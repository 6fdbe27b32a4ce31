/*
 * Registers itself with a DelegateConnection when created and, on close, runs its
 * beforeReleaseListener only when removeReleaseResource returns true.
 */
package kd.bos.db;

import java.sql.SQLException;

import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.xdb.exception.ExceptionUtil;

public final class QueryResource implements AutoCloseable
{
    private final DelegateConnection con;
    private final String name;
    private final AutoCloseable beforeReleaseListener;
    private String traceStack;

    public QueryResource(DelegateConnection con, String name, AutoCloseable beforeReleaseListener)
    {
        this.con = con;
        this.name = name;
        this.beforeReleaseListener = beforeReleaseListener;
        this.con.addReleaseResource(this);
    }

    public String getName()
    {
        return name;
    }

    public AutoCloseable getBeforeReleaseListener()
    {
        return beforeReleaseListener;
    }

    @Override
    public void close()
    {
        // Deregistering first means the listener runs only when this call removed the
        // registration.
        if (con.removeReleaseResource(this))
        {
            try
            {
                beforeReleaseListener.close();
            }
            catch (Exception e)
            {
                throw ExceptionUtil.asRuntimeException(e);
            }
        }
    }

    public void closeWithConnection()
    {
        if (con.removeReleaseResource(this))
        {
            try
            {
                beforeReleaseListener.close();
            }
            catch (Exception e)
            {
                // Listener failures are rethrown unchecked, but the finally block still closes the
                // connection first.
                throw ExceptionUtil.asRuntimeException(e);
            }
            finally
            {
                try
                {
                    con.close();
                }
                catch (SQLException e)
                {
                    // A SQLException from closing the connection is discarded so it cannot hide
                    // the listener's exception.
                    DiscardUtil.discard();
                }
            }
        }
    }

    public String getTraceStack()
    {
        return traceStack;
    }

    public void setTraceStack(String traceStack)
    {
        this.traceStack = traceStack;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
