package kd.bos.db.archive;

public interface DBArchiveManager {
    /**
     * One shared instance; setup() must run before getArchiveConfigProvider() returns a provider.
     */
    static DBArchiveManager get() {
        return DBArchiveManagerImpl.INSTANCE;
    }

    void setup();

    int loadArchiveConfigs(boolean forceReload);

    void notifyReloadArchiveConfig(String entityName);

    int loadArchiveIndexConfigs(boolean forceReload);

    void notifyReloadArchiveIndexConfig(String entityName);

    IArchiveConfigProvider getArchiveConfigProvider();
}
