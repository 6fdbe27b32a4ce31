/*
 * Stand-in for the sharding engine: the database types it knows.
 */
package kd.bos.xdb.datasource;

/**
 * Lower-case names of the database types; each is the lower-cased name of a kd.bos.db.DBType constant.
 */
public enum DBType {
    mysql, oracle, sqlserver, postgresql, dm, gs, gs100, gaussdb, kingbase, vastbase, gbase, tdsql, tidb, yasdb,
    oceanbase_oracle, hana
}
