package kd.bos.elect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;

import kd.bos.exception.KDExceptionKit;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * Takes part for this node in one election of the cluster, held in the ZooKeeper of the system property configUrl
 * under {@code <root><cluster>/elect/<name>}. When a master's session ends, another node becomes master. Without
 * configUrl the node is alone, and start() makes it master at once.
 */
public class Elector {
    private final String name;
    private final List<ElectorListener> listeners = new CopyOnWriteArrayList<>();

    Elector(String name) {
        this.name = name;
    }

    /**
     * Register listeners before start(), or they miss the node becoming master.
     */
    public void registerListener(ElectorListener listener) {
        listeners.add(listener);
    }

    public void start() {
        String zkUrl = System.getProperty("configUrl");
        if (zkUrl == null || zkUrl.trim().isEmpty()) {
            listeners.forEach(ElectorListener::notifyMaster);
            return;
        }
        String path = ZKFactory.getZkRootPath(zkUrl) + Instance.getClusterName() + "/elect/" + name;
        LeaderLatch latch = new LeaderLatch(ZKFactory.getZKClient(zkUrl), path, Instance.getInstanceId());
        latch.addListener(new LeaderLatchListener() {
            @Override
            public void isLeader() {
                listeners.forEach(ElectorListener::notifyMaster);
            }

            @Override
            public void notLeader() {
                listeners.forEach(ElectorListener::notifyLostMaster);
            }
        });
        try {
            latch.start();
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }
}
