/*
 * Stand-in for the privacy module's store of sensitive data and its mappings (loaded by name by the DB engine).
 */
package kd.bos.privacy.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.privacy.IPrivacyDataStoreService;
import kd.bos.db.privacy.model.MappingModel;

/**
 * No field is encrypted here, so there is no privacy data and no mapping to keep.
 */
public class PrivacyDataStoreService implements IPrivacyDataStoreService {

    @Override
    public void savePrivacyData(DBRoute dbRoute, Object rowSet, List<Object> values, Map<String, Object> entryName) {
    }

    @Override
    public void deletePrivacyData(DBRoute dbRoute, Object rowSet, Object[] values) {
    }

    @Override
    public void insertMapping(String entityName, String entryName, String fieldName, String tableName, String localeId,
            String dataClassify, String commonLang, String hash, Integer version) {
    }

    @Override
    public void deleteMapping(String mappingId, Map<String, MappingModel> mappingMap, String localeId, String common) {
    }

    @Override
    public void updatePrivacyMapping(String fieldName, String mappingId, MappingModel newMappingModel, String localeId,
            String localeId_FlagString, String dataState, Integer version) {
    }

    @Override
    public Map<String, MappingModel> queryAllMappingModel(String mappingId) {
        return Collections.emptyMap();
    }
}
