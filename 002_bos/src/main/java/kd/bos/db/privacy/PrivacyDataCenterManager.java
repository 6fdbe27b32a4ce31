/*
 * Loads the four privacy services by reflection in a static initializer and hands them out through
 * static getters. The getters return null when loading failed. isEnable is the gate for using the
 * services: it is true only when the permission service reports the feature as on and the query,
 * encrypt and store services are all loaded. clearCache forwards to two of those services.
 */
package kd.bos.db.privacy;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 敏感数据处理中心
 *
 */
public class PrivacyDataCenterManager {
    private static final Log log = LogFactory.getLog("PrivacyDataCenterManager");
    private static IPrivacyDataQueryService queryService = null;
    private static IPrivacyEncryptService encryptService = null;
    private static IPrivacyDataStoreService storeService = null;
    private static IPrivacyDataPermissionService permissionService = null;
    private static final String PRIVACYCENTER_ENABLE = "privacycenter.enable";
    private static final String TRUE = "true";

    static {
        // A missing class, a failed instantiation or a bad cast sends control to the catch, which
        // nulls all four fields. The services are therefore either all present or all absent.
        // Catching Throwable also covers errors such as NoClassDefFoundError or
        // ExceptionInInitializerError raised while loading a class.
        try {
            queryService =
                    (IPrivacyDataQueryService) (Class.forName("kd.bos.privacy.service.PrivacyDataQueryService"))
                            .newInstance();
            encryptService = (IPrivacyEncryptService) Class.forName("kd.bos.privacy.service.PrivacyEncryptService")
                    .newInstance();

            storeService = (IPrivacyDataStoreService) Class.forName("kd.bos.privacy.service.PrivacyDataStoreService")
                    .newInstance();
            permissionService =
                    (IPrivacyDataPermissionService) Class.forName("kd.bos.privacy.service.PrivacyDataPermissionService")
                            .newInstance();
        } catch (Throwable e) {
            log.error("PrivacyDataCenterService init", e);
            queryService = null;
            encryptService = null;
            storeService = null;
            permissionService = null;
        }

    }

    public static IPrivacyDataQueryService getQueryService() {
        return queryService;
    }

    public static IPrivacyEncryptService getEncryptService() {
        return encryptService;
    }

    public static IPrivacyDataStoreService getStoreService() {
        return storeService;
    }

    public static IPrivacyDataPermissionService getPermissionService() {
        return permissionService;
    }

    /**
     * 敏感数据功能是否开启
     * @return true or false
     */
    public static boolean isEnable() {
        // The permission service is checked first because its isPrivacyEnable decides the result.
        // An implementation that keeps the interface default answers false there.
        if (permissionService == null) {
            return false;
        }
        if (permissionService.isPrivacyEnable()) {
            return queryService != null && encryptService != null && storeService != null;
        }
        return false;
    }


    /**
     * 清理加密服务内部各模块统一缓存
     */
    public static void clearCache() {
        // Clears only the encrypt and permission service caches. The query and store services are
        // not touched here. Nothing is cached when the services failed to load.
        if (permissionService == null) {
            return;
        }
        // Checking only permissionService is enough, because the static block sets the four fields
        // together or nulls them together, so encryptService is non-null here too.
        encryptService.clearCache();
        permissionService.clearCache();
    }

}
