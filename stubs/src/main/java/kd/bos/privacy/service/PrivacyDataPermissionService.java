/*
 * Stand-in for the privacy module's permission service of sensitive data (loaded by name by the DB engine).
 */
package kd.bos.privacy.service;

import kd.bos.db.privacy.IPrivacyDataPermissionService;
import kd.bos.db.privacy.PrivacyDataConstant;

/**
 * Privacy is off here (the interface's isPrivacyEnable): every field is shown in plain text to everyone.
 */
public class PrivacyDataPermissionService implements IPrivacyDataPermissionService {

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
