// Stand-in for the platform's file service extensions: the image service's real file paths.
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileServiceFactory;

public class FileServiceExtFactory {

    public static FileServiceExt getImageFileServiceExt() {
        return path -> FileServiceFactory.getImageFileService().getRealPath(path);
    }

    public interface FileServiceExt {
        String getRealPath(String path);
    }
}
