/*
 * Carries a query's result together with the QueryResource that must be closed once the result is
 * used.
 */
package kd.bos.db;

final class QueryResult<T>
{
    private final T result;
    private final QueryResource resource;

    QueryResult(T result, QueryResource resource)
    {
        this.result = result;
        this.resource = resource;
    }

    T getResult()
    {
        return result;
    }

    QueryResource getResource()
    {
        return resource;
    }
}
