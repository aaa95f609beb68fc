// Stand-in for the platform's print service: its files are kept by the attachment file service.
package kd.bos.print.service;

import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;

public class BosPrintServiceHelper {

    public static InputStream getFileInputStream(String url) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }
}
