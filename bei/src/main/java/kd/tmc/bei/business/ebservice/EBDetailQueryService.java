/*
 * Removes bank-sourced transaction details of one account and currency that the bank no longer
 * returns for the query period. The begin and end dates come from the DetailQueryParam given at
 * construction, so one instance serves one date range. The caller supplies the lists of bank
 * detail ids and unique sequence ids to keep.
 */
package kd.tmc.bei.business.ebservice;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银企交易明细查询服务
 */
public class EBDetailQueryService {

    private static final Log logger = LogFactory.getLog(EBDetailQueryService.class);

    private final DetailQueryParam queryParam;

    public EBDetailQueryService(DetailQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /**
     * 删除账户、币别在查询期间内银企下载的、银行本次未返回的交易明细（银行流水号与银行唯一码都不在返回之列）
     */
    public void deleteNoExistDetail(DynamicObject accountBank, DynamicObject currency, List<String> detailIds, List<String> uniqueSeqIds) {
        QFilter filter = new QFilter("accountbank", "=", accountBank.getPkValue());
        filter.and("currency", "=", currency.getPkValue());
        // The true flag takes the begin date to the start of its day and false takes the end date
        // to the end of its day, so details on both boundary days are covered.
        filter.and("bizdate", ">=", DateUtils.getDataFormat(queryParam.getBeginDate(), true));
        filter.and("bizdate", "<=", DateUtils.getDataFormat(queryParam.getEndDate(), false));
        // Only rows downloaded from the bank are candidates; details from any other source are
        // never deleted here.
        filter.and("datasource", "=", DataSourceEnum.FROMBANK.getValue());
        // A row survives if its detailid was returned, or if it has a non-empty uniqueseq that was
        // returned. An empty uniqueseq cannot save a row whose detailid is missing. Example:
        // stored row (A, U) with returned lists [B] and [U] is kept; with [B] and [] it is
        // deleted.
        List<Object> deleteIds = QueryServiceHelper.query("bei_transdetail", "id,detailid,uniqueseq", filter.toArray()).stream()
                .filter(d -> !detailIds.contains(d.getString("detailid"))
                        && (EmptyUtil.isEmpty(d.getString("uniqueseq")) || !uniqueSeqIds.contains(d.getString("uniqueseq"))))
                .map(d -> d.get("id")).collect(Collectors.toList());
        // Skipped when nothing qualifies, so no delete is issued with an empty id list.
        if (EmptyUtil.isNoEmpty(deleteIds)) {
            logger.info("删除银行未返回的交易明细：" + deleteIds);
            DeleteServiceHelper.delete("bei_transdetail", new QFilter("id", "in", deleteIds).toArray());
        }
    }
}
