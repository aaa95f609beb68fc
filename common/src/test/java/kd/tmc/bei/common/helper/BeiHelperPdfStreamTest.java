/*
 * Uploads small text files to the attachment file service and checks that each of the three
 * getPdfPutStream calls returns their bytes. A stored body that is a JSON error reply must yield
 * an empty array.
 */
package kd.tmc.bei.common.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

class BeiHelperPdfStreamTest {

    /**
     * Uploads the UTF-8 bytes of text under path and returns the URL that the attachment service
     * gives back.
     */
    private static String upload(String path, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(path, path, new ByteArrayInputStream(bytes)));
    }

    @Test
    void readsFilesFromAttachmentAndPrintServicesMissingReplyIsEmpty() throws Exception {
        String url = upload("/t/a/c2/receipt.pdf", "%PDF-1.4 receipt");
        byte[] expected = "%PDF-1.4 receipt".getBytes(StandardCharsets.UTF_8);

        assertArrayEquals(expected, BeiHelper.getPdfPutStream(url));
        assertArrayEquals(expected, BeiHelper.getPdfPutStream(url, "new"));
        List<byte[]> files = new ArrayList<>();
        // This overload returns nothing and adds the bytes to the passed list instead.
        BeiHelper.getPdfPutStream(url, files);
        assertArrayEquals(expected, files.get(0));

        String missing = upload("/t/a/c2/missing.pdf", "{\"error\":\"file is not exist\"}");
        // The body read is a JSON reply saying the file does not exist, which the "new" variant
        // must treat as no file and answer with zero bytes.
        assertEquals(0, BeiHelper.getPdfPutStream(missing, "new").length);
    }
}
