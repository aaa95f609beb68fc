/*
 * Checks bank payment bill operations: save defaults, status refresh from ebs_payment records and
 * the confirm-rollback status rule.
 */
package kd.tmc.bei.opplugin.bankpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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

class BankPayOpTest {

    @BeforeEach
    void load() {
        Store.clear();
        // Bank states exist for P1 (success) and P2 (fail) but not for P3; P9 has a state but no
        // bill.
        Store.loadJson("{'bd_accountbanks':[{'id':11,'bankaccountnumber':'A11','company':7}],"
                + "'bei_bankpaybill':[{'id':1,'billno':'P1','accountbank':11,'billstatus':'E'},"
                + "{'id':2,'billno':'P2','billstatus':'E'},{'id':3,'billno':'P3','billstatus':'E'}],"
                + "'ebs_payment':[{'billno':'P1','state':'success'},{'billno':'P2','state':'fail'},{'billno':'P9','state':'success'}]}");
    }

    private String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bei_bankpaybill").getString("billstatus");
    }

    @Test
    void saveFillsCompanyStatusAndUsers() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bei_bankpaybill");
        bill.set("billno", "P4");
        bill.set("accountbank", 11L);
        // Saves a new bill together with existing bill 1, so both insert and update defaults are
        // checked.
        OperationResult result = OperationEngine.execute("save", "bei_bankpaybill", new Object[]{bill, 1L}, OperateOption.create());

        assertTrue(result.isSuccess(), result.toString());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "bei_bankpaybill");
        assertEquals(7L, saved.getLong("company"));
        // A new bill takes its company from account 11, starts in status A and gets a create time.
        assertEquals("A", saved.getString("billstatus"));
        assertNotNull(saved.getDate("createtime"));
        // The existing bill gets the company as well but keeps status E and its empty create time,
        // and only its modify time is set.
        DynamicObject existing = BusinessDataServiceHelper.loadSingle(1L, "bei_bankpaybill");
        assertEquals(7L, existing.getLong("company"));
        assertEquals("E", existing.getString("billstatus"));
        assertNull(existing.getDate("createtime"));
        assertNotNull(existing.getDate("modifytime"));
    }

    @Test
    void updateStatusWritesTheBankStates() {
        OperationResult result = OperationEngine.execute("updatestatus", "bei_bankpaybill", new Object[]{1L, 2L, 3L}, OperateOption.create());

        assertTrue(result.isSuccess(), result.toString());
        // Success maps to D and fail to G, while P3, which has no bank state, keeps E.
        assertEquals(List.of("D", "G", "E"), List.of(status(1), status(2), status(3)));
    }

    @Test
    void confirmBitBackOnlyForPaidOrChargedBackBills() {
        // The same rule is checked for three bill entities; each iteration loads the same ids
        // under a different entity key.
        for (String entity : new String[]{"bei_bankagentpay", "bei_bankpaybill", "bei_banktransbill"}) {
            Store.loadJson("{'" + entity + "':[{'id':21,'billno':'B1','billstatus':'D'},{'id':22,'billno':'B2','billstatus':'G'},"
                    + "{'id':23,'billno':'B3','billstatus':'E'}]}");
            OperationResult result = OperationEngine.execute("confirmbitback", entity, new Object[]{21L, 22L, 23L}, OperateOption.create());

            // Bills in D and G pass, and the E bill is refused with the message naming B3.
            assertEquals(List.of(21L, 22L), result.getSuccessPkIds(), entity);
            assertEquals("单据B3的状态为“银企处理中”，只有已付款或已退单的单据可以确认回退。",
                    result.getValidateResult().getAllErrorInfo().get(0).getMessage(), entity);
        }
    }
}
