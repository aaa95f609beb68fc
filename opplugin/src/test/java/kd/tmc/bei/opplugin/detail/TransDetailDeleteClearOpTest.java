package kd.tmc.bei.opplugin.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class TransDetailDeleteClearOpTest {

    @BeforeEach
    void load() {
        Store.clear();
        // CALLS is static and records every dispatch call, so it is cleared before each test.
        DispatchServiceHelper.CALLS.clear();
        String day = "'company':1,'accountbank':11,'currency':1,'bizdate':'2026-12-10'";
        Store.loadJson("{'bd_currency':[{'id':1,'number':'CNY'}],'bd_accountbanks':[{'id':11,'bankaccountnumber':'A11'}],"
                + "'bei_transdetail':[{'id':301,'billno':'D301'," + day + ",'biztime':'2026-12-10 09:00','transbalance':100,"
                + "'receredtype':'0','ismatchereceipt':true,'bankcheckflag':'F1'},"
                + "{'id':302,'billno':'D302'," + day + ",'biztime':'2026-12-10 10:00','transbalance':150},"
                + "{'id':303,'billno':'D303'," + day + ",'biztime':'2026-12-10 08:00','transbalance':80},"
                + "{'id':304,'billno':'D304','company':1,'accountbank':11,'currency':1,'bizdate':'2026-12-11','transbalance':200},"
                + "{'id':305,'billno':'D305','company':1,'accountbank':11,'currency':1,'bizdate':'2026-12-12','transbalance':300},"
                + "{'id':307,'billno':'D307','receredtype':'3'},{'id':308,'billno':'D308','claimnoticebillno':'N1'},"
                + "{'id':309,'billno':'D309','recedbillentry':[{'e_recedbillnumber':'P1'}]}],"
                + "'bei_bankbalance':[{'id':401," + day + ",'datasource':'fromauto','amount':150},"
                + "{'id':402,'company':1,'accountbank':11,'currency':1,'bizdate':'2026-12-11','datasource':'import','amount':999}],"
                + "'bei_genbalance_log':[{'id':501,'accountbank':11,'currency':1,'deletetime':'2026-12-20'}],"
                + "'bei_elecreceipt':[{'id':601,'ismatch':1,'matchdetailentry':[{'e_transdetailid':301}]},"
                + "{'id':602,'ismatch':1,'matchdetailentry':[{'e_transdetailid':301},{'e_transdetailid':303}]}]}");
    }

    /**
     * Reads a balance's amount; it fails with a null error if the balance was deleted.
     */
    private static BigDecimal amount(long balanceId) {
        return BusinessDataServiceHelper.loadSingle(balanceId, "bei_bankbalance").getBigDecimal("amount");
    }

    @Test
    void deleteMovesLogBackRegeneratesAutoBalanceAndUnmatchesReceipts() {
        // Deletes the 09:00 and 10:00 details, leaving D303 as the only detail on 12-10.
        OperationResult result = OperationEngine.execute("delete", "bei_transdetail", new Object[]{301L, 302L}, OperateOption.create());

        assertTrue(result.isSuccess(), result.toString());
        assertNull(BusinessDataServiceHelper.loadSingle(301L, "bei_transdetail"));
        // The log's delete time moves from 12-20 back to 09:00 on 12-10, the earliest time among
        // the deleted details.
        assertEquals("2026-12-10 09:00", DateUtils.formatString(BusinessDataServiceHelper.loadSingle(501L, "bei_genbalance_log").getDate("deletetime"), "yyyy-MM-dd HH:mm"));
        // The auto balance is rebuilt from D303, the only remaining detail, so it becomes 80.
        assertEquals(0, new BigDecimal(80).compareTo(amount(401)));
        // Receipt 601 matched only D301, so it becomes unmatched and loses its row.
        DynamicObject only = BusinessDataServiceHelper.loadSingle(601L, "bei_elecreceipt");
        assertEquals(0, only.getInt("ismatch"));
        assertTrue(only.getDynamicObjectCollection("matchdetailentry").isEmpty());
        // Receipt 602 keeps its row for D303 and stays matched.
        DynamicObject shared = BusinessDataServiceHelper.loadSingle(602L, "bei_elecreceipt");
        assertEquals(1, shared.getInt("ismatch"));
        assertEquals(1, shared.getDynamicObjectCollection("matchdetailentry").size());
        // The summary call is dispatched before the delete call.
        assertEquals("batchSummary", DispatchServiceHelper.CALLS.get(0).get(3));
        assertEquals("delTransDetailData", DispatchServiceHelper.CALLS.get(1).get(3));
    }

    @Test
    void lastDetailOfDayDeletedRemovesAutoBalance() {
        // With no detail left on 12-10, the auto balance for that day is deleted.
        OperationEngine.execute("delete", "bei_transdetail", new Object[]{301L, 302L, 303L}, OperateOption.create());

        assertNull(BusinessDataServiceHelper.loadSingle(401L, "bei_bankbalance"));
    }

    @Test
    void enteredClaimedOrBillMatchedDetailsAreRefused() {
        // D307 is entered, D308 has claim notice N1 and D309 has a matched bill row, and each
        // produces one refusal.
        OperationResult result = OperationEngine.execute("delete", "bei_transdetail", new Object[]{307L, 308L, 309L}, OperateOption.create());

        assertEquals(3, result.getValidateResult().getAllErrorInfo().size());
        assertNotNull(BusinessDataServiceHelper.loadSingle(307L, "bei_transdetail"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(309L, "bei_transdetail"));
        // Nothing is dispatched when every detail is refused.
        assertTrue(DispatchServiceHelper.CALLS.isEmpty());
    }

    @Test
    void generateBalanceUpdatesAutoAddsNewAndKeepsImported() {
        // The three details fall on 12-10, 12-11 and 12-12.
        OperationResult result = OperationEngine.execute("generatebalance", "bei_transdetail", new Object[]{303L, 304L, 305L}, OperateOption.create());

        assertTrue(result.isSuccess(), result.toString());
        // Balance 401 stays 150, the value of D302, the latest detail on 12-10, rather than the
        // selected D303's 80.
        assertEquals(0, new BigDecimal(150).compareTo(amount(401)));
        // The imported balance keeps 999 although D304's balance is 200.
        assertEquals(0, new BigDecimal(999).compareTo(amount(402)));
        // 12-12 had no balance, so a new automatic one is created with D305's 300.
        DynamicObject created = BusinessDataServiceHelper.loadSingle("bei_bankbalance", new QFilter("bizdate", "=", DateUtils.stringToDate("2026-12-12", "yyyy-MM-dd")).toArray());
        assertEquals("fromauto", created.getString("datasource"));
        assertEquals(0, new BigDecimal(300).compareTo(created.getBigDecimal("valibalance")));
    }
}
