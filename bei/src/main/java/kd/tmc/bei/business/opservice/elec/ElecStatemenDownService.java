/*
 * Downloads electronic statements for each selected account over the startdate to enddate period
 * taken from the operation parameters. Every statement the bank interface returns is rebuilt
 * through ElecHelper from the account, the currency id looked up from the bank's currency number,
 * the bank's period and the from-bank source, and its entries are copied across. All statements
 * from all accounts are saved together once the loop ends.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.ElecHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.service.ebservice.EBElecService;

/**
 * 下载电子对账单：从银企接口取各账户在期间（操作参数 startdate、enddate）内的电子对账单，存为 bei_elecstatement
 */
public class ElecStatemenDownService implements ITmcBizOppService {

    /**
     * Replaced by setOperationVariable; if it is never called, both dates are read from this empty
     * map.
     */
    private Map<String, String> operationVariable = new HashMap<>();

    @Override
    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        Date startDate = ElecHelper.getDate(operationVariable, "startdate");
        Date endDate = ElecHelper.getDate(operationVariable, "enddate");
        List<DynamicObject> statements = new ArrayList<>();
        for (DynamicObject account : dataEntitys) {
            for (DynamicObject bankStatement : EBElecService.queryStatements(account.getString("bankaccountnumber"), startDate, endDate)) {
                // 同一账户、币别、期间再次下载时覆盖原来下载的对账单
                DynamicObject statement = ElecHelper.buildStatement(account, ElecHelper.getCurrencyId(bankStatement.getString("currency")),
                        bankStatement.getDate("period"), DataSourceEnum.FROMBANK.getValue());
                // Only business date, description, amount and balance direction are copied; any
                // other field of a bank entry is dropped.
                for (DynamicObject bankEntry : bankStatement.getDynamicObjectCollection("entryentity")) {
                    DynamicObject entry = statement.getDynamicObjectCollection("entryentity").addNew();
                    entry.set("e_bizdate", bankEntry.getDate("e_bizdate"));
                    entry.set("e_description", bankEntry.getString("e_description"));
                    entry.set("e_amount", bankEntry.getBigDecimal("e_amount"));
                    entry.set("e_balancedirection", bankEntry.getString("e_balancedirection"));
                }
                statements.add(statement);
            }
        }
        // Nothing is saved until every account has been queried, so an exception from any query or
        // build leaves the whole download unsaved.
        SaveServiceHelper.save(statements.toArray(new DynamicObject[0]));
    }
}
