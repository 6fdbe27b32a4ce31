/*
 * Stand-in for the privacy module's query service of sensitive data (loaded by name by the DB engine).
 */
package kd.bos.privacy.service;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.privacy.IPrivacyDataQueryService;
import kd.bos.db.privacy.model.DBIdQueryModel;
import kd.bos.db.privacy.model.DBPrivacyDataModel;
import kd.bos.db.privacy.model.MuiltLocaleResultModel;

/**
 * No field is encrypted here, so no query finds privacy data; the hashes are plain String.hashCode and SHA-512.
 */
public class PrivacyDataQueryService implements IPrivacyDataQueryService {

    @Override
    public boolean isEncryptField(DBPrivacyDataModel dbPrivacyDataModel, int operateType) {
        return false;
    }

    @Override
    public List<DBPrivacyDataModel> isEncryptField(List<DBPrivacyDataModel> queryModelList, int operateType) {
        return Collections.emptyList();
    }

    @Override
    public List<Object> hashQuery(DBRoute dbRoute, List<DBPrivacyDataModel> queryModelList) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Map<String, Object>> idQuery(DBRoute dbRoute, DBIdQueryModel dbIdQueryModel) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Map<String, Map<String, Object>>> idQuery(DBRoute dbRoute, List<DBIdQueryModel> dbIdQueryModelList) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Map<String, MuiltLocaleResultModel>> idMuiltAllQuery(DBRoute dbRoute, DBIdQueryModel dbIdQueryModel) {
        return Collections.emptyMap();
    }

    @Override
    public Integer toHash(String content) {
        return content == null ? null : content.hashCode();
    }

    @Override
    public String toHash512(String content) {
        if (content == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(content.getBytes(StandardCharsets.UTF_8));
            return String.format("%0128x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void read(DBRoute dbRoute, Object rowSet, Object[] encryptFields) {
    }
}
