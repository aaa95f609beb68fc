// Stand-in for the cashier application's operations on its payment and receipt bills, which this
// project runs after a match or its cancel: "pay"/"receivingrec" mark the bill paid/received
// ("D"), "cancelpay"/"cancelrec" put it back to audited ("C"), "deletework" deletes it and the
// botp_link records pointing at it, "save" numbers a new bill by the coding rule. Registered in
// stubs' kd-plugins.properties.
package kd.bos.host.app;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;

public class CasBillStateOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        String key = getOperationKey();
        if ("save".equals(key)) {
            Arrays.stream(bills).filter(bill -> bill.getString("billno").isEmpty())
                    .forEach(bill -> bill.set("billno", CodeRuleHelper.generateNumber(getEntityKey(), bill, null, null)));
            return;
        }
        if ("deletework".equals(key)) {
            List<Object> ids = Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList());
            Store.delete(getEntityKey(), ids);
            DeleteServiceHelper.delete("botp_link", new QFilter("targetentity", "=", getEntityKey()).and("targetid", "in", ids).toArray());
            return;
        }
        boolean paid = "pay".equals(key) || "receivingrec".equals(key);
        for (DynamicObject bill : bills) {
            bill.set("billstatus", paid ? "D" : "C");
        }
        Store.save(bills);
    }
}
