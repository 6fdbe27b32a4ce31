// Stand-in for the KSQL translator of the platform: its hook on connections that the transaction
// layer has just handed out. No extension is registered here, so the connection is returned as it is.
package kd.bos.ksql.extension;

import java.sql.Connection;

public final class KSQLExtensionsRegister {

    private KSQLExtensionsRegister() {
    }

    /**
     * Returns the same connection object, so callers may cast the result back to its own class.
     */
    public static Connection handleDelegateConnectionAfterInit(Connection con) {
        return con;
    }
}
