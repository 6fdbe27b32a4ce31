package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zk.ZKFactory;

/**
 * The platform's configuration, read from the system properties. Where the system property {@code configUrl} names a
 * ZooKeeper, the properties published in that configuration centre, the nodes under
 * {@code ConfigUtils.getCommonPropertyPath(cluster)} (each a key holding UTF-8 text), are system properties of the
 * program, kept in step with the centre from the first use of this class on: a deleted node clears its system
 * property. An {@code observe*} callback is called once at registration with the current value, and again whenever
 * the value changes in the centre. Callbacks of changes run one after another on one thread of their own.
 */
public class ConfigurationUtil {
    private static final Log log = LogFactory.getLog(ConfigurationUtil.class);
    private static final Map<String, List<Consumer<String>>> observers = new ConcurrentHashMap<>();
    /** The centre whose cache this class started; the one whose initial values are in, for reads without the lock. */
    private static String centreUrl;
    private static volatile String syncedUrl;
    private static final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ConfigurationUtil-notifier");
        t.setDaemon(true);
        return t;
    });

    public static String getString(String key, String defaultValue) {
        syncCentre();
        return System.getProperty(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return get(key, defaultValue, Boolean::parseBoolean);
    }

    public static int getInteger(String key, int defaultValue) {
        return get(key, defaultValue, Integer::parseInt);
    }

    public static void observeString(String key, String defaultValue, Consumer<String> onChange) {
        watch(key, value -> onChange.accept(getString(key, defaultValue)));
        onChange.accept(getString(key, defaultValue));
    }

    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> onChange) {
        watch(key, value -> onChange.accept(getBoolean(key, defaultValue)));
        onChange.accept(getBoolean(key, defaultValue));
    }

    public static void observeInteger(String key, int defaultValue, Consumer<Integer> onChange) {
        watch(key, value -> onChange.accept(getInteger(key, defaultValue)));
        onChange.accept(getInteger(key, defaultValue));
    }

    public static void observeLong(String key, long defaultValue, Consumer<Long> onChange) {
        watch(key, value -> onChange.accept(get(key, defaultValue, Long::parseLong)));
        onChange.accept(get(key, defaultValue, Long::parseLong));
    }

    /**
     * Registers a listener for later changes of the value; it is not called at registration. It gets the key and the
     * new value, a String (null when the node was deleted).
     */
    public static void observeChange(String key, ConfigurationChangeListener listener) {
        watch(key, value -> listener.onChange(key, value));
    }

    private static <T> T get(String key, T defaultValue, Function<String, T> parser) {
        syncCentre();
        String value = System.getProperty(key);
        return value == null || value.trim().isEmpty() ? defaultValue : parser.apply(value.trim());
    }

    private static void watch(String key, Consumer<String> observer) {
        observers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
        syncCentre();
    }

    /**
     * Once configUrl names a ZooKeeper, starts a cache of the centre's properties: the values it holds now are taken
     * into the system properties at once, and every later change is handed on as it comes. Reads after that take no
     * lock.
     */
    private static void syncCentre() {
        String zkUrl = System.getProperty("configUrl");
        if (zkUrl == null || zkUrl.trim().isEmpty() || zkUrl.equals(syncedUrl)) {
            return;
        }
        synchronized (ConfigurationUtil.class) {
            if (!zkUrl.equals(centreUrl)) {
                centreUrl = zkUrl;
                try {
                    startCentreCache(zkUrl);
                } finally {
                    syncedUrl = zkUrl;
                }
            }
        }
    }

    private static void startCentreCache(String zkUrl) {
        CuratorFramework client = ZKFactory.getZKClient(zkUrl);
        String root = ConfigUtils.getCommonPropertyPath(Instance.getClusterName());
        CountDownLatch initialized = new CountDownLatch(1);
        CuratorCache cache = CuratorCache.build(client, root);
        cache.listenable().addListener(CuratorCacheListener.builder()
                .forCreatesAndChanges((oldNode, node) -> changed(root, node.getPath(), node.getData()))
                .forDeletes(oldNode -> changed(root, oldNode.getPath(), null))
                .forInitialized(initialized::countDown)
                .afterInitialized()
                .build());
        cache.start();
        try {
            if (initialized.await(client.getZookeeperClient().getConnectionTimeoutMs(), TimeUnit.MILLISECONDS)) {
                cache.stream().forEach(node -> changed(root, node.getPath(), node.getData()));
            } else {
                log.warn("Configuration centre " + zkUrl + ": no answer yet, the local values stay.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Takes the value of a key's node into the system property, then hands it to the key's observers.
     */
    private static void changed(String root, String path, byte[] data) {
        if (path.lastIndexOf('/') != root.length()) {
            return;
        }
        String key = path.substring(root.length() + 1);
        String value = setProperty(key, data);
        notifier.execute(() -> {
            for (Consumer<String> observer : observers.getOrDefault(key, Collections.emptyList())) {
                try {
                    observer.accept(value);
                } catch (RuntimeException e) {
                    log.error("Observer of configuration " + key + " failed on the value " + value, e);
                }
            }
        });
    }

    private static String setProperty(String key, byte[] data) {
        if (data == null) {
            System.clearProperty(key);
            return null;
        }
        String value = new String(data, StandardCharsets.UTF_8);
        System.setProperty(key, value);
        return value;
    }
}
