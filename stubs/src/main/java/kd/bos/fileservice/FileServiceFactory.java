// Stand-in for the platform's file service factory: the attachment and image services keep their
// files under folders of the system temp folder.
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {

    private static final Path ROOT = Paths.get(System.getProperty("java.io.tmpdir"), "kd-fileservice");

    public static FileService getAttachmentFileService() {
        return new FileService(ROOT.resolve("attachment"));
    }

    public static FileService getImageFileService() {
        return new FileService(ROOT.resolve("image"));
    }
}
