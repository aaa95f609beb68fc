/*
 * Turns selected accounts into detail query requests and announces them on the bei_detailschedule
 * queue. process builds and saves one bei_queryrequest per account currency row and keeps them in
 * queryRequests. afterProcess then publishes one message per kept request, so it must run after
 * process on the same instance. The period comes from the operation variables set through
 * setOperationVariable.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易明细下载调度：所选账户的每个币别生成一条未开始的查询请求，提交后发送明细查询消息，由 DetailScheduleConsumer 下载
 */
public class DetailDownScheduleService implements ITmcBizOppService {

    private static final Log logger = LogFactory.getLog(DetailDownScheduleService.class);

    /** 交易明细调度查询消息队列 */
    public static final String DETAIL_SCHEDULE_QUEUE = "bei_detailschedule";

    /**
     * Empty until the operation sets its variables; with none set, both dates fall back to today.
     */
    private Map<String, String> operationVariable = new HashMap<>(4);
    /**
     * Filled by process and read by afterProcess; it is never cleared, so a second process call on
     * the same instance adds to it.
     */
    private final List<DynamicObject> queryRequests = new ArrayList<>(10);

    @Override
    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    @Override
    public void process(DynamicObject[] accountBanks) throws KDException {
        // 查询期间：操作参数 begindate、enddate（yyyy-MM-dd），缺省为当天
        Date beginDate = getDate("begindate");
        Date endDate = getDate("enddate");
        Date now = DateUtils.getCurrentTime();
        // Each currency row of each account gives one request; an account with no currency rows
        // gives none.
        for (DynamicObject accountBank : accountBanks) {
            for (DynamicObject currencyRow : accountBank.getDynamicObjectCollection("currency")) {
                DynamicObject queryRequest = TmcDataServiceHelper.newDynamicObject("bei_queryrequest");
                queryRequest.set("accountbank", accountBank);
                queryRequest.set("currency", currencyRow.getDynamicObject("fbasedataid"));
                queryRequest.set("begindate", beginDate);
                queryRequest.set("enddate", endDate);
                // Every request starts as NOSTART, with create and publish time set to the same
                // instant.
                queryRequest.set("status", QueryRequestStatusEnum.NOSTART.getValue());
                queryRequest.set("createtime", now);
                queryRequest.set("publishtime", now);
                queryRequests.add(queryRequest);
            }
        }
        // The requests are saved here in process, so they exist before afterProcess publishes
        // their ids.
        TmcDataServiceHelper.save(queryRequests.toArray(new DynamicObject[0]));
    }

    @Override
    public void afterProcess(DynamicObject[] accountBanks) throws KDException {
        MessagePublisher publisher = new MessagePublisher(DETAIL_SCHEDULE_QUEUE);
        for (DynamicObject queryRequest : queryRequests) {
            Map<String, Object> message = new HashMap<>(8);
            // Each message carries the request id together with its period, account and currency.
            message.put("requestid", queryRequest.getPkValue());
            message.put("begindate", queryRequest.getDate("begindate"));
            message.put("enddate", queryRequest.getDate("enddate"));
            message.put("accountbank", queryRequest.getDynamicObject("accountbank"));
            message.put("currency", queryRequest.getDynamicObject("currency"));
            logger.info("发送交易明细查询请求：" + queryRequest.getPkValue());
            publisher.publish(message);
        }
    }

    private Date getDate(String key) {
        String value = operationVariable.get(key);
        // A missing or empty value gives today's date; otherwise the value is parsed as
        // yyyy-MM-dd.
        return EmptyUtil.isEmpty(value) ? DateUtils.getCurrentDate() : DateUtils.stringToDate(value, "yyyy-MM-dd");
    }
}
