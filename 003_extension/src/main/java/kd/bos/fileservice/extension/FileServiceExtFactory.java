/*
 * Builds the FileServiceExt used for attachments or images from tenant configuration. Each kind
 * has three property keys, checked in the order V3, V2, V1, and the first non-empty value wins.
 * The get methods load the named class by reflection. They fall back to the empty
 * DefaultFileServiceExt when nothing is configured or loading fails, so callers always receive an
 * object. The has methods use the same key order but treat the stock path-service class names as
 * meaning no extension.
 */
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class FileServiceExtFactory {
    private static final Log logger = LogFactory.getLog(FileServiceExtFactory.class);
    private static final String ATTACHMENT_SERVICE_CLASSNAME_V3 = "custom.fileservice.ext.impl.classname";
    private static final String IMAGE_SERVICE_CLASSNAME_V3 = "custom.image.fileservice.ext.impl.classname";
    private static final String ATTACHMENT_SERVICE_CLASSNAME_V2 = "fileservice.ext.impl.classname";
    private static final String IMAGE_SERVICE_CLASSNAME_V2 = "image.fileservice.ext.impl.classname";
    private static final String ATTACHMENT_SERVICE_CLASSNAME_V1 = "filepath.impl.classname";
    private static final String IMAGE_SERVICE_CLASSNAME_V1 = "image.filepath.impl.classname";

    /**
     * Has no body, so it compiles only because every FileServiceExt method has a default; it is
     * the fallback returned whenever no extension class can be built.
     */
    static class DefaultFileServiceExt implements FileServiceExt {
    }

    /**
     * A V3 value counts as an extension whatever it names. A non-empty V2 value decides alone and
     * stops the search. Example: V2 set to the stock FilePathService and V1 set to a custom class
     * gives false, although getAttachFileServiceExtClass would return that V2 name.
     */
    public static boolean hasAttachFileServiceExt() {
        String className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V3);
        if(StringUtils.isNotEmpty(className)) {
            return true;
        }

        className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V2);
        if(StringUtils.isNotEmpty(className)) {
            return !"kd.bos.service.attachment.FilePathService".equals(className);
        }

        className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V1);
        if(StringUtils.isNotEmpty(className)) {
            return !"kd.bos.service.attachment.FilePathService".equals(className);
        }

        return false;
    }

    /**
     * Same precedence as hasAttachFileServiceExt, with the stock ImageFilePathService name as the
     * value that means no extension.
     */
    public static boolean hasImageFileServiceExt() {
        String className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V3);
        if(StringUtils.isNotEmpty(className)) {
            return true;
        }

        className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V2);
        if(StringUtils.isNotEmpty(className)) {
            return !"kd.bos.service.image.ImageFilePathService".equals(className);
        }

        className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V1);
        if(StringUtils.isNotEmpty(className)) {
            return !"kd.bos.service.image.ImageFilePathService".equals(className);
        }

        return false;
    }

    /**
     * Creates a new instance on every call through the no-arg constructor. A missing class, a
     * failing constructor or a class that is not a FileServiceExt is caught, logged, and replaced
     * by the default.
     */
    public static FileServiceExt getAttachFileServiceExt() {
        String className = getAttachFileServiceExtClass();
        if (!StringUtils.isEmpty(className)) {
            try {
                logger.info("ext class " + className);
                return (FileServiceExt) Class.forName(className).newInstance();
            } catch (Exception e) {
                logger.error("init class " + className + " error:", e);
            }
        }

        return new DefaultFileServiceExt();
    }

    /**
     * Does not skip the stock class name, unlike hasAttachFileServiceExt; when no key is set it
     * returns whatever the V1 lookup gave.
     */
    private static String getAttachFileServiceExtClass() {
        String className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V3);

        if (StringUtils.isEmpty(className)) {
            className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V2);
        }

        if (StringUtils.isEmpty(className)) {
            className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V1);
        }

        return className;
    }

    public static FileServiceExt getImageFileServiceExt() {
        String className = getImageFileServiceExtClass();

        if(!StringUtils.isEmpty(className)){
            try {
                logger.info("ext class " + className);
                return (FileServiceExt) Class.forName(className).newInstance();
            } catch (Exception e) {
                logger.error("init class " + className + " error:", e);
            }
        }

        return new DefaultFileServiceExt();
    }

    private static String getImageFileServiceExtClass() {
        String className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V3);

        if (StringUtils.isEmpty(className)) {
            className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V2);
        }

        if (StringUtils.isEmpty(className)) {
            className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V1);
        }

        return className;
    }

    /**
     * Skips all configuration lookup, for callers that want the no-extension behaviour directly.
     */
    public static FileServiceExt getDefaultFileServiceExt() {
        return new DefaultFileServiceExt();
    }
}
