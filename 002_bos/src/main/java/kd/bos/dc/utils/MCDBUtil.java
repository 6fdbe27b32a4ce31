package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Connections to the management centre's database.
 */
public class MCDBUtil {

    private MCDBUtil() {
    }

    /**
     * A new connection through the driver class to the URL, which carries the credentials.
     */
    public static Connection getConnection(String driver, String url) throws Exception {
        Class.forName(driver);
        return DriverManager.getConnection(url);
    }
}
