/*
 * On MySQL connections served by the MariaDB driver, reaches the driver's protocol object by
 * reflection and calls its skip method. A configuration flag can turn this off, and an observer
 * registered at class load keeps that flag current. Failures during the skip are logged as
 * warnings rather than thrown.
 */
package kd.bos.db.tx;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;

import org.mariadb.jdbc.MariaDbConnection;
import org.mariadb.jdbc.internal.protocol.Protocol;

public class ConnectionOptimizer {
   private static final Log log = LogFactory.getLog("DB");
   private static boolean skipMoreResults = true;
   private static Method getProtocol;

   /**
    * Does nothing unless the flag is on, the type is mysql and the MariaDB driver is in use; a
    * failing unwrap still propagates as SQLException.
    */
   public static void skipMoreResults(Connection con, DBType dbType) throws SQLException {
      if (skipMoreResults && DBType.mysql == dbType && DataSourceURLs.isUseMariaDbDriver()) {
         MariaDbConnection mcon = con.unwrap(MariaDbConnection.class);

         try {
            Protocol p = (Protocol)getProtocol.invoke(mcon);
            p.skip();
         } catch (Exception e) {
            log.warn("DB skipMoreResults error: " + e.getMessage(), e);
         }
      }

   }

   static {
      ConfigurationUtil.observeBoolean("db.skipMoreResults", skipMoreResults, (value) -> {
         skipMoreResults = (Boolean)value;
      });

      // getProtocol is not public on MariaDbConnection, so it is reached by reflection
      try {
         // If the method cannot be found, class initialization fails, so every later use of this
         // class fails too.
         getProtocol = MariaDbConnection.class.getDeclaredMethod("getProtocol");
         getProtocol.setAccessible(true);
      } catch (Exception e) {
         throw ExceptionUtil.asRuntimeException(e);
      }
   }
}
