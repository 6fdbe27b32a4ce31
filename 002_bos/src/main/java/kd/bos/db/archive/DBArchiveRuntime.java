/*
 * Binds to archive implementation classes by reflection and keeps load state per account. The
 * static block instantiates the config loader and looks up four static methods by class and method
 * name; a failure there aborts class initialization. get() returns one runtime per account id of
 * the current RequestContextInfo, and its flags, locks and thread holders drive the load protocol
 * in DBArchiveManagerImpl. The other instance methods invoke the reflected methods and wrap any
 * failure in RuntimeException.
 */
package kd.bos.db.archive;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.db.RequestContextInfo;

public final class DBArchiveRuntime {

    private static final ArchiveConfigLoader archiveConfigLoader;

    private static Method isAccountEnable;

    private static Method loadHasArchiveEntity;

    private static Method loadArchivePlanName;

    private static Method isLogEntity;

    static {
        try {
            // newInstance needs an accessible no-argument constructor; this one loader is shared
            // by every account.
            archiveConfigLoader = (ArchiveConfigLoader) Class.forName("kd.bos.archive.repository.impl.ArchiveConfigLoaderImpl").newInstance();
            isAccountEnable = Class.forName("kd.bos.archive.config.AccountEnable").getMethod("isAccountEnable");
            Class<?> serviceClass = Class.forName("kd.bos.archive.service.ArchiveService");
            loadHasArchiveEntity = serviceClass.getMethod("loadHasArchiveEntity", String.class);
            loadArchivePlanName = serviceClass.getMethod("loadArchivePlanName", String.class);
            isLogEntity = serviceClass.getMethod("isLogEntity", String.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private DBArchiveRuntime() {
    }

    private static final Map<String, DBArchiveRuntime> instanceMap = new ConcurrentHashMap<>();

    public static DBArchiveRuntime get() {
        RequestContextInfo rci = RequestContextInfo.get();
        String accountId = rci.getAccountId();
        // ConcurrentHashMap rejects null keys, so a context without an account id throws
        // NullPointerException here.
        return instanceMap.computeIfAbsent(accountId, key -> new DBArchiveRuntime());
    }

    /**
     * True once this account's archive configs are loaded; reset to false by a failed load.
     */
    private final AtomicBoolean configLoaded = new AtomicBoolean();
    private final Object configLoadLock = new Object();
    /**
     * Thread currently loading configs, or null when no load is running.
     */
    private final AtomicReference<Thread> configLoadThread = new AtomicReference<Thread>();

    AtomicBoolean getConfigLoaded() {
        return configLoaded;
    }

    AtomicReference<Thread> getConfigLoadThread() {
        return configLoadThread;
    }

    Object getConfigLoadLock() {
        return configLoadLock;
    }

    /**
     * Index-config counterparts, used by loadArchiveIndexConfigs.
     */
    private final AtomicBoolean routeLoaded = new AtomicBoolean();
    private final Object routeLoadLock = new Object();
    private final AtomicReference<Thread> routeLoadThread = new AtomicReference<Thread>();

    public AtomicBoolean getRouteLoaded() {
        return routeLoaded;
    }

    public Object getRouteLoadLock() {
        return routeLoadLock;
    }

    public AtomicReference<Thread> getRouteLoadThread() {
        return routeLoadThread;
    }

    /**
     * The manager reads state from the runtime of the current context, which need not be this
     * instance.
     */
    public int loadArchiveConfigs(boolean forceReload) {
        return DBArchiveManager.get().loadArchiveConfigs(forceReload);
    }

    public int loadArchiveIndexConfigs(boolean forceReload) {
        return DBArchiveManager.get().loadArchiveIndexConfigs(forceReload);
    }

    public boolean getArchiveAccountEnable() {
        try {
            // Unboxing a null result throws NullPointerException, which is wrapped like any other
            // failure.
            return (Boolean) isAccountEnable.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object loadHasArchiveEntity(String entityNumber) {
        try {
            return loadHasArchiveEntity.invoke(null, entityNumber);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object loadArchivePlanName(String archiveRouteKey) {
        try {
            return loadArchivePlanName.invoke(null, archiveRouteKey);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isLogEntity(String entityNumber) {
        try {
            // A null result counts as false instead of being unboxed.
            Object obj = isLogEntity.invoke(null, entityNumber);
            if(obj == null){
                return false;
            }
            return (Boolean)obj;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static ArchiveConfigLoader getArchiveConfigLoader() {
        return archiveConfigLoader;
    }
}
