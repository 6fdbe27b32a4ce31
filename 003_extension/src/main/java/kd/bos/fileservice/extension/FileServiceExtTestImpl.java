/*
 * Implements FileServiceExt by forwarding checkFile, getRealPath and save to one shared instance
 * of the stock FilePathService, which is the name FileServiceExtFactory treats as no extension.
 * Encode and decode pass data through unchanged. Every call logs a line tagged as implementation
 * one.
 */
package kd.bos.fileservice.extension;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileServiceExtTestImpl implements FileServiceExt {
    private static final Log logger = LogFactory.getLog(FileServiceExtTestImpl.class);

    private static Method getRealPath;
    private static Method checkFile;
    private static Method save;
    private static Object instance;

    static {
        // Runs once, when the class is initialised. It creates the delegate through its no-arg
        // constructor and resolves the three methods by name and parameter types. On failure only
        // a warning is logged, and the fields stay null.
        try {
            Class clazz = Class.forName("kd.bos.service.attachment.FilePathService");
            instance = clazz.newInstance();
            getRealPath = clazz.getMethod("getRealPath", String.class);
            checkFile = clazz.getMethod("checkFile", InputStream.class, String.class);
            save = clazz.getMethod("save", String.class);
        } catch (Exception e) {
            logger.warn("FileServiceExtTestImpl static error.", e);
        }
    }

    @Override
    public InputStream checkFile(InputStream in, String fileName) {
        logger.info("扩展实现一，checkFile, fileName: " + fileName);

        // An exception thrown inside the delegate arrives as InvocationTargetException and is
        // rethrown inside a RuntimeException. If the static setup failed, invoke on the null
        // Method throws a NullPointerException that this catch does not handle.
        try {
            return (InputStream) checkFile.invoke(instance, in, fileName);
        } catch (IllegalAccessException | InvocationTargetException e) {
            logger.error("checkFile, fileName: " + fileName, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getRealPath(String idOrPath) {
        logger.info("扩展实现一，getRealPath, idOrPath: " + idOrPath);

        try {
            return (String) getRealPath.invoke(instance, idOrPath);
        } catch (IllegalAccessException | InvocationTargetException e) {
            logger.error("getRealPath, idOrPath: " + idOrPath, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String save(String path) {
        logger.info("扩展实现一， save, path: " + path);

        // The delegate's return value is cast to String, so a non-String result throws
        // ClassCastException here.
        try {
            return (String) save.invoke(instance, path);
        } catch (IllegalAccessException | InvocationTargetException e) {
            logger.error("save, path: " + path, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the same stream unchanged, so nothing is transformed on the way to storage; decode
     * below matches it.
     */
    @Override
    public InputStream encode(String originalPath, InputStream inputStream) {
        logger.info("扩展实现一，进入加密算法，文件：" + originalPath);
        return inputStream;
    }

    @Override
    public InputStream decode(String originalPath, InputStream inputStream) {
        logger.info("扩展实现一，进入解密算法，文件： " + originalPath);
        return inputStream;
    }
}
