/*
 * Runs receipt and payment rule matching on three details and checks how each rule name is
 * rewritten.
 */
package kd.tmc.bei.opplugin.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;

class RecPayRuleMatchOpTest {

    @Test
    void ruleNamesAreRewrittenExceptOnEnteredDetails() {
        Store.clear();
        // The single enabled rule FEE uses the keyword fee.
        Store.loadJson("{'bei_recpayrule':[{'name':'FEE','enable':true,'keyword':'fee'}],"
                + "'bei_transdetail':[{'id':401,'billno':'T1','description':'bank fee','receredtype':'0'},"
                + "{'id':402,'billno':'T2','description':'salary','receredtype':'0','rulename':'OLD'},"
                + "{'id':403,'billno':'T3','description':'fee','receredtype':'3','rulename':'OLD'}]}");

        OperationResult result = OperationEngine.execute("recpayrulematch", "bei_transdetail", new Object[]{401L, 402L, 403L}, OperateOption.create());

        assertTrue(result.getValidateResult().getAllErrorInfo().get(0).getMessage().contains("T3"), result.toString());
        // "bank fee" contains the keyword, so T1 gets FEE.
        assertEquals("FEE", Store.loadOne("bei_transdetail", 401L).getString("rulename"));
        // T2 matches nothing, so its old name OLD is cleared to empty.
        assertEquals("", Store.loadOne("bei_transdetail", 402L).getString("rulename"));
        // T3 matches but is entered, so it is refused and keeps OLD.
        assertEquals("OLD", Store.loadOne("bei_transdetail", 403L).getString("rulename"));
    }
}
