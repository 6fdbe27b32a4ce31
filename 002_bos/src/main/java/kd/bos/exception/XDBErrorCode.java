package kd.bos.exception;

/**
 * Error codes of the sharding engine.
 */
public class XDBErrorCode {
    public static final ErrorCode xdbSqlRWTimeOut = new ErrorCode("xdb.sqlRWTimeOut", "%s");
    public static final ErrorCode exceedShardingTableQueryLimit = new ErrorCode("xdb.exceedShardingTableQueryLimit", "%s");
}
