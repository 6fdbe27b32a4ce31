package kd.bos.db;

import java.sql.Statement;

import kd.bos.db.tx.DelegateConnection;

/**
 * A handler that reads every result of the statement itself, not only the first result set.
 */
public interface ExResultSetHandler<T> extends ResultSetHandler<T> {
    T handle(boolean firstIsResultSet, Statement stmt, DelegateConnection con) throws Exception;

}
