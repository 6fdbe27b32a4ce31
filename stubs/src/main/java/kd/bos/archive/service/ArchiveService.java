/*
 * Stand-in for the archive module's service of archived entities and archive plans (called by name by the DB engine).
 */
package kd.bos.archive.service;

import java.util.List;

/**
 * No archive is configured here: no entity has archived data, no archive has a plan, no entity is a log entity.
 */
public class ArchiveService {
    /**
     * The archive route keys that hold data of the entity; null: none.
     */
    public static List<String> loadHasArchiveEntity(String entityNumber) {
        return null;
    }

    /**
     * The name of the archive plan of the archive route; null: none.
     */
    public static String loadArchivePlanName(String archiveRouteKey) {
        return null;
    }

    public static Boolean isLogEntity(String entityNumber) {
        return Boolean.FALSE;
    }
}
