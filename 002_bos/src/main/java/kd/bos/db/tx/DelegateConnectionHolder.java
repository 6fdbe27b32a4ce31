/*
 * Lazily obtains a DelegateConnection from a supplier on first use, caches it, and forwards every
 * holder operation to that one instance.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.datasource.DBType;

public class DelegateConnectionHolder implements ParallelConnectionHolder, AutoCloseable {
   /**
    * Null until the first call; after that the same instance serves all later calls.
    */
   private DelegateConnection con;
   private final Supplier<DelegateConnection> conSP;

   public DelegateConnectionHolder(Supplier<DelegateConnection> conSP) {
      this.conSP = conSP;
   }

   /**
    * If the supplier returns null, the field stays null and the next call asks the supplier again.
    */
   private DelegateConnection get() {
      if (this.con == null) {
         this.con = this.conSP.get();
      }

      return this.con;
   }

   public Connection requireConnection(boolean forManager, boolean forParallelExecutor, String querySQL) throws SQLException {
      return this.get().requireConnection(forManager, forParallelExecutor, querySQL);
   }

   public void releaseForSharing(Connection con) {
      this.get().releaseForSharing(con);
   }

   public void closeConnection(Connection con, boolean rollback) throws SQLException {
      this.get().closeConnection(con, rollback);
   }

   @Override
   public DBType getDBType() {
      return this.get().getDBType();
   }

   public int getHoldingConnections() {
      return this.get().getHoldingConnections();
   }

   @Override
   public void close() throws SQLException {
      this.get().close();
   }

   public boolean isMainConnection(Connection con) {
      return this.get().isMainConnection(con);
   }
}
