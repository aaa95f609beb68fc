/*
 * Fills the custom print data source EleReceipt with one image row for an electronic receipt.
 * loadCustomData loads the receipt whose id is the main row's id and picks a source by how the
 * file is stored: an image-service URL, a PDF, an OFD converted to PDF, or any other file
 * downloaded as a PNG. Each of the two fillCurrentPath overloads turns its input into a PNG under
 * the temp folder and runs receiptImageProcess on it. getCurrentPath then uploads that PNG to the
 * image file service under a tenant-specific, timestamped path, and the temp files are deleted.
 * The real path of the upload becomes an ImageField in the first query field of the data source.
 */
package kd.tmc.bei.formplugin.elec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.tmc.bei.business.ocr.impl.ScanServiceImpl;
import kd.tmc.bei.business.ocr.invoke.ScanSystemFactory;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.ofd.OfdConvertUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * 电子回单打印插件
 */
public class ReceiptPrintNewPlugin extends AbstractPrintPlugin {

    private static final Log logger = LogFactory.getLog(ReceiptPrintNewPlugin.class);

    /**
     * 自定义数据源名称，CustomDataSource名称
     */
    private static final String SOURCE_TAG = "EleReceipt";

    /**
     * Field key of the receipt's user name. IMAGE is the fileType that makes fillCurrentPath write
     * the input stream straight to the PNG path.
     */
    private static final String USERNAME = "username";
    private static final String IMAGE = "image";

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        // The base class handles the event first; the receipt id is then read from the main row it
        // supplies.
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        DataRowSet mainDataRow = dataSource.getMainDataRow();
        //获取电子回单单据id
        Long receiptId = (Long) mainDataRow.getField("id").getValue();

        // Loads only the receipt with that id. An empty result ends printing with the receipt-URL
        // error before any data source is checked.
        final DynamicObject[] receipts = BusinessDataServiceHelper.load("bei_elecreceipt",
                "id, billno, company.name, fileflag, username, uploadfilename, fileserverurl", new QFilter[]{new QFilter("id", "=", receiptId)});
        String receiptUrlError = new BeiBizResource().getGetEreceipturlError();
        //回执列表中找不到该回单
        if (EmptyUtil.isEmpty(receipts)) {
            throw new KDBizException(receiptUrlError);
        }

        // The id filter can match at most one row, so the first element is the receipt.
        final DynamicObject receipt = receipts[0];
        final List<DataRowSet> customDataRows = evt.getCustomDataRows();
        final List<String> queryField = dataSource.getQueryField();

        // Other data sources get no rows from this plugin.
        if (SOURCE_TAG.equals(dataSource.getDsName())) {
            if (!queryField.isEmpty()) {
                // Only the first configured field gets the image; any further fields get no value.
                final String pngField = queryField.get(0);
                final Boolean fileFlag = receipt.getBoolean("fileflag");

                // Boolean.TRUE.equals treats a null fileflag like false; in both cases no row is
                // added and the image prints empty.
                if (Boolean.TRUE.equals(fileFlag)) {
                    logger.info("设置username-------" + receipt.getString(USERNAME));
                    // The receipt's user name is put into the JVM-wide system property
                    // ereceipt.authuser before getRealUploadUrl is called, so every thread in the
                    // process sees the same value.
                    System.setProperty("ereceipt.authuser", receipt.getString(USERNAME));
                    String uploadFileName = ReceiptPrintHelper.getRealUploadUrl(receipt);

                    if (StringUtils.isBlank(uploadFileName)) {
                        logger.error(receiptUrlError);
                        throw new KDBizException(receiptUrlError);
                    }

                    logger.info("文件类型回单uploadfilename字段的值：" + uploadFileName);
                    // A non-empty fileserverurl takes precedence over the upload name as the file
                    // location.
                    String fileServerUrl = receipt.getString("fileserverurl");
                    String fileUrl;
                    if (!EmptyUtil.isEmpty(fileServerUrl)) {
                        fileUrl = fileServerUrl;
                    }else {
                        fileUrl = uploadFileName;
                    }

                    if(fileUrl.isEmpty()){
                        throw new KDBizException(receiptUrlError);
                    }

                    // Image-service branch: takes the current user's phone and the first enabled
                    // image configuration, and fetches the image as a stream. An empty result from
                    // either query makes get(0) throw.
                    if(!EmptyUtil.isEmpty(fileServerUrl)){
                        Long userId = RequestContext.get().getCurrUserId();
                        //获取用户手机号码
                        DynamicObjectCollection userObj = QueryServiceHelper.query("bos_user", "id,phone", new QFilter("id", "=", userId).toArray());
                        DynamicObjectCollection configObj = QueryServiceHelper.query("bas_imageconfig", "imageurl,clientid,clientsecret", new QFilter("enable", "=", "A").toArray());
                        ScanSystemFactory.getScanService();
                        InputStream image = ScanServiceImpl.getImage(configObj.get(0).getString("clientid"),
                                configObj.get(0).getString("clientsecret"), configObj.get(0).getString("imageurl"),
                                userObj.get(0).getString("phone"), fileServerUrl);

                        fileUrl = fillCurrentPath(image,"",IMAGE);
                    }else if(fileUrl.endsWith("pdf") || fileUrl.endsWith("PDF")){
                        logger.info("pdf文件类型回单生成的url："+uploadFileName);
                        fileUrl = fillCurrentPath(fileUrl);
                    }else if (uploadFileName.endsWith("ofd") || uploadFileName.endsWith("OFD")) {
                        logger.info("ofd文件类型回单生成的url："+uploadFileName);
                        try {
                            // The OFD bytes are converted to PDF bytes, which the "ofd" branch of
                            // fillCurrentPath writes to the PDF temp path and renders to PNG.
                            byte[] bytes = OfdConvertUtil.convertToPdfNew(getPdfPutStream(uploadFileName));
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            outputStream.write(bytes);
                            InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
                            fileUrl = fillCurrentPath(inputStream,"","ofd");

                        } catch (Exception e) {
                            // Any exception, including a download error from fillCurrentPath, is
                            // only logged, so fileUrl keeps the upload name and that name goes
                            // into the image field.
                            logger.error("ofd回单文件转换失败" + uploadFileName + e.getMessage());
                        }
                    } else {
                        logger.info("其他文件类型回单生成的url："+uploadFileName);
                        // The null stream makes fillCurrentPath download fileUrl directly to the
                        // PNG path.
                        fileUrl = fillCurrentPath(null, fileUrl, IMAGE);
                    }

                    // Exactly one row is added per print, holding the uploaded image's real path.
                    final DataRowSet rowSet = new DataRowSet();
                    rowSet.put(pngField, new ImageField(fileUrl));
                    customDataRows.add(rowSet);
                }
            } else {
                // A data source with no fields only logs this message and gets no row.
                logger.error(ResManager.loadKDString("自定义数据源EleReceipt中未配置字段。", "ReceiptPrintNewPlugin_0", "tmc-bei-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Downloads a PDF to a temp file of its own in the temp folder, renders it to a PNG beside it,
     * processes that PNG in place, uploads it and removes the temporary files.
     */
    private String fillCurrentPath(String fileUrl) {
        // fileUrl must not be null; trim strips surrounding whitespace before the download.
        fileUrl = fileUrl.trim();

        String pdfSuffixName = "receipt.pdf";
        String pngSuffixName = "receipt.png";
        // A random UUID prefix gives each call its own file names, for example
        // tmpdir/<uuid>-receipt.pdf and tmpdir/<uuid>-receipt.png, so concurrent prints do not
        // overwrite each other.
        String tempRoute = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()).getPath().concat("-");
        String pdfTempRoute = tempRoute.concat(pdfSuffixName);
        String pngTempRoute = tempRoute.concat(pngSuffixName);

        OutputStream out = downloadFile(pdfTempRoute, fileUrl);
        // Starts with the PNG path so that, if pdfToPng throws, the finally block still deletes
        // that PNG.
        List<String> urlList = Collections.singletonList(pngTempRoute);
        try {
            File pdfFile = new File(pdfTempRoute);
            urlList = ReceiptPrintHelper.pdfToPng(pdfFile, pngTempRoute);
            // Only pngTempRoute is processed and uploaded; any other paths that pdfToPng lists are
            // only deleted.
            ReceiptPrintHelper.receiptImageProcess(pngTempRoute, pngTempRoute);

            // The upload must come before deleteTempFiles, which deletes the PNGs listed by pdfToPng.
            // The download stream is closed only there, also when a step before it throws.
            return getCurrentPath(pngSuffixName, pngTempRoute);
        } finally {
            deleteTempFiles(pdfTempRoute, urlList, out);
        }
    }



    /**
     * With a null stream it downloads fileUrl as a PNG. Otherwise "ofd" writes the stream to the
     * PDF path and renders it, and IMAGE writes the stream directly to the PNG path. Any other
     * fileType writes nothing before processing starts.
     */
    private String fillCurrentPath(InputStream inputStream,String fileUrl,String fileType) {
        // Callers that pass a stream give an empty fileUrl, because trim would throw on null.
        fileUrl = fileUrl.trim();

        String pdfSuffixName = "receipt.pdf";
        String pngSuffixName = "receipt.png";
        String tempRoute = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()).getPath().concat("-");
        String pdfTempRoute = tempRoute.concat(pdfSuffixName);
        String pngTempRoute = tempRoute.concat(pngSuffixName);
        if(inputStream==null){
            // The download stream stays open through processing and upload and is closed only
            // afterwards.
            OutputStream out = downloadFile(pngTempRoute, fileUrl);

            ReceiptPrintHelper.receiptImageProcess(pngTempRoute, pngTempRoute);

            final String currentPath = getCurrentPath(pngSuffixName, pngTempRoute);
            try {
                out.close();
                Files.deleteIfExists(Paths.get(pngTempRoute));
            } catch (IOException e) {
                logger.error("删除转换生成的临时文件失败 相对路径 {}", pngTempRoute);
            }
            return currentPath;
        }

        // Holds the PNG path so the IMAGE branch deletes it; the "ofd" branch replaces it with the
        // list from pdfToPng.
        List<String> urlList = new ArrayList<>(4);
        urlList.add(pngTempRoute);
        if ("ofd".equals(fileType)) {
            File pdfFile = inputStream2File(inputStream, pdfTempRoute);
            urlList = ReceiptPrintHelper.pdfToPng(pdfFile, pngTempRoute);
        }else if(IMAGE.equals(fileType)){
            inputStream2File(inputStream, pngTempRoute);
        }

        ReceiptPrintHelper.receiptImageProcess(pngTempRoute, pngTempRoute);

        final String currentPath = getCurrentPath(pngSuffixName, pngTempRoute);
        // The argument is null because there is no download stream here; the caller's input stream
        // was closed by inputStream2File.
        deleteTempFiles(pdfTempRoute, urlList, null);
        return currentPath;
    }


    /**
     * Returns the stream still open, and the caller must close it. On any failure the stream is
     * closed quietly and printing ends with the download error.
     */
    private OutputStream downloadFile(String desPlace, String realUploadUrl) {
        OutputStream out = null;
        try {
            final FileService fileService = FileServiceFactory.getAttachmentFileService();
            // This fixed browser user-agent string is passed to the attachment file service with
            // each download.
            String userAgent =
                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
            out = new FileOutputStream(desPlace);
            fileService.download(realUploadUrl, out, userAgent);
            return out;
        } catch (Exception e) {
            IOUtils.closeQuietly(out);
            logger.error("ReceiptPrintNewPlugin.downloadFile 执行download下载操作出错 {}", e.getMessage());
            throw new KDBizException(new BeiBizResource().getReceiptDownloadError());
        }
    }

    /**
     * The stream is closed before deleting so the PDF file is no longer held open. The PDF is
     * deleted first, then each listed PNG; an IOException stops the remaining deletions and is
     * only logged.
     */
    private void deleteTempFiles(String pdfTempRoute, List<String> pngTempRouteList, OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }

            Files.deleteIfExists(Paths.get(pdfTempRoute));
            for (String url : pngTempRouteList) {
                // Rebuilds the file from its folder and name parts, and deletes only an existing
                // regular file.
                final File file = new File(FilenameUtils.getFullPath(url), FilenameUtils.getName(url));
                if (file.exists() && file.isFile()) {
                    Files.deleteIfExists(file.getAbsoluteFile().toPath());
                }
            }
        } catch (IOException e) {
            logger.error("删除转换生成的临时文件失败 相对路径 {}", pngTempRouteList);
        }
    }

    /**
     * Uploads the local PNG to the image file service at pngStoreRoute;
     * setCreateNewFileWhenExists(true) makes an existing file at that path produce a new file. An
     * IOException while opening or closing the local file ends printing.
     */
    private String uploadPngToServer(String newImageName, String pngStoreRoute, String newImageTransferRoute) {
        FileService fileService = FileServiceFactory.getImageFileService();
        try (FileInputStream inputStream = new FileInputStream(newImageTransferRoute)) {
            FileItem file = new FileItem(newImageName, pngStoreRoute, inputStream);
            file.setCreateNewFileWhenExists(true);

            return fileService.upload(file);
        } catch (IOException e) {
            logger.error("ReceiptPrintNewPlugin.uploadPngToServer 电子回单png上传至文件服务器失败 {}", e.getMessage());
            throw new KDBizException(ResManager.loadKDString("电子回单图片上传至文件服务器失败。", "ReceiptPrintNewPlugin_1", "tmc-bei-formplugin", new Object[0]));
        }

    }

    /**
     * 1 根据文件url解析文件
     * 2 把文件输入流封装成字节流返回
     * @param sourceUrl
     * @return 字节码
     * @throws IOException
     */
    private byte[] getPdfPutStream(String sourceUrl) throws IOException {
        // Reads the whole attachment into memory in 1024-byte chunks.
        FileService fs = FileServiceFactory.getAttachmentFileService();
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len;
        try (InputStream ins = fs.getInputStream(sourceUrl)) {
            while ((len = ins.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        }
        bos.close();
        // Content that contains the text "file is not exist" when decoded with the default charset
        // is treated as a missing file and yields an empty array.
        if (bos.toString().contains("file is not exist")) {
            return  new byte[0];
        }
        return bos.toByteArray();
    }


    /**
     * Uploads the PNG and turns the stored path into the real path used by the print image field.
     */
    private String getCurrentPath(String pngSuffixName, String pngTempRoute) {
        String pngStoreRoute = generateTplPath(pngSuffixName);
        String imagePath = uploadPngToServer(pngSuffixName, pngStoreRoute, pngTempRoute);
        // A blank upload result is only logged; the real path is still looked up for "/" plus that
        // value.
        if(StringUtils.isBlank(imagePath)) {
            logger.error("ReceiptPrintNewPlugin 上传电子回单图片到文件服务器失败 上传路径 {}", pngStoreRoute);
        }
        //获取文件的存储相对路径
        final String currentPath = FileServiceExtFactory.getImageFileServiceExt().getRealPath("/" + imagePath);
        logger.info("ReceiptPrintNewPlugin png图片的存储相对路径 {}", currentPath);
        return currentPath;
    }

    private String generateTplPath(String fileName) {
        // Example: root "data/" gives "/data" + attachment name + "/" + currentTimeMillis +
        // "/receipt.png", so uploads made in different milliseconds go to separate folders.
        return generateAttPath() + System.currentTimeMillis() + '/' + fileName;
    }

    private String generateAttPath() {
        String slash = "/";
        final String rootPath = System
                .getProperty("attachment.rootpath", slash);
        String normalizedRoot;
        // Normalises the root to start with one slash and drop a trailing one: "att" and "/att/"
        // both give "/att", and the default "/" gives "".
        if (!rootPath.startsWith(slash)) {
            normalizedRoot = slash + rootPath;
        }
        else {
            normalizedRoot = rootPath;
        }
        if (normalizedRoot.endsWith(slash)) {
            normalizedRoot = normalizedRoot.substring(0, normalizedRoot.length() - 1);
        }
        final RequestContext rc = RequestContext.get();
        return normalizedRoot
                + FileNameUtils.getAttachmentFileName(rc.getTenantCode(),
                rc.getAccountId(), "elecreceipt", "receipt")
                + slash;
    }


    /**
     * Errors are logged and end the print with the download error. The input stream is closed
     * here.
     */
    private File inputStream2File(InputStream inputStream, String tempRoute) {

        File file = new File(tempRoute);
        try (inputStream; FileOutputStream outputStream = new FileOutputStream(file)) {
            byte[] bytes = new byte[1024];

            int len;
            while ((len = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
                // Each 1024-byte chunk is flushed as it is written.
                outputStream.flush();
            }

        } catch (Exception e) {
            logger.error("ReceiptPrintNewPlugin 回单文件转换失败 {}", tempRoute);
            throw new KDBizException(new BeiBizResource().getReceiptDownloadError());
        }

        return file;
    }

}
