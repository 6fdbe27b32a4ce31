/*
 * Stand-in for the sharding engine: where it gets its table manager.
 */
package kd.bos.xdb.tablemanager;

public interface TableManagerFactory {

    TableManager getTableManager();
}
