/*
 * Runs the pay and receive auto-match schedules for account 7 and reads each detail's match state
 * back from the bei_transdetail_cas view. The tests check which pending details pair with audited
 * cash bills of equal amount inside the date window, and that the bank check flag moves onto the
 * bill.
 */
package kd.tmc.bei.opplugin.detailschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;

class AutoMatchScheduleOpTest {

    @BeforeEach
    void load() {
        Store.clear();
        // Detail 1 (debit 100, flag F1) pairs with pay bill P1 and detail 2 (debit 200) has no
        // bill. Detail 3 (credit 300) pairs with C1, and detail 4 (credit 400) pairs with C2 only
        // by amount because its date lies beyond the window. All start with receredtype 0.
        Store.loadJson("{'bd_currency':[{'id':1}],'bd_accountbanks':[{'id':7}],"
                + "'bei_transdetail':[{'id':1,'billno':'D1','accountbank':7,'currency':1,'debitamount':100.00,'receredtype':'0',"
                + "'bizdate':'2026-12-02','bankcheckflag':'F1'},"
                + "{'id':2,'billno':'D2','accountbank':7,'currency':1,'debitamount':200.00,'receredtype':'0','bizdate':'2026-12-02'},"
                + "{'id':3,'billno':'D3','accountbank':7,'currency':1,'creditamount':300.00,'receredtype':'0','bizdate':'2026-12-03',"
                + "'bankcheckflag':'F3'},"
                + "{'id':4,'billno':'D4','accountbank':7,'currency':1,'creditamount':400.00,'receredtype':'0','bizdate':'2026-12-09'}],"
                + "'cas_paybill':[{'id':11,'billno':'P1','accountbank':7,'currency':1,'amount':100.00,'billstatus':'C'}],"
                + "'cas_recbill':[{'id':21,'billno':'C1','accountbank':7,'currency':1,'amount':300.00,'billstatus':'C'},"
                + "{'id':22,'billno':'C2','accountbank':7,'currency':1,'amount':400.00,'billstatus':'C'}]}");
    }

    private static OperationResult run(String op, String start, String end) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("startdate", start);
        option.setVariableValue("enddate", end);
        return OperationEngine.execute(op, "bd_accountbanks", new Object[]{7L}, option);
    }

    private static String state(long id) {
        DynamicObject detail = Store.loadOne("bei_transdetail_cas", id);
        // Joins type, way and bill number into one string. A matched detail reads like
        // 3automatchP1, an untouched one just 0.
        return detail.getString("receredtype") + detail.getString("receredway") + detail.getString("recedbillnumber");
    }

    @Test
    void schedulesEnterThePendingDetailsMatchedWithOpenBills() {
        // The pay schedule matches only debit detail 1 and leaves credit detail 3 for the receive
        // schedule. It also copies the detail's check flag F1 onto pay bill P1.
        assertTrue(run("payautomatchschedule", "2026-12-01", "2026-12-05").isSuccess());
        assertEquals("3automatchP1", state(1));
        assertEquals("0", state(2));
        assertEquals("0", state(3));
        assertEquals("F1", Store.loadOne("cas_paybill", 11L).getString("bankcheckflag"));

        assertTrue(run("recautomatchschedule", "2026-12-01", "2026-12-05").isSuccess());
        assertEquals("3automatchC1", state(3));
        assertEquals("0", state(4), "outside the schedule's dates");
    }

    @Test
    void startAfterEndIsRefused() {
        // A start date after the end date yields exactly one validation error, and detail 3 stays
        // unmatched.
        OperationResult result = run("recautomatchschedule", "2026-12-05", "2026-12-01");
        assertEquals(1, result.getValidateResult().getAllErrorInfo().size());
        assertEquals("0", state(3));
    }
}
