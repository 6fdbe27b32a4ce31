/*
 * Records pooled temp tables as ZooKeeper nodes under root/PKTempTable/instanceId/serialized
 * table, with the root path and client built once from the configUrl system property. regist and
 * unRegist create or delete the node for the running instance only, and treat an existing or
 * missing node as already done. getRegistInstances and getRegistPKTempTables list child nodes to
 * find instances and rebuild their tables from node names, and unRegistInstance removes an
 * instance's whole subtree. Table names get no suffix here, and heartbeat is not supported.
 */
package kd.bos.db.temptable.pk.registry.zookeeper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.instance.Instance;
import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * This is PKTempTable Registry that based on Zookeeper.
 * <p>
 * This is a lazy registry, just like following: <br/>
 * Instance: 172.26.40.115-37888:172-26-40-115-37888-278088@8488 <br/>
 * |-PKTempTable -T:172.26.40.115-37888:172-26-40-115-37888-278088@8488-1562125342798-1-1562125342911-t_pk0626xist_DTQ1RGQx6OSQTZA8FJ960T3uR9-278155 <br/>
 * |-PKTempTable -T:172.26.40.115-37888:172-26-40-115-37888-278088@8488-1562125342810-1-1562125343274-t_pk0626xist_S45os9QKKmZYLvbiKQwfg0NKFC-278155 <br/>
 * |-PKTempTable -T:172.26.40.115-37888:172-26-40-115-37888-278088@8488-1562125342816-1-1562125343111-t_pk0626xist_NrrSa64NKtedc21pFkOxjDdWYt-278155<br/>
 *
 */

public final class PKTempTableZookeeperRegistry implements PKTempTableRegistry {
    /**
     * configUrl is read once at class load. The ZooKeeper root path and client are both derived
     * from it and shared by every call.
     */
    private static final String HOST = System.getProperty("configUrl");
    private static final String ZK_ROOT_PATH = ZKFactory.getZkRootPath(HOST);
    private static final CuratorFramework ZK_CLIENT = ZKFactory.getZKClient(HOST);
    /**
     * Id of the running instance. regist and unRegist always write under this id, while the query
     * and removal methods accept any instance id.
     */
    private static final String INSTANCE_ID = Instance.getInstanceId();
    private static String pkTempTableRootPath;
    static {
        // Avoids a double slash: the roots "/kd" and "/kd/" both give "/kd/PKTempTable".
        if(ZK_ROOT_PATH.endsWith("/")){
            pkTempTableRootPath = ZK_ROOT_PATH;
        }else{
            pkTempTableRootPath = ZK_ROOT_PATH + '/';
        }
        pkTempTableRootPath = pkTempTableRootPath + "PKTempTable";
    }
    /**
     * The holder class delays creating the singleton until getInstance first runs. Class
     * initialization makes that creation happen once and thread-safely.
     */
    private static class Holder {
        private final static PKTempTableZookeeperRegistry INSTANCE
                = new PKTempTableZookeeperRegistry();
    }
    public static PKTempTableZookeeperRegistry getInstance(){
        return Holder.INSTANCE;
    }
    private PKTempTableZookeeperRegistry() {}
    private String getPKTempTablePath(String serializedString){
        return getInstancePath(INSTANCE_ID) + '/' + serializedString;
    }
    private String getInstancePath(String instanceId){
        return pkTempTableRootPath + '/' + instanceId;
    }
    @Override
    public String getTableNameSuffix() {
        return "";
    }
    @Override
    public void regist(PKTempTablePooledObject pkTempTable) {
        // The node name is the table's serialized string, so getRegistPKTempTables can rebuild the
        // object from the child name alone.
        String path = getPKTempTablePath(pkTempTable.toSerializedString());
        try {
            // Parents are created on demand, so the first table of an instance also creates the
            // PKTempTable and instance nodes. A duplicate registration is ignored, and any other
            // error is rethrown unchecked.
            ZK_CLIENT.create().creatingParentsIfNeeded().forPath(path);
        } catch (KeeperException.NodeExistsException e) {
            //PKTempTable already exists, ignore
            DiscardUtil.discard();
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }
    @Override
    public void unRegist(PKTempTablePooledObject pkTempTable) {
        String path = getPKTempTablePath(pkTempTable.toSerializedString());
        try {
            // Deletes only the table's own node. The instance node stays even after its last table
            // is removed.
            ZK_CLIENT.delete().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            //PKTempTable not exists, ignore
            DiscardUtil.discard();
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    @Override
    public List<String> getRegistInstances() throws Exception {
        try {
            // Each child of the root is an instance id. Before any registration the root node does
            // not exist, and an empty list is returned.
            return ZK_CLIENT.getChildren().forPath(pkTempTableRootPath);
        } catch (KeeperException.NoNodeException e) {
            return Collections.emptyList();
        }
    }

    @Override
    public List<PKTempTablePooledObject> getRegistPKTempTables(String instanceId) {
        String path = getInstancePath(instanceId);
        try {
            List<String> ss = ZK_CLIENT.getChildren().forPath(path);
            List<PKTempTablePooledObject> ret = new ArrayList<>(ss.size());
            for(String s : ss){
                // Each child name is parsed back into a pooled object. A parse failure is rethrown
                // unchecked, and the whole list is lost.
                PKTempTablePooledObject obj = PKTempTablePooledObject.fromSerializedString(s);
                ret.add(obj);
            }
            return ret;
        } catch (KeeperException.NoNodeException e) {
            return Collections.emptyList();
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    @Override
    public void unRegistInstance(String instanceId) {
        String path = getInstancePath(instanceId);
        try {
            // Removes the instance node together with all its table nodes. A missing node counts
            // as already removed.
            ZK_CLIENT.delete().deletingChildrenIfNeeded().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            //PKTempTable not exists, ignore
            DiscardUtil.discard();
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    @Override
    public void heartbeat() {
        // Always throws, because this registry stores no heartbeat time.
        throw new UnsupportedOperationException("ZK registry unsupported heartbeat");
    }
}
