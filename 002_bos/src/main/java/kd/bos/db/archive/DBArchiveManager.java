package kd.bos.db.archive;

public interface DBArchiveManager {
    /**
     * One shared instance, set up once when it is first used.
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
