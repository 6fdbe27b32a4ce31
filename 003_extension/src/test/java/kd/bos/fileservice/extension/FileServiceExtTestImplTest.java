/*
 * Runs the sample extensions against a temporary store and checks their contract. checkFile writes
 * the upload under its name, getRealPath gives the stored file's absolute path, save copies a
 * local file in and returns its id, and encode and decode pass streams through. The store
 * directory comes from fileservice.attachment.dir or fileservice.image.dir, which are cleared
 * after each test as they are JVM-wide.
 */
package kd.bos.fileservice.extension;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileServiceExtTestImplTest {
    @TempDir
    Path dir;

    @AfterEach
    public void clearProperties() {
        System.clearProperty("fileservice.attachment.dir");
        System.clearProperty("fileservice.image.dir");
    }

    @Test
    public void attachmentSamplesReachFilePathService() throws IOException {
        System.setProperty("fileservice.attachment.dir", dir.resolve("store").toString());
        checkSample(new FileServiceExtTestImpl(), "a1.txt");
        checkSample(new FileServiceExtTestImpl2(), "a2.txt");
    }

    @Test
    public void imageSamplesReachImageFilePathService() throws IOException {
        System.setProperty("fileservice.image.dir", dir.resolve("store").toString());
        checkSample(new ImageFileServiceExtTestImpl(), "i1.png");
        checkSample(new ImageFileServiceExtTestImpl2(), "i2.png");
    }

    private void checkSample(FileServiceExt ext, String name) throws IOException {
        Path store = dir.resolve("store");
        // The content is the file name itself, so each sample stores different bytes; "a1.txt"
        // gives 6 bytes.
        byte[] data = name.getBytes(StandardCharsets.UTF_8);

        // The returned stream must still hold all the bytes, so available equals data.length.
        try (InputStream stored = ext.checkFile(new ByteArrayInputStream(data), name)) {
            assertEquals(data.length, stored.available());
        }
        assertArrayEquals(data, Files.readAllBytes(store.resolve(name)));
        assertEquals(store.resolve(name).toAbsolutePath().toString(), ext.getRealPath(name));

        Path local = Files.write(dir.resolve("local-" + name), data);
        // The id resolved against the store must name a file holding the same bytes as the local
        // copy.
        String id = ext.save(local.toString());
        assertArrayEquals(data, Files.readAllBytes(store.resolve(id)));

        InputStream in = new ByteArrayInputStream(data);
        // These samples leave encode and decode at their defaults, so the same stream object comes
        // back.
        assertSame(in, ext.encode(name, in));
        assertSame(in, ext.decode(name, in));
    }
}
