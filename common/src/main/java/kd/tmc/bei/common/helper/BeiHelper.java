/*
 * Static utilities used by bank-enterprise operations. They include emptiness checks that count
 * blank strings and zero numbers as empty, and thousands-grouped decimal formatting. They also
 * build error entries for operation results and show a modal summary of a batch operation. Others
 * read attachment or print-service files fully into byte arrays. The methods keep no shared state,
 * and the one-argument file reader delegates to the two-argument one.
 */
package kd.tmc.bei.common.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.print.service.BosPrintServiceHelper;

public class BeiHelper {

    /**
     * Counts as empty: null, a String that is blank after trimming, a Long equal to 0, and a
     * BigDecimal that is numerically zero. The BigDecimal check uses compareTo, so 0.00 also
     * counts as empty. Any other non-null type, such as an Integer holding 0, is not empty.
     */
    public static boolean isEmpty(Object o) {
        if (o instanceof String) {
            return o == null || (o.toString().trim()).length() == 0;
        }
        if (o instanceof Long) {
            return o == null || (Long) o == 0L;
        }
        if (o instanceof BigDecimal) {
            return o == null || ((BigDecimal) o).compareTo(BigDecimal.ZERO) == 0;
        }
        return o == null;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    /**
     * Formats with thousands grouping and exactly scale fraction digits, using DecimalFormat's
     * default HALF_EVEN rounding. For example, 1234567.891 with scale 2 gives "1,234,567.89".
     */
    public static String formatDecimal(BigDecimal val, int scale) {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.applyPattern(toPattern(scale));
        return decimalFormat.format(val);
    }

    /**
     * Builds a grouped integer part with at least one digit, then the decimal point and one
     * mandatory 0 per unit of scale. For example, scale 3 gives "###,###,###,###,##0.000".
     */
    public static String toPattern(int scale) {
        StringBuilder s = new StringBuilder(25);
        s.append("###,###,###,###,##0.");

        for (int i = 0; i < scale; ++i) {
            s.append('0');
        }
        return s.toString();
    }

    /**
     * True for null or a zero-length array. An array holding only null elements is not empty.
     */
    public static boolean isEmpty(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds an error-level entry tied to the given primary key, ready to be added to an
     * OperationResult.
     */
    public static OperateErrorInfo getOperateErrorInfo(Object pk, String meg, String title) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setTitle(title);
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(meg);
        return operateErrorInfo;
    }

    /**
     * 显示多选的操作结果列表
     */
    public static void showOperationResultMulti( OperationResult operationResult, String operateName, IFormView view ) {
        // The message list includes validation entries as well as errors. The failure count in the
        // title below is taken from getAllErrorInfo only.
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();

        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        // Bill numbers go to the result form only when some primary keys succeeded and the result
        // has bill numbers. Otherwise an empty map is sent.
        HashMap<Object, Object> pkNumbers = new HashMap<>();
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()
                && !operationResult.getBillNos().isEmpty()) {
            pkNumbers.putAll(operationResult.getBillNos());
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);

        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);

        // The success count is the bill count minus the error entries. For example, 10 bills with
        // 3 errors gives a title of 10 total, 7 succeeded and 3 failed, with the operation name or
        // an empty string inserted.
        int errorCount = operationResult.getAllErrorInfo().size();
                String title = String.format(ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张",
                        "RecWorkbenchPlugin_25",
						"fi-cas-formplugin"),
                operationResult.getBillCount(),
                StringUtils.isBlank(operateName) ? "" : operateName,
                        operationResult.getBillCount() - errorCount,
                        errorCount);
        parameters.setCustomParam("title", title);

        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");

        int len = errorInfos.size();
        // Only the first five messages go into the HTML body, each followed by a line break.
        // hasMore tells the form whether more exist; for example, 8 messages show 5 and set
        // hasMore to true.
        for (int i = 0; i < 5 && i < len; i++) {
            buf.append(errorInfos.get(i).getMessage()).append("<br/>");
        }

        parameters.setCustomParam("hasMore", errorInfos.size() > 5);

        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());

        view.showForm(parameters);
    }

    /**
     * 读取文件内容并加入资源列表
     *
     * @param sourceUrl 源url路径
     * @param resList   资源列表
     **/
    public static void getPdfPutStream(String sourceUrl, List<byte[]> resList) throws IOException {
        // Reads the whole attachment into memory in 1 KB chunks and appends the bytes to resList.
        // The input stream is closed even if reading throws. Unlike the type-aware overload, this
        // method does no not-exist check.
        FileService fs = FileServiceFactory.getAttachmentFileService();
        InputStream ins = fs.getInputStream(sourceUrl);
        byte[] buffer = new byte[1024];
        int len;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while ((len = ins.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } finally {
            ins.close();
        }
        bos.close();
        resList.add(bos.toByteArray());
    }

    /**
     * 读取文件内容
     *
     * @param sourceUrl 源url路径
     */
    public static byte[] getPdfPutStream(String sourceUrl) throws IOException {
        // Delegates with an empty type, so the attachment service is used.
        return getPdfPutStream(sourceUrl, "");
    }

    /**
     * 读取文件内容，文件不存在时返回空数组
     *
     * @param sourceUrl 源url路径
     * @param type      为"new"时从打印服务读取，否则从附件服务读取
     */
    public static byte[] getPdfPutStream(String sourceUrl, String type) throws IOException {
        InputStream ins;
        // Only the exact string "new" selects the print service. Null or any other value uses the
        // attachment service.
        if ("new".equals(type)) {
            ins = BosPrintServiceHelper.getFileInputStream(sourceUrl);
        } else {
            FileService fs = FileServiceFactory.getAttachmentFileService();
            ins = fs.getInputStream(sourceUrl);
        }
        byte[] buffer = new byte[1024];
        int len;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while ((len = ins.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } finally {
            ins.close();
        }
        bos.close();
        // The buffered bytes are decoded with the platform default charset and searched for the
        // text "file is not exist". If it is found, an empty array is returned instead of that
        // content, so callers can test the length to detect a missing file.
        if (bos.toString().contains("file is not exist")) {
            return new byte[0];
        }
        return bos.toByteArray();
    }
}
