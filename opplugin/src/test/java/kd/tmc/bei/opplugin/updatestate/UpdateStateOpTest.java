/*
 * Tests two operations on bank payment bills. P1 and P2 are in status E with pending states D and
 * G; P3 is in status D and has none. "updatestate" accepts only the bills in status E and rejects
 * P3 with a message that names it. "updatestateaudit" moves each pending state into the bill
 * status and clears it, leaves P3 as it is and does not fail.
 */
package kd.tmc.bei.opplugin.updatestate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UpdateStateOpTest {

    @BeforeEach
    void load() {
        Store.clear();
        Store.loadJson("{'bei_bankpaybill':[{'id':1,'billno':'P1','billstatus':'E','updatestate':'D'},"
                + "{'id':2,'billno':'P2','billstatus':'E','updatestate':'G'},{'id':3,'billno':'P3','billstatus':'D'}]}");
    }

    @Test
    void updateStateOnlyForBillsWaitingOnTheBank() {
        OperationResult result = OperationEngine.execute("updatestate", "bei_bankpaybill", new Object[]{1L, 2L, 3L}, OperateOption.create());

        // P3 alone is refused, so only P1 and P2 succeed.
        assertEquals(List.of(1L, 2L), result.getSuccessPkIds());
        assertEquals("单据P3不是银企处理中状态，不能更新银企联状态。", result.getValidateResult().getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void auditAppliesThePendingState() {
        OperationResult result = OperationEngine.execute("updatestateaudit", "bei_bankpaybill", new Object[]{1L, 2L, 3L}, OperateOption.create());

        // Succeeds overall even though P3 has no pending state.
        assertTrue(result.isSuccess(), result.toString());
        DynamicObject paid = BusinessDataServiceHelper.loadSingle(1L, "bei_bankpaybill");
        // P1 takes its pending D as its status, and its pending state is emptied.
        assertEquals(List.of("D", ""), List.of(paid.getString("billstatus"), paid.getString("updatestate")));
        assertEquals("G", BusinessDataServiceHelper.loadSingle(2L, "bei_bankpaybill").getString("billstatus"));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(3L, "bei_bankpaybill").getString("billstatus"));
    }
}
