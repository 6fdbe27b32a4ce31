package kd.bos.db.datasource;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Logs the changes of the data sources: pools added, released, passwords changed.
 */
public class DataSourceChangedLogger {

    private static final Log log = LogFactory.getLog(DataSourceChangedLogger.class);

    private DataSourceChangedLogger() {
    }

    public static void log(String msg) {
        log.info(msg);
    }
}
