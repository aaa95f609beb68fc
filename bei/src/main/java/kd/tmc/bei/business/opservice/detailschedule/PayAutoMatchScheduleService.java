/*
 * Runs scheduled automatic matching of pending transaction details against business bills and
 * posts the matches. process selects the details and hands their ids to AutoMatchHelper under a
 * new operation number. It then reads the cas_autocalresult records filed under that number and
 * turns each into an AutoMatchInfoParam for the auto match service. getEntity and getBizTypes are
 * protected, so a subclass can change the detail entity and the bill types; the entity also picks
 * which amount side is checked.
 */
package kd.tmc.bei.business.opservice.detailschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.ElecHelper;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 付款对账定时任务：所选账户交易日期在 startdate 至 enddate 内、待入账且未通知认领的付款交易明细与业务单据智能匹配，
 * 匹配结果经自动匹配服务（分布式事务）入账
 */
public class PayAutoMatchScheduleService implements ITmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(PayAutoMatchScheduleService.class);

    private Map<String, String> operationVariable = new HashMap<>(4);

    @Override
    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    /**
     * Detail entity to match; bei_intelpay also makes process require a debit amount.
     */
    protected String getEntity() {
        return "bei_intelpay";
    }

    /**
     * Bill types offered to the matcher.
     */
    protected List<MatchBizTypeEnum> getBizTypes() {
        return Arrays.asList(MatchBizTypeEnum.PAY, MatchBizTypeEnum.AGENTPAY, MatchBizTypeEnum.TRANSDOWN, MatchBizTypeEnum.TRANSHANDLE);
    }

    @Override
    public void process(DynamicObject[] accountBanks) throws KDException {
        // Both bounds come from the startdate and enddate operation variables through ElecHelper.
        Date startDate = ElecHelper.getDate(operationVariable, "startdate");
        Date endDate = ElecHelper.getDate(operationVariable, "enddate");
        // For bei_intelpay only details with a nonzero debit amount qualify; for any other entity,
        // a nonzero credit amount.
        QFilter filter = new QFilter("accountbank", "in", Arrays.stream(accountBanks).map(DynamicObject::getPkValue).toArray())
                .and("receredtype", "=", ReceredtypeEnum.Pending.getValue())
                .and("bizdate", ">=", startDate).and("bizdate", "<=", endDate)
                .and("bei_intelpay".equals(getEntity()) ? "debitamount" : "creditamount", "<>", 0);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject detail : BusinessDataServiceHelper.load(getEntity(), "id,claimnoticebillno", filter.toArray())) {
            // Details already tied to a claim notice are dropped here in memory rather than in the
            // filter.
            if (EmptyUtil.isEmpty(detail.getString("claimnoticebillno"))) {
                rows.add(new ListSelectedRow(detail.getPkValue()));
            }
        }
        // A fresh global id names this run, so its results can be found by number afterwards.
        String opNumber = String.valueOf(DB.genGlobalLongId());
        // Stops when the matcher returns false; nothing is posted.
        if (!AutoMatchHelper.autoMatch(rows, getBizTypes(), opNumber)) {
            return;
        }
        List<AutoMatchInfoParam> matchInfoList = new ArrayList<>(rows.size());
        for (DynamicObject result : BusinessDataServiceHelper.load("cas_autocalresult", "id,number,entryentity",
                new QFilter("number", "=", opNumber).toArray())) {
            DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
            // Reads the first entry row as the transaction detail, through its billid, and the
            // second as the matched bill.
            DynamicObject bill = entries.get(1);
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(entries.get(0).getLong("billid"), getEntity());
            // The matched amount comes from the bill row; the detail's currency, bank check flag
            // and date come from the reloaded detail.
            matchInfoList.add(new AutoMatchInfoParam(getEntity(), detail.getString("billno"), detail.getLong("id"),
                    bill.getString("billtype"), bill.getString("billno"), bill.getLong("billid"), 0L, detail.getLong("currency.id"),
                    null, bill.getBigDecimal("amount"), detail.getString("bankcheckflag"), detail.getDate("bizdate")));
        }
        LOGGER.info("auto match schedule " + getEntity() + ", opNumber:" + opNumber + ", matched:" + matchInfoList.size());
        // All matches go to the service in one call, marked with the AUTOMATCH way.
        AutoMatchServiceFactory.getAutoMatchService().execute(matchInfoList, ReceredWayEnum.AUTOMATCH.getValue(), null, true, null);
    }
}
