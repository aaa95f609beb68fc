/*
 * Loads receipt print data through the print host for four stored receipts and checks the image
 * field printed for each. The receipts are a two-page PDF, a PNG behind a download URL, an OFD
 * file, and an image held by an image server. PDF pages and images come out as one PNG file path,
 * an OFD path is passed through unchanged, and an unknown receipt raises the file-address error.
 * Each test starts from a fresh Store and fresh uploads.
 */
package kd.tmc.bei.formplugin.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.ImageServer;
import kd.bos.host.Print;
import kd.bos.host.Store;
import kd.bos.print.core.data.DataRowSet;

class ReceiptPrintNewPluginTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        // Receipt 602 stores its file as a download URL with a URL-encoded path parameter; 604 has
        // no upload and points to the image server through fileserverurl.
        Store.loadJson("{'bei_elecreceipt':[{'id':601,'fileflag':true,'uploadfilename':'/t/a/receipts/r601.pdf'},"
                + "{'id':602,'fileflag':true,'uploadfilename':'http://host/download.do?path=%2Ft%2Fa%2Freceipts%2Fr602.png'},"
                + "{'id':603,'fileflag':true,'uploadfilename':'/t/a/receipts/r603.ofd'},"
                + "{'id':604,'fileflag':true,'uploadfilename':'r604.jpg','fileserverurl':'img/604'}],"
                + "'bos_user':[{'id':1,'phone':'138'}],'bas_imageconfig':[{'id':1,'enable':'A','clientid':'c','clientsecret':'s'}]}");
        // A default PDPage is 612 by 792 points, so two stacked pages are about 1584 high and 612
        // wide, which keeps the merged image of 601 more than twice as tall as wide at any uniform
        // scale.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(pdf);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 30 image lets the tests check that the PNG and image-server receipts keep
        // their size.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", png);
        ImageServer.put("img/604", png.toByteArray());
        upload("/t/a/receipts/r601.pdf", pdf.toByteArray());
        upload("/t/a/receipts/r602.png", png.toByteArray());
        upload("/t/a/receipts/r603.ofd", "<ofd:OFD/>".getBytes(StandardCharsets.UTF_8));
    }

    private static void upload(String path, byte[] bytes) {
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(path, path, new ByteArrayInputStream(bytes)));
    }

    /**
     * Asks the print host for the image column of the EleReceipt data set of one receipt and
     * returns its single value, a local file path or the stored name.
     */
    private static String printedImage(long receiptId) {
        List<DataRowSet> rows = Print.loadCustomData("bei_elecreceipt", receiptId, "EleReceipt", "image");
        assertEquals(1, rows.size());
        return (String) rows.get(0).getField("image").getValue();
    }

    @Test
    void pdfPngAndImageSystemReceiptsPrintAsOnePng() throws Exception {
        BufferedImage pages = ImageIO.read(new File(printedImage(601L)));
        BufferedImage image = ImageIO.read(new File(printedImage(602L)));
        assertEquals(40, image.getWidth());
        assertEquals(30, ImageIO.read(new File(printedImage(604L))).getHeight());
        assertTrue(pages.getHeight() > 2 * pages.getWidth());
    }

    @Test
    void printLeavesTheTempFileOfAnotherPrintAlone() throws Exception {
        // A receipt.png in the working directory stands in the place another print would use;
        // printing 602 must leave it in place.
        File other = new File("receipt.png");
        Files.write(other.toPath(), new byte[]{1});
        try {
            printedImage(602L);
            assertTrue(other.exists());
        } finally {
            Files.deleteIfExists(other.toPath());
        }
    }

    @Test
    void unconvertibleOfdKeptAsItIsAndMissingReceiptRefused() {
        // The OFD file is not turned into an image, so the stored upload path is printed as it is.
        assertEquals("/t/a/receipts/r603.ofd", printedImage(603L));
        // Receipt 699 is not in the Store, so no file address can be resolved and the first
        // BeiBizResource message is raised.
        KDBizException e = assertThrows(KDBizException.class, () -> printedImage(699L));
        assertEquals("获取电子回单文件地址失败。", e.getMessage());
    }
}
