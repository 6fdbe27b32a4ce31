/*
 * Stand-in for the privacy module's encryption and desensitization service (loaded by name by the DB engine).
 */
package kd.bos.privacy.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.privacy.IPrivacyEncryptService;
import kd.bos.db.privacy.model.PrivacyDataModel;

/**
 * No field is encrypted or desensitized here: values stay as they are.
 */
public class PrivacyEncryptService implements IPrivacyEncryptService {

    @Override
    public void encode(List<PrivacyDataModel> modelList) {
    }

    @Override
    public void encode(PrivacyDataModel model) {
    }

    @Override
    public void decode(List<PrivacyDataModel> modelList) {
    }

    @Override
    public void decode(Map<String, List<PrivacyDataModel>> modelMap) {
    }

    @Override
    public void decode(PrivacyDataModel model) {
    }

    @Override
    public void desensitize(PrivacyDataModel model) {
    }

    @Override
    public void desensitize(List<PrivacyDataModel> modelList) {
    }

    @Override
    public boolean isEncryptField(String entityNumber, String fieldName) {
        return false;
    }

    @Override
    public boolean isDesensitizeField(String entityNumber, String fieldName) {
        return false;
    }

    @Override
    public boolean isDesensitizeField(String entityNumber, String fieldName, String billNumber, Object dObj) {
        return false;
    }

    @Override
    public Object getDesensitizeValue(String entityNumber, String fieldName, String billNumber, Object value, Object dObj) {
        return value;
    }

    @Override
    public Set<String> getEncryptFields(String entityNumber) {
        return Collections.emptySet();
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void clearCache(String entityNumber) {
    }
}
