// Stand-in for the COPY API of the Vastbase JDBC driver (cn.com.vastbase.copy.CopyManager), which no
// registry serves. It can only be built on a connection of that driver, which none here is.
package cn.com.vastbase.copy;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import cn.com.vastbase.core.BaseConnection;

public class CopyManager {

    public CopyManager(BaseConnection connection) throws SQLException {
        throw new SQLException("The Vastbase JDBC driver is not available");
    }

    /**
     * Runs COPY ... FROM STDIN with the rows read from the stream, returning the rows copied.
     */
    public long copyIn(String sql, InputStream from) throws SQLException, IOException {
        throw new SQLException("The Vastbase JDBC driver is not available");
    }
}
