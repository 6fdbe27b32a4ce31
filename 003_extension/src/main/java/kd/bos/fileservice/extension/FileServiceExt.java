package kd.bos.fileservice.extension;

import java.io.InputStream;

/**
 * A tenant's hooks into the file service. Every method has a default that hands its input back
 * unchanged, so an extension overrides only what it needs.
 */
public interface FileServiceExt {

    default InputStream checkFile(InputStream in, String fileName) {
        return in;
    }

    default String getRealPath(String idOrPath) {
        return idOrPath;
    }

    default String save(String path) {
        return path;
    }

    default InputStream encode(String originalPath, InputStream inputStream) {
        return inputStream;
    }

    default InputStream decode(String originalPath, InputStream inputStream) {
        return inputStream;
    }
}
