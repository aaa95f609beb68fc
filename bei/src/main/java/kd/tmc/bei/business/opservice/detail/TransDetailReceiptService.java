/*
 * Finds the e-receipts matched to the selected details and hands their ids back through the
 * operation result. setOperationResult must be called before process, since process writes into
 * that result.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 交易明细查看回单：找出与交易明细匹配的电子回单，其 id 放入操作结果的 receiptids（JSON 数组）
 */
public class TransDetailReceiptService implements ITmcBizOppService {

    private OperationResult operationResult;

    @Override
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    @Override
    public void process(DynamicObject[] details) throws KDException {
        List<Object> detailIds = Arrays.stream(details).map(DynamicObject::getPkValue).collect(Collectors.toList());
        QFilter filter = new QFilter("matchdetailentry.e_transdetailid", "in", detailIds);
        // A receipt with several matched detail entries yields one row per entry, so distinct
        // keeps each id once; no match gives the JSON text [].
        List<Object> receiptIds = QueryServiceHelper.query("bei_elecreceipt", "id", filter.toArray()).stream()
                .map(r -> r.get("id")).distinct().collect(Collectors.toList());
        operationResult.getCustomData().put("receiptids", JSON.toJSONString(receiptIds));
    }
}
