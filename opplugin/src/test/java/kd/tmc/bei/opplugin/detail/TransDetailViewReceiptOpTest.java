/*
 * Checks that viewreceipt refuses details not flagged as receipt-matched. For the rest it gathers
 * the electronic receipts whose match entries refer to them and returns those receipt ids as
 * custom data.
 */
package kd.tmc.bei.opplugin.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;

class TransDetailViewReceiptOpTest {

    @Test
    void matchedReceiptsAreHandedOn() {
        Store.clear();
        // Receipt 702 also lists 888, which is not selected, so one matching entry is enough.
        // Receipt 703 points only at refused detail 603 and must not be returned.
        Store.loadJson("{'bei_transdetail':[{'id':601,'billno':'T1','ismatchereceipt':true},"
                + "{'id':602,'billno':'T2','ismatchereceipt':true},{'id':603,'billno':'T3','ismatchereceipt':false}],"
                + "'bei_elecreceipt':[{'id':701,'matchdetailentry':[{'e_transdetailid':601}]},"
                + "{'id':702,'matchdetailentry':[{'e_transdetailid':888},{'e_transdetailid':602}]},"
                + "{'id':703,'matchdetailentry':[{'e_transdetailid':603}]}]}");

        OperationResult result = OperationEngine.execute("viewreceipt", "bei_transdetail", new Object[]{601L, 602L, 603L}, OperateOption.create());

        assertTrue(result.getValidateResult().getAllErrorInfo().get(0).getMessage().contains("T3"), result.toString());
        // Ids come back as one bracketed, comma-separated string under receiptids.
        assertEquals("[701,702]", result.getCustomData().get("receiptids"));
    }
}
