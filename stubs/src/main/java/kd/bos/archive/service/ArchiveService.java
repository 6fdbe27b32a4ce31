/*
 * Stand-in for the archive module's service of archived entities and archive plans (called by name by the DB engine).
 * Settings: archive.entity.<entity>.routes, the comma-separated archive route keys that hold data of the entity (a
 * logic archive route as key$suffix); archive.route.<archive route key>.plan, the name of the archive plan of the
 * route; archive.logentities, the comma-separated log entities.
 */
package kd.bos.archive.service;

import java.util.List;

import kd.bos.archive.config.ArchiveSettings;

/**
 * Answers from the archive settings.
 */
public class ArchiveService {
    /**
     * The archive route keys that hold data of the entity; null: none.
     */
    public static List<String> loadHasArchiveEntity(String entityNumber) {
        List<String> routes = ArchiveSettings.list("archive.entity." + entityNumber + ".routes");
        return routes.isEmpty() ? null : routes;
    }

    /**
     * The name of the archive plan of the archive route; null: none.
     */
    public static String loadArchivePlanName(String archiveRouteKey) {
        return ArchiveSettings.get("archive.route." + archiveRouteKey + ".plan");
    }

    public static Boolean isLogEntity(String entityNumber) {
        return ArchiveSettings.list("archive.logentities").contains(entityNumber);
    }
}
