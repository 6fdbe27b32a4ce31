/*
 * Stand-in for the sharding engine: the default table manager factory.
 */
package kd.bos.xdb.tablemanager;

public class DefaultTableManagerFactory implements TableManagerFactory {

    /**
     * A new manager each call.
     */
    @Override
    public TableManager getTableManager() {
        return new TableManager();
    }
}
