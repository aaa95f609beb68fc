/*
 * Imports bank electronic receipt files in the background and reports progress and results through
 * a page cache. The runnable takes a JSON list of uploaded files (name, temp-cache url,
 * lastModified) and moves each file from the temporary file cache into the attachment file
 * service. It then reads the file back for OCR and turns the response into one or more
 * DealResultBean entries. Each recognised receipt is pre-validated against bank accounts,
 * currencies, existing receipts and organisation permissions. Progress is written to the cache
 * under "progress" as the loop runs, and the collected results go under "resultJson" before
 * progress is finally set to 100.
 */
package kd.tmc.bei.formplugin.elec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileNameUtils;
import kd.tmc.bei.business.ocr.impl.OcrServiceImpl;
import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.bei.common.constants.OcrReceiptBean;
import kd.tmc.bei.common.constants.ReceiptInfoBean;
import kd.tmc.bei.common.constants.ReceiptRecongnizeDetail;
import kd.tmc.bei.common.enums.LendingDirectionEnum;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecReceiptImportTask implements Runnable {

    private static final Log logger = LogFactory.getLog(ElecReceiptImportTask.class);

    /**
     * Key of the PageCache that progress and results are written to, so the page polling that
     * cache can read them.
     */
    private final String pageId;
    /**
     * JSON array where each element is a map holding at least "name", "url" (temp file cache key)
     * and "lastModified".
     */
    private final String dataJson;

    public ElecReceiptImportTask(String pageId, String dataJson) {
        this.pageId = pageId;
        this.dataJson = dataJson;
    }

    @Override
    public void run() {
        doTask();
    }

    private void doTask() {
        // 组装页面标识
        PageCache pageCache = new PageCache(this.pageId);
        // An empty array gives an empty list, so the loop is skipped and only the final progress
        // of 100 is written.
        List<Object> attachmentData = JSON.parseObject(dataJson, List.class);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        OcrServiceImpl ocrService = new OcrServiceImpl();
        // 解析结果，用于展示在界面
        List<DealResultBean> results = new ArrayList<>(10);
        // Progress is an integer percentage advanced by a fixed step per file whose OCR call
        // returned.
        int progress = 0;
        int interval = 0;
        if (!attachmentData.isEmpty()) {
            interval = getInterval(attachmentData.size());
        }
        for (Object attachment : attachmentData) {
            Map<String, Object> attachmentMap = (Map<String, Object>) attachment;
            String fileName = (String) attachmentMap.get("name");
            DealResultBean result = new DealResultBean();
            // Each result carries the request id so a row shown on the page can be matched to
            // these log lines.
            String requestId = RequestContext.get().getRequestId();
            result.setRequestId(requestId);
            result.setFileName(fileName);
            logger.info("ElecReceiptImportTask requestId: " + requestId + ",fileName: " + fileName);
            // The temp-cache stream is closed when this block ends; any failure to read or upload
            // lands in the outer catch as an upload failure.
            try (InputStream inputStream = tempFileCache.getInputStream((String) attachmentMap.get("url"))) {
                String lastModified = String.valueOf(attachmentMap.get("lastModified"));
                // 传到中间服务，拿到规范化地址
                String tenantId = RequestContext.get().getTenantId();
                String accountId = RequestContext.get().getAccountId();
                long uploadPkId = DBServiceHelper.genGlobalLongId();
                // The lastModified value and a freshly generated global id are part of the stored
                // path, so two files with the same name get different paths.
                String uploadPath = FileNameUtils.getAttachmentFileName(tenantId, accountId, uploadPkId, "importfile" + "/" + lastModified + "/" + fileName);
                FileItem fileItem = new FileItem(uploadPath, uploadPath, inputStream);
                logger.info("uploadPath: " + uploadPath + ",uploadFileItem: " + fileItem);
                String uploadUrl = fileService.upload(fileItem);
                logger.info("Upload successful. uploadUrl: " + uploadUrl);
                result.setFileURL(uploadUrl);
                // 解析并保存结果
                try (InputStream newInputStream = fileService.getInputStream(uploadUrl)) {
                    OcrReceiptBean ocrReceiptBean = ocrService.getReceiptDetail(newInputStream, uploadPath);
                    dealOcrResult(ocrReceiptBean, result, results);
                    // If OCR returned records, dealOcrResult has already appended one entry per
                    // record, and the file-level entry is appended after them.
                    results.add(result);
                } catch (Exception e) {
                    result.setStatus("F");
                    result.setFailureReason(String.format(ResManager.loadKDString("电子回单文件解析异常：%s。", "ElecReceiptImportTask_1", "tmc-bei-formplugin"), e));
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    results.add(result);
                    // A parse failure skips the progress step below, so progress only moves for
                    // files whose OCR call completed.
                    continue;
                }
                // With 3 files the step is 33, giving 33, 66, 99; the cap at 99 keeps 100 reserved
                // for the write after the loop.
                progress += interval;
                if (progress >= 100) {
                    progress = 99;
                }
                pageCache.put("progress", String.valueOf(progress));
            } catch (Exception e) {
                result.setStatus("F");
                result.setFailureReason(ResManager.loadKDString("电子回单文件上传失败：%s。", "ElecReceiptImportTask_2", "tmc-bei-formplugin", e));
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                results.add(result);
            }
        }
        // resultJson is written only when at least one file was processed; progress 100 is always
        // written so the page can tell the task is finished.
        if (!results.isEmpty()) {
            String resultJson = JSON.toJSONString(results);
            pageCache.put("resultJson", resultJson);
        }
        progress = 100;
        pageCache.put("progress", String.valueOf(progress));
    }

    /**
     * Divides 100 by the file count to two decimals and truncates; 7 files gives 14.29 → 14, while
     * 150 files gives 0.67 → 0, so progress stays at 0 until the end.
     */
    private int getInterval(int count) {
        BigDecimal interval = BigDecimal.valueOf(100.0).divide(new BigDecimal(count), 2, RoundingMode.HALF_UP);
        return interval.intValue();
    }

    /**
     * An errorCode of "0" means OCR succeeded. Each returned record then becomes its own result
     * copying the file's request id, name and URL. An empty record list or a non-zero code marks
     * the file-level result as failed instead.
     */
    private void dealOcrResult(OcrReceiptBean ocrReceiptBean, DealResultBean ocrResult, List<DealResultBean> resultDataList) {
        String errorCode = ocrReceiptBean.getErrorCode();
        logger.info("recognizeDescription: " + ocrReceiptBean.getDescription());
        if ("0".equals(errorCode)) {
            List<Object> datas = ocrReceiptBean.getData();
            if (datas != null && !datas.isEmpty()) {
                for (Object data : datas) {
                    DealResultBean result = new DealResultBean();
                    result.setRequestId(ocrResult.getRequestId());
                    result.setFileName(ocrResult.getFileName());
                    result.setFileURL(ocrResult.getFileURL());
                    // Each record arrives as a fastjson JSONObject and is mapped onto
                    // ReceiptInfoBean.
                    ReceiptInfoBean receiptInfoBean = ((com.alibaba.fastjson.JSONObject) data).toJavaObject(ReceiptInfoBean.class);
                    logger.info("No." + (datas.indexOf(data) + 1) + " recognizeJsonObject: " + receiptInfoBean.toString()
                            + " recegnizeDetail: " + receiptInfoBean.getRecongnizeDetail().toString());
                    // A non-blank errorInfo marks only this record as failed; the remaining
                    // records are still processed.
                    if (!"".equals(receiptInfoBean.getErrorInfo().trim())) {
                        result.setStatus("F");
                        result.setFailureReason(receiptInfoBean.getErrorInfo());
                        logger.error(receiptInfoBean.getErrorInfo());
                        resultDataList.add(result);
                        continue;
                    }
                    ReceiptRecongnizeDetail recognizeDetail = receiptInfoBean.getRecongnizeDetail();
                    // The recognised detail is kept as JSON, and status "S" means recognition
                    // succeeded even if pre-validation below fails.
                    result.setJson(JSON.toJSONString(recognizeDetail));
                    result.setStatus("S");
                    // preStatus is set to "S" here only on success; receiptValidate sets "F" and
                    // the message itself on failure.
                    if (receiptValidate(recognizeDetail, result)) {
                        result.setPreStatus("S");
                        logger.info(result.getFileName() + " recognize successful.");
                    }
                    resultDataList.add(result);
                }
            } else {
                ocrResult.setStatus("F");
                ocrResult.setFailureReason(ResManager.loadKDString("未成功解析：无电子回单记录，请重新引入。", "ElecReceiptImportTask_3", "tmc-bei-formplugin"));
            }
        } else {
            ocrResult.setStatus("F");
            ocrResult.setFailureReason(ocrReceiptBean.getDescription());
            logger.error(ocrReceiptBean.getDescription());
        }
    }

    /**
     * Checks run in order: required fields, then bank account existence, then duplicates, then
     * permission. Required-field messages are accumulated together, and each later stage returns
     * false at its first failure. It returns true only when every stage passes.
     */
    private boolean receiptValidate(ReceiptRecongnizeDetail recognizeDetail, DealResultBean result) {
        // Thousands separators are removed before parsing, so "1,234.50" becomes 1234.50; a
        // missing amount becomes 0.
        BigDecimal amount = new BigDecimal(EmptyUtil.isEmpty(recognizeDetail.getFamount()) ? "0" : recognizeDetail.getFamount().replace(",", ""));
        String currencyCode = recognizeDetail.getFcurrency();
        String fpayeeAccount = recognizeDetail.getFpayeeAccount();
        String fpaymentAccount = recognizeDetail.getFpaymentAccount();
        String ftradeDate = recognizeDetail.getFtradeDate() == null ? "" : recognizeDetail.getFtradeDate().trim();
        String ftradeId = recognizeDetail.getFtradeId();
        String ftradeType = recognizeDetail.getFtradeType();
        // 根据借贷方向取收款账户或付款账户
        String bankAccountNumber = LendingDirectionEnum.IN.getDirect().equals(ftradeType) ? fpayeeAccount : fpaymentAccount;
        StringBuilder errorMessage = new StringBuilder();
        if (EmptyUtil.isEmpty(bankAccountNumber)) {
            errorMessage.append(LendingDirectionEnum.IN.getDirect().equals(ftradeType) ?
                    ResManager.loadKDString("收款账户为空。", "ElecReceiptImportTask_4", "tmc-bei-formplugin") :
                    ResManager.loadKDString("付款账户为空。", "ElecReceiptImportTask_13", "tmc-bei-formplugin"));
        } else {
            result.setAccno(bankAccountNumber);
        }
        if (EmptyUtil.isEmpty(currencyCode)) {
            errorMessage.append(ResManager.loadKDString("币别为空。", "ElecReceiptImportTask_5", "tmc-bei-formplugin"));
        }
        if (EmptyUtil.isEmpty(amount)) {
            errorMessage.append(ResManager.loadKDString("金额为空。", "ElecReceiptImportTask_6", "tmc-bei-formplugin"));
        }
        if (EmptyUtil.isEmpty(ftradeType)) {
            errorMessage.append(ResManager.loadKDString("借贷标记为空。", "ElecReceiptImportTask_7", "tmc-bei-formplugin"));
        }
        if (EmptyUtil.isEmpty(ftradeDate)) {
            errorMessage.append(ResManager.loadKDString("交易日期为空。", "ElecReceiptImportTask_8", "tmc-bei-formplugin"));
        }
        // The trade date is parsed only when present, so an empty date yields just the empty-date
        // message.
        if (!EmptyUtil.isEmpty(ftradeDate)) {
            Date tradeDate = DateFormatUtil.FormatDate(ftradeDate);
            int diffMinute = DateUtils.getDiffMinute(tradeDate, new Date());
            // 交易日期与当前时间相差不足两分钟视为格式无效
            if (diffMinute < 2) {
                errorMessage.append(ResManager.loadKDString("交易日期格式无效。", "ElecReceiptImportTask_9", "tmc-bei-formplugin"));
            }
        }
        // All field messages are concatenated, so one result can report, for example, both an
        // empty currency and an empty date.
        if (EmptyUtil.isNoEmpty(errorMessage.toString())) {
            result.setPreStatus("F");
            result.setPreValidate(errorMessage.toString());
            return false;
        }
        // The account is looked up by its exact number; its company is used later for the
        // permission check.
        DynamicObject accountBank = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,company,bank", new QFilter[]{new QFilter("bankaccountnumber", "=", bankAccountNumber)});
        if (EmptyUtil.isEmpty(accountBank)) {
            result.setPreStatus("F");
            result.setPreValidate(ResManager.loadKDString("账号【%s】在银行账户中不存在，请先维护银行账户。", "ElecReceiptImportTask_10", "tmc-bei-formplugin", bankAccountNumber));
            return false;
        }
        Object accountBankId = accountBank.getPkValue();
        // The currency matches by code, or by name restricted to system currencies.
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[]{new QFilter("number", "=", currencyCode).or(new QFilter("name", "=", currencyCode).and("issystem", "=", true))});
        boolean exists = false;
        logger.info("ftradeId: " + ftradeId + ",currency: " + currencyCode + ",accountBankId: " + accountBankId
                + ",amount: " + amount);
        // 查询重复
        QFilter filter = new QFilter("id", "!=", null);
        // The duplicate query runs only when both the account id and the payment account are
        // non-null; otherwise exists stays false.
        if (accountBankId != null && fpaymentAccount != null) {
            filter.and("currency", "=", EmptyUtil.isNoEmpty(currency) ? currency.get("id") : null);
            filter.and("accountbank", "=", accountBankId);
            filter.and("detailid", "=", EmptyUtil.isEmpty(ftradeId) ? null : ftradeId);
            // The amount is compared against the credit column for IN trades and the debit column
            // for all others.
            filter.and((LendingDirectionEnum.IN.getDirect().equals(ftradeType) ? "creditamount" : "debitamount"), "=", amount);
            filter.and("description", "=", recognizeDetail.getFabstract());
            filter.and("bizrefno", "=", recognizeDetail.getFtradeNumber());
            exists = QueryServiceHelper.exists("bei_elecreceipt", filter.toArray());
        }
        logger.info("receipt exists: " + exists);
        // The same filter is queried again to fetch the receipt number of a matching record for
        // the message.
        if (exists) {
            DynamicObject receipt = QueryServiceHelper.queryOne("bei_elecreceipt", "id, receiptno", filter.toArray());
            String receiptNo = receipt.getString("receiptno");
            result.setPreStatus("F");
            result.setPreValidate(ResManager.loadKDString("存在疑似重复数据，电子回单号【%s】，请确认回单文件是否已经引入。", "ElecReceiptImportTask_11", "tmc-bei-formplugin", receiptNo));
            return false;
        }
        // 权限校验
        DynamicObject company = accountBank.getDynamicObject("company");
        Long companyId = (Long) company.getPkValue();
        logger.info("companyId: " + companyId);
        long userId = RequestContext.get().getCurrUserId();
        // The user must hold the given permission item on bei_elecreceipt for that company.
        boolean hasPermission = TmcOrgDataHelper.hasPermission(null, userId, companyId, "bei_elecreceipt", "47150e89000000ac");
        if (!hasPermission) {
            result.setPreStatus("F");
            result.setPreValidate(ResManager.loadKDString("当前登录用户没有该回单文件所属银行账户【%s】的组织权限，请授权后再引入。", "ElecReceiptImportTask_12", "tmc-bei-formplugin", bankAccountNumber));
            return false;
        }
        return true;
    }
}
