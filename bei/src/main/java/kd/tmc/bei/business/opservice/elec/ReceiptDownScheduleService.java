/*
 * Downloads electronic receipts for each selected account over the startdate to enddate period
 * from the operation parameters. Each receipt the bank interface returns is skipped if the account
 * already has a saved receipt with that number; otherwise a new bei_elecreceipt copies the listed
 * bank fields and takes the account, its company, the looked-up currency id, a file flag and the
 * from-bank source. New receipts are saved together after all accounts.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.ElecHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.EBElecService;

/**
 * 下载电子回单：从银企接口取各账户在期间（操作参数 startdate、enddate）内的电子回单，存为 bei_elecreceipt
 */
public class ReceiptDownScheduleService implements ITmcBizOppService {

    /**
     * 银行回单上照抄到电子回单的字段
     */
    private static final String[] RECEIPT_KEYS = {"receiptno", "detailid", "bizdate", "debitamount", "creditamount",
            "description", "bizrefno", "uploadfilename"};

    private Map<String, String> operationVariable = new HashMap<>();

    @Override
    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        Date startDate = ElecHelper.getDate(operationVariable, "startdate");
        Date endDate = ElecHelper.getDate(operationVariable, "enddate");
        List<DynamicObject> receipts = new ArrayList<>();
        for (DynamicObject account : dataEntitys) {
            for (DynamicObject bankReceipt : EBElecService.queryReceipts(account.getString("bankaccountnumber"), startDate, endDate)) {
                // 账户下已有的回单号不再重复下载
                QFilter filter = new QFilter("accountbank", "=", account.getPkValue());
                filter.and("receiptno", "=", bankReceipt.getString("receiptno"));
                if (QueryServiceHelper.exists("bei_elecreceipt", filter.toArray())) {
                    continue;
                }
                DynamicObject receipt = BusinessDataServiceHelper.newDynamicObject("bei_elecreceipt");
                // Values are copied as returned, with no conversion; the key names are the same on
                // both sides.
                for (String key : RECEIPT_KEYS) {
                    receipt.set(key, bankReceipt.get(key));
                }
                receipt.set("accountbank", account);
                receipt.set("company", account.getDynamicObject("company"));
                // Currency is stored by id, looked up from the bank's currency number through
                // ElecHelper.
                receipt.set("currency", ElecHelper.getCurrencyId(bankReceipt.getString("currency")));
                // True only when the bank gave a non-empty upload file name.
                receipt.set("fileflag", EmptyUtil.isNoEmpty(bankReceipt.getString("uploadfilename")));
                receipt.set("datasource", DataSourceEnum.FROMBANK.getValue());
                receipts.add(receipt);
            }
        }
        // A single save at the end, so an exception from any query leaves this run's receipts
        // unsaved.
        SaveServiceHelper.save(receipts.toArray(new DynamicObject[0]));
    }
}
