// Stand-in for the platform's file name helper: the stored path of an attachment.
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, Object pk, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + pk + "/" + fileName;
    }
}
