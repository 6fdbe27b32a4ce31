/*
 * Stand-in for the sharding engine: what hands the engine its connections.
 */
package kd.bos.xdb;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.xdb.datasource.DBType;

/**
 * The engine asks for a connection with requireConnection and gives it back with releaseForSharing (the main
 * connection) or closeConnection (an extra connection of a parallel executor). The stand-in engine runs everything
 * on the main connection: requireConnection(false, false, sql).
 */
public interface ParallelConnectionHolder {

    Connection requireConnection(boolean forManager, boolean forParallelExecutor, String querySQL) throws SQLException;

    void releaseForSharing(Connection con);

    void closeConnection(Connection con, boolean rollback) throws SQLException;

    DBType getDBType();

    int getHoldingConnections();

    boolean isMainConnection(Connection con);

    void close() throws SQLException;
}
