package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * JDBC clean-up.
 */
public class SQLUtils {

    private static final Log log = LogFactory.getLog(SQLUtils.class);

    private SQLUtils() {
    }

    /**
     * Closes the result set, the statement and the connection, each that is not null; a failure is
     * logged and does not stop the others.
     */
    public static void cleanup(ResultSet rs, Statement stmt, Connection conn) {
        close(rs);
        close(stmt);
        close(conn);
    }

    private static void close(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                log.warn("close " + c.getClass().getName() + " error: " + e.getMessage(), e);
            }
        }
    }
}
