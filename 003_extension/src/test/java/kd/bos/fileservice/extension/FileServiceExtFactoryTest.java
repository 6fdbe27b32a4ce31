/*
 * Checks how FileServiceExtFactory picks the extension from the tenant's settings. Attachments
 * prefer the custom.fileservice key, then fileservice, then filepath; images prefer
 * image.fileservice, then image.filepath. When nothing is set, or the named class cannot serve as
 * an extension, the default pass-through extension is used. Each setting is a system property
 * named "exttenant.<key>", read for the tenant put into the request context before each test.
 */
package kd.bos.fileservice.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

public class FileServiceExtFactoryTest {
    private static final String TENANT = "exttenant";
    /**
     * Every key that any test sets; clearProperties removes only these, so a key left out here
     * would carry into later tests.
     */
    private static final String[] KEYS = {
            "custom.fileservice.ext.impl.classname", "fileservice.ext.impl.classname", "filepath.impl.classname",
            "custom.image.fileservice.ext.impl.classname", "image.fileservice.ext.impl.classname",
            "image.filepath.impl.classname"};

    @BeforeEach
    public void setTenant() {
        // FileServiceFactory returns null without a tenant in the request context, so each test
        // installs one.
        RequestContext rc = new RequestContext();
        rc.setTenantId(TENANT);
        RequestContext.set(rc);
    }

    @AfterEach
    public void clearProperties() {
        for (String key : KEYS) {
            System.clearProperty(TENANT + "." + key);
        }
    }

    private static void set(String key, String value) {
        System.setProperty(TENANT + "." + key, value);
    }

    @Test
    public void attachV3WinsOverV2AndV1() {
        set("custom.fileservice.ext.impl.classname", FileServiceExtTestImpl.class.getName());
        set("fileservice.ext.impl.classname", FileServiceExtTestImpl2.class.getName());
        set("filepath.impl.classname", "kd.bos.service.attachment.FilePathService");
        assertTrue(FileServiceExtFactory.hasAttachFileServiceExt());
        assertEquals(FileServiceExtTestImpl.class, FileServiceExtFactory.getAttachFileServiceExt().getClass());
    }

    /**
     * An empty custom value counts as unset; with fileservice also unset, the filepath class is
     * chosen.
     */
    @Test
    public void attachFallsBackToV1WhenV3AndV2AreEmpty() {
        set("custom.fileservice.ext.impl.classname", "");
        set("filepath.impl.classname", FileServiceExtTestImpl2.class.getName());
        assertTrue(FileServiceExtFactory.hasAttachFileServiceExt());
        assertEquals(FileServiceExtTestImpl2.class, FileServiceExtFactory.getAttachFileServiceExt().getClass());
    }

    @Test
    public void attachDefaultWhenNoneSetOrLoadFails() {
        // With nothing set, has reports false and get returns the default.
        assertFalse(FileServiceExtFactory.hasAttachFileServiceExt());
        assertEquals(FileServiceExtFactory.DefaultFileServiceExt.class,
                FileServiceExtFactory.getAttachFileServiceExt().getClass());

        set("fileservice.ext.impl.classname", "kd.bos.no.SuchExt");
        // has only checks that a class name is set, so an unloadable name makes it true while get
        // still falls back to the default.
        assertTrue(FileServiceExtFactory.hasAttachFileServiceExt());
        assertEquals(FileServiceExtFactory.DefaultFileServiceExt.class,
                FileServiceExtFactory.getAttachFileServiceExt().getClass());
    }

    @Test
    public void imageV2WinsOverV1() {
        set("image.fileservice.ext.impl.classname", ImageFileServiceExtTestImpl2.class.getName());
        set("image.filepath.impl.classname", ImageFileServiceExtTestImpl.class.getName());
        assertTrue(FileServiceExtFactory.hasImageFileServiceExt());
        assertEquals(ImageFileServiceExtTestImpl2.class, FileServiceExtFactory.getImageFileServiceExt().getClass());
    }

    @Test
    public void imageBuiltInCountsAsNoExtensionAndFallsBackToDefault() {
        set("image.filepath.impl.classname", "kd.bos.service.image.ImageFilePathService");
        assertFalse(FileServiceExtFactory.hasImageFileServiceExt());
        // The built-in class is not a FileServiceExt: the cast fails and the default comes back.
        assertEquals(FileServiceExtFactory.DefaultFileServiceExt.class,
                FileServiceExtFactory.getImageFileServiceExt().getClass());
    }

    @Test
    public void defaultExtHandsInputsBack() {
        // The default hands back the very same stream objects and strings it was given, so
        // assertSame is used for the streams.
        FileServiceExt ext = FileServiceExtFactory.getDefaultFileServiceExt();
        InputStream in = new ByteArrayInputStream(new byte[0]);
        assertSame(in, ext.checkFile(in, "a.txt"));
        assertSame(in, ext.encode("a.txt", in));
        assertSame(in, ext.decode("a.txt", in));
        assertEquals("a.txt", ext.getRealPath("a.txt"));
        assertEquals("a.txt", ext.save("a.txt"));
    }
}
