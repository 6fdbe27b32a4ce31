package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.nodes.PersistentNode;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;

import kd.bos.instance.Instance;

/**
 * The platform's ZooKeeper clients. A ZooKeeper url is a connect string with an optional root path and an optional
 * scheme: {@code host:port[,host:port...][/root]} or {@code zookeeper://host:port[/root]}. Callers put the root in
 * front of every path they use, so the clients themselves have no namespace.
 */
public class ZKFactory {
    private static final String SCHEME = "zookeeper://";
    private static final Map<String, CuratorFramework> clients = new ConcurrentHashMap<>();

    /**
     * The root path of the url, ending with "/"; "/" when the url names none (or there is no url).
     */
    public static String getZkRootPath(String zkUrl) {
        String address = stripScheme(zkUrl);
        int p = address.indexOf('/');
        if (p == -1) {
            return "/";
        }
        String root = address.substring(p);
        return root.endsWith("/") ? root : root + "/";
    }

    /**
     * One started client per url, kept for the life of the JVM. The first client of a url also registers this
     * instance as an ephemeral node {@code <root><cluster>/runtime/monitor/nodes/<instanceId>}, which lives as long
     * as the client's session: that is the list of live nodes of the cluster.
     */
    public static CuratorFramework getZKClient(String zkUrl) {
        if (zkUrl == null || zkUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("No ZooKeeper url: the system property configUrl is not set.");
        }
        return clients.computeIfAbsent(zkUrl.trim(), ZKFactory::createClient);
    }

    private static CuratorFramework createClient(String zkUrl) {
        String address = stripScheme(zkUrl);
        int p = address.indexOf('/');
        String connectString = p == -1 ? address : address.substring(0, p);
        CuratorFramework client = CuratorFrameworkFactory.newClient(connectString, new ExponentialBackoffRetry(1000, 3));
        client.start();
        String nodePath = getZkRootPath(zkUrl) + Instance.getClusterName() + "/runtime/monitor/nodes/"
                + Instance.getInstanceId();
        new PersistentNode(client, CreateMode.EPHEMERAL, false, nodePath, new byte[0]).start();
        return client;
    }

    private static String stripScheme(String zkUrl) {
        if (zkUrl == null) {
            return "";
        }
        String address = zkUrl.trim();
        return address.startsWith(SCHEME) ? address.substring(SCHEME.length()) : address;
    }
}
