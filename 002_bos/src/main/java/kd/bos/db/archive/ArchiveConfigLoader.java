/*
 * Contract for fetching archive and index configs, all at once or per entity, finding an entity's
 * main table, and running a task under a given request context.
 */
package kd.bos.db.archive;

import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;

public interface ArchiveConfigLoader {
    Set<ArchiveConfig> loadAll();

    Set<ArchiveConfig> load(String entityName);

    Set<ArchiveIndexConfig> loadIndexAll();

    ArchiveIndexConfig loadIndex(String entityName);

    String getEntityMainTable(String entityName);

    void runWithDBAccessible(Runnable runnable, RequestContextInfo requestContextInfo);
}
