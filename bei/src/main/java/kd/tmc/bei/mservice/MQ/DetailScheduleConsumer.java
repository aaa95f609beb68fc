/*
 * Consumes a queued request to download bank transaction details for one account and currency over
 * a date range, then records the outcome on the matching bei_queryrequest record. The handler
 * drops the message when the request is past the not-started status or was not created today.
 * Otherwise it pages through downTransDetails, collecting detail ids and unique sequence numbers,
 * checks the ids against the reported total, and deletes stored details in the range that were not
 * returned. Once the try block is entered, the request status and error text are saved; the
 * message is acked only if no business exception escapes.
 */
package kd.tmc.bei.mservice.MQ;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

public class DetailScheduleConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(DetailScheduleConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        Map<String, Object> param = (Map) message;
        // The cast unboxes a Long, so a missing requestid fails with a NullPointerException and a
        // non-Long value with a ClassCastException, before any record is loaded.
        long requestId = (long) param.get("requestid");
        logger.info("当前MQ查询请求id:" + requestId);
        //查询本次发起的请求记录
        DynamicObject queryRequest = TmcDataServiceHelper.loadSingle(requestId, "bei_queryrequest",
                "id,status,exception,exception_tag,publishtime,createtime,task");
        //判断发起请求是否已完成
        if (!QueryRequestStatusEnum.NOSTART.getValue().equals(queryRequest.getString("status"))) {
            // Any status other than not-started means the request has already been run, so it is
            // not queried a second time.
            logger.info("当前请求已查询过，不再重复查询");
            acker.discard(messageId);
            return;
        }
        //判断请求是否过期
        Date curDate = DateUtils.getDataFormat(new Date(), true);
        Date date = DateUtils.getDataFormat(queryRequest.getDate("createtime"), true);
        // Both dates pass through the same DateUtils conversion, so only a request created on the
        // current day goes on to query.
        if (date.compareTo(curDate) != 0) {
            logger.info("当前请求已过期，不再查询");
            acker.discard(messageId);
            return;
        }
        //组装明细查询参数
        Date beginDate = (Date) param.get("begindate");
        Date endDate = (Date) param.get("enddate");
        DetailQueryInfo detailQueryInfo = new DetailQueryInfo();
        DynamicObject accountBank = (DynamicObject) param.get("accountbank");
        detailQueryInfo.setBankAcct(accountBank);
        detailQueryInfo.setBeginDate(beginDate);
        detailQueryInfo.setEndDate(endDate);
        detailQueryInfo.setCurr((DynamicObject) param.get("currency"));
        detailQueryInfo.setAsyncTask(false);
        detailQueryInfo.setDownloadFromBank(false);
        detailQueryInfo.setSchedule(true);
        detailQueryInfo.setRequestId(requestId);
        detailQueryInfo.setOrgId(TmcAccountHelper.getCreateOrgByBankAcct(accountBank));
        // An empty message at the end means success in the finally block, so this must start empty
        // and only gain text from the bank result or an exception.
        String errorMsg = "";
        try {
            List<String> detailIds = new ArrayList<>(10);
            List<String> uniqueSeqIds = new ArrayList<>(10);
            int totalCount = 0;
            int progress = 0;
            // The loop relies on downTransDetails changing the flags on detailQueryInfo; apart
            // from the two breaks, it ends only when isSuccess turns false or isLastPage turns
            // true.
            while (detailQueryInfo.isSuccess() && !detailQueryInfo.isLastPage()) {
                TransDetailResult transDetailResult = EBServiceFacadeFactory.getBankService()
                        .downTransDetails(detailQueryInfo, new DynamicObject[]{queryRequest});
                // Each page overwrites these values, so only the last page's error text and total
                // count survive into the checks below.
                errorMsg = transDetailResult.getErrMsg();
                totalCount = transDetailResult.getTotalCount();
                progress = transDetailResult.getProgress();
                if (progress == 0) {
                    logger.info("当前币别未在下载，直接跳出。");
                    break;
                }
                // A page that returns no ids ends the download even if the last page has not been
                // reached.
                if (CollectionUtils.isEmpty(transDetailResult.getDetailIds())) {
                    break;
                }
                detailIds.addAll(transDetailResult.getDetailIds());
                // Details with an empty unique sequence are left out, so uniqueSeqIds may be
                // shorter than detailIds.
                uniqueSeqIds.addAll(transDetailResult.getDetails().stream().filter(e -> EmptyUtil.isNoEmpty(e.getUniqueSeq()))
                        .map(Detail::getUniqueSeq).collect(Collectors.toList()));
            }
            logger.info("循环结束：detailQueryInfo.isSuccess() = {}, detailQueryInfo.isLastPage() = {}",
                    detailQueryInfo.isSuccess(),detailQueryInfo.isLastPage());
            //下载结束，删除未返回的流水
            if (!CollectionUtils.isEmpty(detailIds)) {
                //检查重复的流水
                Set<String> checkRepeat = new HashSet<>(detailIds.size());
                checkRepeat.addAll(detailIds);
                // Any mismatch throws, not only duplicates: with totalCount 5 and ids a,b,b,c,d
                // the set holds 4 and the batch fails.
                if (totalCount != checkRepeat.size()) {
                    logger.info(" transDetail[detailIds] from ebg is repeated ");
                    throw new KDBizException("transDetail[detailIds] from ebg is repeated");
                }
                // 处理本次未返回的交易明细
                DetailQueryParam detailQueryParam = new DetailQueryParam();
                detailQueryParam.setBeginDate(beginDate);
                detailQueryParam.setEndDate(endDate);
                // This runs only when at least one id came back, so an empty download never
                // deletes stored details.
                new EBDetailQueryService(detailQueryParam).deleteNoExistDetail(
                        detailQueryInfo.getBankAcct(), detailQueryInfo.getCurr(), detailIds, uniqueSeqIds);
            } else {
                logger.info("detailIds is empty");
            }
        } catch (Exception e) {
            logger.error("queryTransDetail Exception:", e);
            errorMsg = e.getMessage();
            // Only business exceptions propagate and leave the message unacked; any other
            // exception is recorded as a failure and the message is still acked.
            if (e instanceof KDBizException) {
                throw e;
            }
        } finally {
            if (EmptyUtil.isNoEmpty(errorMsg)) {
                queryRequest.set("status", QueryRequestStatusEnum.FAILED.getValue());
                // Text longer than 255 characters becomes its first 250 plus "...", 253 in all,
                // while exception_tag keeps the full message.
                queryRequest.set("exception", errorMsg.length() > 255 ? errorMsg.substring(0, 250) + "..." : errorMsg);
                queryRequest.set("exception_tag", errorMsg);
            } else {
                queryRequest.set("status", QueryRequestStatusEnum.SUCCESS.getValue());
            }
            TmcOperateServiceHelper.execOperate("save", "bei_queryrequest", new DynamicObject[]{queryRequest}, OperateOption.create());
        }
        // Reached only when nothing was rethrown, after the request record has been saved.
        acker.ack(messageId);
    }
}
