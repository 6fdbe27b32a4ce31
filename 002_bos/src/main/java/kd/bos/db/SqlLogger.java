package kd.bos.db;

/**
 * <pre>
 * SQL日志
 * </pre>
 */
public interface SqlLogger extends kd.bos.xdb.log.SqlLogger {
}
