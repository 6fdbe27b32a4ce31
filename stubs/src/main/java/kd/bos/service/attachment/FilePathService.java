// Stand-in for the platform's attachment file path service (kd.bos.service.attachment.FilePathService),
// which the file-service extensions load by name. It keeps files in a local directory named by the
// setting "fileservice.attachment.dir".
package kd.bos.service.attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.util.ConfigurationUtil;

public class FilePathService {
    private final String dirKey;
    private final String defaultDir;

    public FilePathService() {
        this("fileservice.attachment.dir", "attachment");
    }

    protected FilePathService(String dirKey, String defaultDirName) {
        this.dirKey = dirKey;
        this.defaultDir = new File(System.getProperty("java.io.tmpdir"), defaultDirName).getPath();
    }

    /**
     * Stores the stream as fileName in the directory and returns a stream over the stored file.
     */
    public InputStream checkFile(InputStream in, String fileName) throws IOException {
        File target = new File(getRealPath(fileName));
        target.getParentFile().mkdirs();
        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new FileInputStream(target);
    }

    /**
     * Returns the absolute path of a stored file's id or relative path.
     */
    public String getRealPath(String idOrPath) {
        return new File(ConfigurationUtil.getString(dirKey, defaultDir), idOrPath).getAbsolutePath();
    }

    /**
     * Copies the local file at path into the directory and returns its id (the file name).
     */
    public String save(String path) throws IOException {
        File source = new File(path);
        File target = new File(getRealPath(source.getName()));
        target.getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return source.getName();
    }
}
