// Stand-in for another application's save and delete of its claim notice bill
// (cas_claimcenterbill). Saving a new bill numbers it, sets it waiting to be claimed (claimstatus
// "1"), fills it from its source detail (the botp_link of the push) with the receivers that the
// claim cache ("cas", "intelrec", "claim") holds for the detail as claim-permission rows
// (entryentity1: claimtype user/usergroup/org/role, claimtypeid), and writes the bill number back
// to the detail (claimnoticebillno). Deleting a bill clears that number on its details.
package kd.bos.host.app;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;

public class ClaimCenterBillOp extends AbstractOperationServicePlugIn {

    private static final String DETAIL = "bei_transdetail_cas";
    private static final String[][] RECEIVERS = {{"userids", "user"}, {"usergroupids", "usergroup"}, {"orgids", "org"}, {"roleids", "role"}};

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        if (!"save".equals(e.getOperationKey())) {
            return;
        }
        for (DynamicObject bill : e.getDataEntities()) {
            List<DynamicObject> links = Store.load("botp_link", new QFilter[]{new QFilter("targetentity", "=", getEntityKey())
                    .and("targetid", "=", bill.getPkValue())});
            if (!bill.getString("billno").isEmpty() || links.isEmpty()) {
                continue;
            }
            DynamicObject detail = Store.loadOne(links.get(0).getString("sourceentity"), links.get(0).get("sourceid"));
            bill.set("billno", "CN" + bill.getPkValue());
            bill.set("billstatus", "C");
            bill.set("claimstatus", "1");
            bill.set("sourceid", detail.getPkValue());
            bill.set("tradedetailno", detail.getString("billno"));
            bill.set("reamount", detail.getBigDecimal("creditamount"));
            bill.set("tradetime", detail.getDate("bizdate"));
            String receivers = TmcAppCache.get("cas", "intelrec", "claim").get(String.valueOf(detail.getPkValue()), String.class);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity1");
            Map<String, Object> map = receivers == null ? Map.of() : JSON.parseObject(receivers);
            for (String[] receiver : RECEIVERS) {
                for (Object id : map.get(receiver[0]) == null ? List.of() : (List<?>) map.get(receiver[0])) {
                    DynamicObject row = rows.addNew();
                    row.set("claimtype", receiver[1]);
                    row.set("claimtypeid", Store.toLong(id));
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        boolean save = "save".equals(e.getOperationKey());
        for (DynamicObject bill : e.getDataEntities()) {
            if (bill.getString("billno").isEmpty()) {
                continue;
            }
            QFilter filter = save ? new QFilter("id", "=", bill.getLong("sourceid")) : new QFilter("claimnoticebillno", "=", bill.getString("billno"));
            for (DynamicObject detail : Store.load(DETAIL, new QFilter[]{filter})) {
                detail.set("claimnoticebillno", save ? bill.getString("billno") : "");
                SaveServiceHelper.save(new DynamicObject[]{detail});
            }
        }
    }
}
