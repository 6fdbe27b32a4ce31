/*
 * Stand-in for the sharding engine: the KSQL translator the platform lends it.
 */
package kd.bos.xdb.ext;

import kd.bos.xdb.datasource.DBType;

public interface KSQLTransfer {

    String trans(String kSql, DBType dbType);
}
