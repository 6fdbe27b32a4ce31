/*
 * Defines the registry that records which instances own which pooled PK temp tables. get() returns
 * the ZooKeeper singleton when the configured registry type is zookeeper, and the DB-table
 * singleton for any other value. Through it, callers register and unregister pooled tables, read
 * this instance's table-name suffix, list registered instances and their tables, remove a dead
 * instance and send heartbeats.
 */
package kd.bos.db.temptable.pk.registry;

import java.util.List;

import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.db.PKTempTableDBRegistry;
import kd.bos.db.temptable.pk.registry.zookeeper.PKTempTableZookeeperRegistry;

/**
 * <pre>
 *     临时表注册中心 抽象
 * </pre>
 */
public interface PKTempTableRegistry
{
    enum RegistryType
    {
        zookeeper,
        db
    }

    static PKTempTableRegistry get()
    {
        return PKTempTableConfig.getRegistryType() == RegistryType.zookeeper ?
            PKTempTableZookeeperRegistry.getInstance() :
            PKTempTableDBRegistry.getInstance();
    }

    String getTableNameSuffix();

    void regist(PKTempTablePooledObject pooledObject);

    void unRegist(PKTempTablePooledObject pooledObject);

    List<String> getRegistInstances() throws Exception;

    List<PKTempTablePooledObject> getRegistPKTempTables(String instanceId);

    void unRegistInstance(String instanceId);

    void heartbeat();
}
