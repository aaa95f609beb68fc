/*
 * Runs the receipt and statement download schedules for three accounts against bank-side
 * ebs_receipt and ebs_statement rows. It checks what is stored in bei_elecreceipt and
 * bei_elecstatement, including the effect of a repeat download over the same period.
 */
package kd.tmc.bei.opplugin.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;

class ElecDownScheduleOpTest {

    @BeforeEach
    void load() {
        Store.clear();
        // A11 has open org 7, A12 has none and A13 has no bank interface. Receipts R1 (with a
        // file) and R2 fall inside the window, R3 is after it, R4 belongs to A12 and R5 to A13.
        // Statements exist for A11 and A12 in one period, plus an older A11 statement.
        Store.loadJson("{'bd_currency':[{'id':1,'number':'CNY'}],'bos_org':[{'id':1001,'number':'C1'}],"
                + "'bd_accountbanks':[{'id':11,'bankaccountnumber':'A11','issetbankinterface':true,'company':1001,'openorg':7},"
                + "{'id':12,'bankaccountnumber':'A12','issetbankinterface':true,'company':1001},"
                + "{'id':13,'bankaccountnumber':'A13','issetbankinterface':false,'company':1001}],"
                + "'ebs_receipt':[{'accountno':'A11','currency':'CNY','receiptno':'R1','bizdate':'2026-12-01 09:30','creditamount':100.00,'uploadfilename':'r1.pdf'},"
                + "{'accountno':'A11','currency':'CNY','receiptno':'R2','bizdate':'2026-12-05 18:00','debitamount':20.00},"
                + "{'accountno':'A11','currency':'CNY','receiptno':'R3','bizdate':'2026-12-06'},"
                + "{'accountno':'A12','currency':'CNY','receiptno':'R4','bizdate':'2026-12-02'},"
                + "{'accountno':'A13','currency':'CNY','receiptno':'R5','bizdate':'2026-12-02'}],"
                + "'ebs_statement':[{'accountno':'A11','currency':'CNY','period':'2026-11-30','entryentity':[{'e_amount':100.00},{'e_amount':30.00}]},"
                + "{'accountno':'A12','currency':'CNY','period':'2026-11-30','entryentity':[{'e_amount':5.00}]},"
                + "{'accountno':'A11','currency':'CNY','period':'2026-10-31'}]}");
    }

    private OperationResult run(String op, String start, String end) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("startdate", start);
        option.setVariableValue("enddate", end);
        return OperationEngine.execute(op, "bd_accountbanks", new Object[]{11L, 12L, 13L}, option);
    }

    private List<String> receipts() {
        // Flattens each receipt to account:number:currency:company:net amount:file flag:source, so
        // a whole result compares as one list.
        return Store.load("bei_elecreceipt", null).stream().map(r -> r.getString("accountbank.bankaccountnumber") + ":"
                + r.getString("receiptno") + ":" + r.getString("currency.number") + ":" + r.getString("company.number") + ":"
                + r.getBigDecimal("creditamount").subtract(r.getBigDecimal("debitamount")) + ":" + r.getBoolean("fileflag") + ":"
                + r.getString("datasource")).collect(Collectors.toList());
    }

    @Test
    void receiptDownloadTakesThePeriodOnceForAccountsWithBankInterface() {
        OperationResult result = run("receiptdownschedule", "2026-12-01", "2026-12-05");

        // Only the accounts with a bank interface succeed.
        assertEquals(List.of(11L, 12L), result.getSuccessPkIds());
        // R2, timed late on the end day, is included, so the end bound covers the whole day. R3 is
        // excluded, and fileflag is true only for R1, which carries an upload file name.
        List<String> expected = List.of("A11:R1:CNY:C1:100.00:true:frombank", "A11:R2:CNY:C1:-20.00:false:frombank", "A12:R4:CNY:C1:0:false:frombank");
        assertEquals(expected, receipts());
        // Repeating the same window reports one validation error and adds no receipt, so a period
        // is taken only once.
        assertEquals(1, run("receiptdownschedule", "2026-12-01", "2026-12-05").getValidateResult().getAllErrorInfo().size());
        assertEquals(expected, receipts());
        // A start after the end refuses all three accounts.
        assertEquals(3, run("receiptdownschedule", "2026-12-06", "2026-12-05").getValidateResult().getAllErrorInfo().size());
    }

    @Test
    void statementDownloadStoresThePeriodAndReplacesItsEarlierDownload() {
        assertTrue(run("statementdownschedule", "2026-11-01", "2026-11-30").isSuccess());
        // the bank drops one row of A11's statement before the second download
        DynamicObject bankStatement = Store.load("ebs_statement", null).get(0);
        bankStatement.getDynamicObjectCollection("entryentity").remove(1);
        Store.save(new DynamicObject[]{bankStatement});
        assertTrue(run("statementdownschedule", "2026-11-01", "2026-11-30").isSuccess());

        List<String> stored = Store.load("bei_elecstatement", null).stream().map(s -> s.getString("accountbank.bankaccountnumber") + ":"
                + s.getString("currency.number") + ":" + s.getString("datasource") + ":" + s.getLong("accountcompany") + ":"
                + s.getDynamicObjectCollection("entryentity").stream().map(e -> e.getBigDecimal("e_amount").toString()).collect(Collectors.joining(",")))
                .collect(Collectors.toList());
        // A11 holds only 100.00 after the repeat, so the earlier download is replaced rather than
        // added to. Account company is 7 from A11's open org and 0 for A12, which has none, and
        // the older statement outside the window is not stored.
        assertEquals(List.of("A11:CNY:frombank:7:100.00", "A12:CNY:frombank:0:5.00"), stored);
    }
}
