/*
 * Prepares electronic receipt files for printing. It resolves a stored download address to the
 * file path, turns a PDF into one tall PNG, and flattens any readable image to an opaque PNG. Both
 * file conversions log an I/O failure and rethrow it as a localized KDBizException, so callers
 * handle a single exception type.
 */
package kd.tmc.bei.common.helper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 电子回单打印：回单文件地址、PDF转图片、图片处理
 */
public class ReceiptPrintHelper {

    private static final Log logger = LogFactory.getLog(ReceiptPrintHelper.class);

    /**
     * Render resolution. An A4 page at 150 DPI becomes 1240 × 1754 pixels.
     */
    private static final float DPI = 150f;

    /**
     * 回单文件在附件服务中的路径：下载地址（...?path=xxx）取其path参数，否则为uploadfilename本身
     */
    public static String getRealUploadUrl(DynamicObject receipt) {
        // The first "path=" is found anywhere in the trimmed text. The value runs to the next '&'
        // or to the end, and is then URL-decoded as UTF-8. For example, "x?path=a%2Fb.pdf&k=1"
        // gives "a/b.pdf", while text without "path=" is returned trimmed but otherwise unchanged.
        String uploadFileName = receipt.getString("uploadfilename").trim();
        int pathIndex = uploadFileName.indexOf("path=");
        if (pathIndex >= 0) {
            String path = uploadFileName.substring(pathIndex + "path=".length());
            int end = path.indexOf('&');
            uploadFileName = URLDecoder.decode(end >= 0 ? path.substring(0, end) : path, StandardCharsets.UTF_8);
        }
        return uploadFileName;
    }

    /**
     * PDF的各页依次竖向拼成一张png，返回生成的图片路径
     */
    public static List<String> pdfToPng(File pdfFile, String pngPath) {
        try (PDDocument document = Loader.loadPDF(pdfFile)) {
            PDFRenderer renderer = new PDFRenderer(document);
            List<BufferedImage> pages = new ArrayList<>(document.getNumberOfPages());
            int width = 0;
            int height = 0;
            // Every page is rendered first, to learn the widest page and the total height before
            // the canvas is made. Two A4 pages give 1240 × 3508.
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                BufferedImage page = renderer.renderImageWithDPI(i, DPI, ImageType.RGB);
                pages.add(page);
                width = Math.max(width, page.getWidth());
                height += page.getHeight();
            }
            // Each size is floored at 1, because BufferedImage rejects zero. A PDF with no pages
            // therefore still produces a 1 × 1 white image.
            BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.WHITE);
            // The white fill shows through to the right of any page narrower than the widest one.
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            int y = 0;
            for (BufferedImage page : pages) {
                graphics.drawImage(page, 0, y, null);
                y += page.getHeight();
            }
            graphics.dispose();
            ImageIO.write(image, "png", new File(pngPath));
            // Always a one-element list holding pngPath, because all pages go into a single image.
            return Collections.singletonList(pngPath);
        } catch (IOException e) {
            logger.error("ReceiptPrintHelper.pdfToPng 回单PDF转换图片失败 {}", e.getMessage());
            throw new KDBizException(ResManager.loadKDString("电子回单PDF文件转换图片失败：%s", "ReceiptPrintHelper_0", "tmc-bei-common", e.getMessage()));
        }
    }

    /**
     * 回单图片（任意图片格式）去除透明背景后以png写入目标路径
     */
    public static void receiptImageProcess(String srcPath, String destPath) {
        try {
            BufferedImage source = ImageIO.read(new File(srcPath));
            // ImageIO.read returns null when no reader accepts the file. That case is turned into
            // an IOException so it takes the same log-and-rethrow path as a read failure.
            if (source == null) {
                throw new IOException("not an image: " + srcPath);
            }
            BufferedImage image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            // Drawing with a white background onto an RGB canvas, which has no alpha, replaces
            // every transparent pixel with white.
            graphics.drawImage(source, 0, 0, Color.WHITE, null);
            graphics.dispose();
            ImageIO.write(image, "png", new File(destPath));
        } catch (IOException e) {
            logger.error("ReceiptPrintHelper.receiptImageProcess 回单图片处理失败 {}", e.getMessage());
            throw new KDBizException(ResManager.loadKDString("电子回单图片处理失败：%s", "ReceiptPrintHelper_1", "tmc-bei-common", e.getMessage()));
        }
    }
}
