/*
 * Stand-in for the archive module's loader of archive configs from the metadata (loaded by name by the DB engine).
 */
package kd.bos.archive.repository.impl;

import java.util.Collections;
import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.ArchiveConfigLoader;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;
import kd.bos.exception.KDExceptionKit;

/**
 * No archive is configured here: no table configs, no index configs, and no main table of an entity.
 */
public class ArchiveConfigLoaderImpl implements ArchiveConfigLoader {

    @Override
    public Set<ArchiveConfig> loadAll() {
        return Collections.emptySet();
    }

    @Override
    public Set<ArchiveConfig> load(String entityNumber) {
        return Collections.emptySet();
    }

    @Override
    public Set<ArchiveIndexConfig> loadIndexAll() {
        return Collections.emptySet();
    }

    @Override
    public ArchiveIndexConfig loadIndex(String entityNumber) {
        return null;
    }

    @Override
    public String getEntityMainTable(String entityNumber) {
        return null;
    }

    /**
     * Runs r in a request context of the given tenant and account.
     */
    @Override
    public void runWithDBAccessible(Runnable r, RequestContextInfo rc) {
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            r.run();
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }
}
