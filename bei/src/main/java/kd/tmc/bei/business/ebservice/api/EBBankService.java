/*
 * Downloads one page of bank transaction details per call and stores the ones not already held.
 * downTransDetails reads the account, currency, period and last fetched page from the
 * DetailQueryInfo and asks BankDetailBalanceLink for the next page. It then writes the new page
 * number and the last-page flag back into the same DetailQueryInfo, so repeated calls with one
 * info object walk the pages in order until lastPage is set or an error marks it unsuccessful.
 * Each detail is checked against the records already built in the page and the stored
 * bei_transdetail rows before a new record is created.
 */
package kd.tmc.bei.business.ebservice.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.BankDetailBalanceLink;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

/**
 * 银企服务：从银企接口下载交易明细
 */
public class EBBankService {

    private static final Log logger = LogFactory.getLog(EBBankService.class);

    /**
     * 下载查询信息中账户、币别、期间的下一页交易明细，新明细保存为交易明细，已有的（银行流水号或银行唯一码相同）不再重复保存。
     * 查询信息记下已下载的页，最后一页或银行报错时结束下载。
     */
    public TransDetailResult downTransDetails(DetailQueryInfo queryInfo, DynamicObject[] queryRequests) {
        TransDetailResult result = new TransDetailResult();
        DynamicObject accountBank = queryInfo.getBankAcct();
        DynamicObject currency = queryInfo.getCurr();
        // The info holds the last page fetched, so the request is for the next one; with pageNo 0
        // the first request is page 1.
        int pageNo = queryInfo.getPageNo() + 1;
        BankDetailBalanceLink.DetailPage page;
        try {
            page = BankDetailBalanceLink.queryDetails(accountBank.getString("bankaccountnumber"), currency.getString("number"),
                    queryInfo.getBeginDate(), queryInfo.getEndDate(), pageNo);
        } catch (KDBizException e) {
            logger.error("下载交易明细失败：" + e.getMessage());
            queryInfo.setSuccess(false);
            result.setErrMsg(e.getMessage());
            return result;
        }
        // The page is recorded only after a successful query, so a failed page is not counted as
        // downloaded.
        queryInfo.setPageNo(pageNo);
        queryInfo.setLastPage(page.lastPage);
        List<DynamicObject> newDetails = new ArrayList<>(page.details.size());
        for (Detail detail : page.details) {
            // Passing newDetails lets isExist also catch duplicates within this page that are not
            // yet saved.
            if (!isExist(accountBank, detail, newDetails)) {
                newDetails.add(newTransDetail(accountBank, currency, detail));
            }
        }
        // All new records of the page are saved in one batch.
        SaveServiceHelper.save(newDetails.toArray(new DynamicObject[0]));
        // Downloaded count is estimated: on the last page it is the total, otherwise pages so far
        // times this page's size. Example: a total of 250 with page 2 holding 100 rows gives 200.
        int downCount = page.lastPage ? page.totalCount : pageNo * page.details.size();
        result.setTotalCount(page.totalCount);
        // A total of 0 gives 100 and avoids division by zero. Otherwise integer division is used,
        // floored at 1. Example: 200*100/250 = 80; 3 rows of 1000 gives 0, raised to 1.
        result.setProgress(page.totalCount == 0 ? 100 : Math.max(1, downCount * 100 / page.totalCount));
        // Every detail of the page goes into the result, including those skipped as already
        // stored.
        result.setDetails(page.details);
        result.setDetailIds(page.details.stream().map(Detail::getDetailId).collect(Collectors.toList()));
        return result;
    }

    /**
     * A detail counts as existing when its detailid matches, or its non-empty uniqueseq matches, a
     * record built earlier in this page or a stored bei_transdetail. The stored check is limited
     * by account only, not by currency or period.
     */
    private boolean isExist(DynamicObject accountBank, Detail detail, List<DynamicObject> newDetails) {
        QFilter filter = new QFilter("detailid", "=", detail.getDetailId());
        // An empty uniqueseq is not used for matching, so blank values never make unrelated
        // details look equal.
        if (EmptyUtil.isNoEmpty(detail.getUniqueSeq())) {
            filter.or(new QFilter("uniqueseq", "=", detail.getUniqueSeq()));
        }
        boolean inPage = newDetails.stream().anyMatch(d -> detail.getDetailId().equals(d.getString("detailid"))
                || EmptyUtil.isNoEmpty(detail.getUniqueSeq()) && detail.getUniqueSeq().equals(d.getString("uniqueseq")));
        // The in-page check runs first, so a page duplicate needs no query.
        return inPage || QueryServiceHelper.exists("bei_transdetail",
                new QFilter[]{new QFilter("accountbank", "=", accountBank.getPkValue()), filter});
    }

    /**
     * Builds an unsaved bei_transdetail from a bank detail. Company is taken from the account, and
     * the record is marked as bank-sourced, which makes it a candidate for deleteNoExistDetail.
     */
    private DynamicObject newTransDetail(DynamicObject accountBank, DynamicObject currency, Detail detail) {
        DynamicObject transDetail = TmcDataServiceHelper.newDynamicObject("bei_transdetail");
        Date transTime = detail.getTransTime();
        transDetail.set("company", accountBank.getDynamicObject("company"));
        transDetail.set("accountbank", accountBank);
        transDetail.set("currency", currency);
        // bizdate keeps only the transaction's day, while biztime keeps the full time.
        transDetail.set("bizdate", DateUtils.getDataFormat(transTime, true));
        transDetail.set("biztime", transTime);
        transDetail.set("debitamount", detail.getDebitAmount());
        transDetail.set("creditamount", detail.getCreditAmount());
        transDetail.set("oppunit", detail.getOppAccName());
        transDetail.set("oppbanknumber", detail.getOppAccNo());
        transDetail.set("description", detail.getExplanation());
        transDetail.set("detailid", detail.getDetailId());
        transDetail.set("uniqueseq", detail.getUniqueSeq());
        transDetail.set("datasource", DataSourceEnum.FROMBANK.getValue());
        transDetail.set("createtime", DateUtils.getCurrentTime());
        return transDetail;
    }
}
