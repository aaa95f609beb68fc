/*
 * Tests cancelling the entry of bank transaction details against payment, receipt and
 * agent-payment bills. The seed holds entered payment details D1 and D2, an unentered D3, receipt
 * details R1 to R3, the bills they point to and the source-to-target links. Cancelling must return
 * each detail to the pending state that assertPending checks, clear the bank check flags on the
 * bills, undo agent-payment matching, remove the links, and refuse details or bills in the wrong
 * state. A third test reaches the same reset through the auto-match service, which also deletes
 * the linked bill.
 */
package kd.tmc.bei.opplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

class CancelEnterOpTest {

    @BeforeEach
    void load() {
        Store.clear();
        // D1 points to P1 by entry and by header. D2 points to entry 22 of A1. R1 points to C1
        // only through header fields and has no entry. R2 points to C2, which is in status D. R3
        // was confirmed with no bill. Links exist only for D1, D2 and R1.
        Store.loadJson("{'bei_intelpay':["
                + "{'id':1,'billno':'D1','receredtype':'3','receredway':'automatch','smartmatch':'1','isreced':true,'autorecorpay':'1',"
                + "'debitamount':100.00,'bankcheckflag':'F1','recedbilltype':'cas_paybill','recedbillnumber':'P1',"
                + "'recedbillentry':[{'e_recedbilltype':'cas_paybill','e_recedbillnumber':'P1','e_recedbillid':11,'e_amount':100.00}]},"
                + "{'id':2,'billno':'D2','receredtype':'3','receredway':'automatch','isreced':true,'debitamount':300.00,'bankcheckflag':'F2',"
                + "'recedbillentry':[{'e_recedbilltype':'cas_agentpaybill','e_recedbillnumber':'A1','e_recedbillid':21,"
                + "'e_recedbillentryid':22,'e_amount':300.00}]},"
                + "{'id':3,'billno':'D3','receredtype':'0','debitamount':10.00}],"
                + "'bei_intelrec':["
                + "{'id':4,'billno':'R1','receredtype':'3','receredway':'rule','isreced':true,'creditamount':50.00,'bankcheckflag':'F4',"
                + "'recedbilltype':'cas_recbill','recedbillnumber':'C1'},"
                + "{'id':5,'billno':'R2','receredtype':'3','receredway':'rule','creditamount':60.00,"
                + "'recedbillentry':[{'e_recedbilltype':'cas_recbill','e_recedbillnumber':'C2','e_recedbillid':32,'e_amount':60.00}]},"
                + "{'id':6,'billno':'R3','receredtype':'3','receredway':'confirm','creditamount':70.00}],"
                + "'cas_paybill':[{'id':11,'billno':'P1','billstatus':'D','bankcheckflag':'F1','bankcheckflag_tag':'F1',"
                + "'bankcheckentity':[{'ebankcheckflag':'F1'}]}],"
                + "'cas_recbill':[{'id':31,'billno':'C1','billstatus':'C','bankcheckflag':'F4','bankcheckflag_tag':'F4',"
                + "'bankcheckentity':[{'ebankcheckflag':'F4'}]},{'id':32,'billno':'C2','billstatus':'D'}],"
                + "'cas_agentpaybill':[{'id':21,'billno':'A1','matchamount':300.00,'unmatchamount':200.00,'matchflag':'2','matchresult':'1',"
                + "'bankcheckflag':'F2','bankcheckflag_tag':'F2','bankcheckentity':[{'ebankcheckflag':'F2'}],"
                + "'entry':[{'id':22,'e_bankcheckflag':'F2','e_matchamount':300.00,'e_unmatchamount':0.00,'entrymatchflag':'1','e_matchresult':'1'}]}],"
                + "'botp_link':[{'sourceentity':'bei_intelpay','sourceid':1,'targetentity':'cas_paybill','targetid':11},"
                + "{'sourceentity':'bei_intelpay','sourceid':2,'targetentity':'cas_agentpaybill','targetid':21},"
                + "{'sourceentity':'bei_intelrec','sourceid':4,'targetentity':'cas_recbill','targetid':31}]}");
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Details seeded under bei_intelpay and bei_intelrec are read back through bei_transdetail_cas
     * by the same ids. Pending means type "0", no way, a version of one space, no bill entries and
     * not entered.
     */
    private static void assertPending(long detailId) {
        DynamicObject detail = load("bei_transdetail_cas", detailId);
        assertEquals("0", detail.getString("receredtype"));
        assertEquals("", detail.getString("receredway"));
        assertEquals(" ", detail.getString("version"));
        assertTrue(detail.getDynamicObjectCollection("recedbillentry").isEmpty());
        assertFalse(detail.getBoolean("isreced"));
    }

    @Test
    void cancelPayEntryUnlinksBillsAndRefusesDetailsNotEntered() {
        // D3 has type "0", so it is the one detail refused; D1 and D2 go through.
        OperationResult result = OperationEngine.execute("cancelrecered", "bei_intelpay", new Object[]{1L, 2L, 3L}, OperateOption.create());

        assertEquals(1, result.getValidateResult().getAllErrorInfo().size());
        assertTrue(result.getValidateResult().getAllErrorInfo().get(0).getMessage().contains("D3"));
        assertPending(1);
        assertPending(2);
        // D2 had no smartmatch value in the seed, so this shows the cancel writes one.
        assertEquals("0", load("bei_transdetail_cas", 2).getString("smartmatch"));
        DynamicObject pay = load("cas_paybill", 11);
        assertEquals("", pay.getString("bankcheckflag"));
        assertTrue(pay.getDynamicObjectCollection("bankcheckentity").isEmpty());
        // P1 was in status D and goes back to C once its flag is cleared.
        assertEquals("C", pay.getString("billstatus"), "payment cancelled after commit");
        DynamicObject agent = load("cas_agentpaybill", 21);
        DynamicObject entry = agent.getDynamicObjectCollection("entry").get(0);
        assertEquals("", entry.getString("e_bankcheckflag"));
        // The match amount on A1's entry is zeroed; header amounts are not checked.
        assertEquals(0, entry.getBigDecimal("e_matchamount").signum());
        assertEquals("0", entry.getString("entrymatchflag"));
        assertEquals("0", agent.getString("matchflag"));
        assertEquals("0", agent.getString("matchresult"));
        // Of the three seeded links only the one from R1 to C1 is left, because this run cancels
        // payment details only.
        assertEquals(1, QueryServiceHelper.query("botp_link", "id", null).size());
    }

    @Test
    void cancelRecEntryRebuildsBillEntryFromHeaderAndRefusesReceivedBills() {
        OperationResult result = OperationEngine.execute("cancelrecered", "bei_intelrec", new Object[]{4L, 5L, 6L}, OperateOption.create());

        assertEquals(1, result.getValidateResult().getAllErrorInfo().size());
        // R2 is refused because of its bill C2, not because of its own state, and it keeps type
        // "3".
        assertTrue(result.getValidateResult().getAllErrorInfo().get(0).getMessage().contains("C2"));
        assertPending(4);
        // R3 is reset even though it names no bill.
        assertPending(6);
        assertEquals("3", load("bei_transdetail_cas", 5).getString("receredtype"));
        // C1 is reached through the header number on R1, even though R1 has no bill entry.
        DynamicObject rec = load("cas_recbill", 31);
        assertEquals("", rec.getString("bankcheckflag"));
        assertTrue(rec.getDynamicObjectCollection("bankcheckentity").isEmpty());
        assertTrue(QueryServiceHelper.query("botp_link", "sourceid", null).stream().noneMatch(link -> link.getLong("sourceid") == 4L));
    }

    @Test
    void cancelRuleEntryWithDeleteWorkDeletesItsBill() {
        // Adds the link from R2 to C2 that this test needs; the shared seed has no link for R2.
        Store.loadJson("{'botp_link':[{'sourceentity':'bei_intelrec','sourceid':5,'targetentity':'cas_recbill','targetid':32}]}");
        // Names R2 (id 5), its bill C2 (id 32) and an amount of 60.
        AutoMatchInfoParam param = new AutoMatchInfoParam("bei_intelrec", "R2", 5L, "cas_recbill", "C2", 32L, 0L, 0L, null,
                new BigDecimal("60"), null, null);
        // C2 is in status D, which the cancel operation refuses in the test above, yet this call
        // deletes it and resets R2.
        AutoMatchServiceFactory.getAutoMatchService().execute(Collections.singletonList(param), null, null, false, true);

        assertNull(load("cas_recbill", 32));
        assertPending(5);
        assertTrue(QueryServiceHelper.query("botp_link", "sourceid", null).stream().noneMatch(link -> link.getLong("sourceid") == 5L));
    }
}
