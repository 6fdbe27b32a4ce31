// Stand-in for the platform's image file path service (kd.bos.service.image.ImageFilePathService),
// which the image file-service extensions load by name. It keeps files in a local directory named by
// the setting "fileservice.image.dir".
package kd.bos.service.image;

import kd.bos.service.attachment.FilePathService;

public class ImageFilePathService extends FilePathService {

    public ImageFilePathService() {
        super("fileservice.image.dir", "image");
    }
}
