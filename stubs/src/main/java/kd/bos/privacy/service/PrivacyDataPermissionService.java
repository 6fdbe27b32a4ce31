/*
 * Stand-in for the privacy module's permission service of sensitive data (loaded by name by the DB engine).
 * Setting: privacycenter.enable, true when the privacy framework is on (false when unset).
 */
package kd.bos.privacy.service;

import kd.bos.db.privacy.IPrivacyDataPermissionService;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.util.ConfigurationUtil;

/**
 * Privacy is on as privacycenter.enable says, read through ConfigurationUtil on every call. No field is encrypted or
 * desensitized here, so every field is shown in plain text to everyone.
 */
public class PrivacyDataPermissionService implements IPrivacyDataPermissionService {
    private static final String PRIVACYCENTER_ENABLE = "privacycenter.enable";

    @Override
    public boolean isPrivacyEnable() {
        return ConfigurationUtil.getBoolean(PRIVACYCENTER_ENABLE, false);
    }

    @Override
    public String getDesensitizeStrategy(String entityNumber, String fieldName, String operateType) {
        return PrivacyDataConstant.STRATEGY_PLAINTEXT;
    }

    @Override
    public String getDesensitizeStrategy(String entityNumber, String fieldName, String operateType, Object dObj) {
        return PrivacyDataConstant.STRATEGY_PLAINTEXT;
    }

    @Override
    public void checkDecryptPermission(String entityNumber, String fieldName, String operateType, String operateTerminal) {
    }

    @Override
    public String getDefaultStrategy() {
        return PrivacyDataConstant.STRATEGY_PLAINTEXT;
    }

    @Override
    public void clearCache() {
    }
}
