/*
 * Checks the "missingrecord" operation on two check entities, run on seeded bank data instead of
 * passed-in records. Each test starts from a store with one currency, three bank accounts, four
 * transaction details and one balance row, all on the same company, currency and date. The balance
 * check expects a record only for the account that has details but no balance, and a second run
 * must not add another. The receipt-match check expects one record per account listing its
 * unmatched details, and a rerun after a detail stops needing a receipt rewrites that record
 * instead of adding one.
 */
package kd.tmc.bei.opplugin.missing;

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
import kd.tmc.fbp.common.util.DateUtils;

class MissingRecordOpTest {

    @BeforeEach
    void load() {
        // Clearing first stops records written by an earlier test from changing the counts
        // asserted here.
        Store.clear();
        // This JSON fragment is added to every detail and balance row, so all of them share
        // company 1, currency 1 and one date that DateUtils.getLastDay derives from the current
        // date.
        String day = "'company':1,'currency':1,'bizdate':'" + DateUtils.formatString(DateUtils.getLastDay(DateUtils.getCurrentDate(), 1), "yyyy-MM-dd") + "'";
        // Account 13 is closed. D801 is unmatched, D802 is matched, D803 is marked as needing no
        // receipt and D804 is on the closed account. Only account 12 has a balance row for the
        // day.
        Store.loadJson("{'bd_currency':[{'id':1,'number':'CNY'}],'bd_accountbanks':[{'id':11,'bankaccountnumber':'A11','acctstatus':'normal'},"
                + "{'id':12,'bankaccountnumber':'A12','acctstatus':'normal'},{'id':13,'bankaccountnumber':'A13','acctstatus':'closed'}],"
                + "'bei_transdetail':[{'id':801,'billno':'D801','accountbank':11," + day + ",'ismatchereceipt':false},"
                + "{'id':802,'billno':'D802','accountbank':11," + day + ",'ismatchereceipt':true},"
                + "{'id':803,'billno':'D803','accountbank':12," + day + ",'isnoreceipt':true},"
                + "{'id':804,'billno':'D804','accountbank':13," + day + "}],"
                + "'bei_bankbalance':[{'accountbank':12," + day + "}]}");
    }

    /**
     * Passes no records and only the schedule_cycle option, so the operation has to find its data
     * in the store.
     */
    private static OperationResult run(String entity) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("schedule_cycle", "1");
        return OperationEngine.execute("missingrecord", entity, new Object[0], option);
    }

    @Test
    void dayWithDetailsButNoBalanceGetsOneCheckErrorRecord() {
        // Account 12 has a balance and account 13 is closed, so the one record expected is for
        // account 11.
        assertTrue(run("bei_balancecheckerror").isSuccess());
        // The result is ignored; this second run lets the size check below show that a rerun on
        // the same day adds no duplicate.
        run("bei_balancecheckerror");

        List<DynamicObject> records = Store.load("bei_balancecheckerror", null);
        assertEquals(1, records.size());
        assertEquals(11L, records.get(0).getLong("accountbank"));
    }

    @Test
    void detailsWithoutMatchedReceiptAreRecordedPerAccount() {
        // D802 is matched and D803 needs no receipt, so D801 on account 11 is the only unmatched
        // detail.
        assertTrue(run("bei_elecmatchcheck").isSuccess());

        List<DynamicObject> records = Store.load("bei_elecmatchcheck", null);
        assertEquals(1, records.size());
        assertEquals(11L, records.get(0).getLong("accountbank"));
        assertEquals(1L, records.get(0).getLong("unmatchcount"));
        assertEquals("D801", records.get(0).getString("detailbillnos"));

        // D801 no longer needs a receipt: the day's record goes back to none
        DynamicObject detail = Store.loadOne("bei_transdetail", 801L);
        // Flagging D801 as needing no receipt leaves the day with no unmatched details.
        detail.set("isnoreceipt", true);
        Store.save(new DynamicObject[]{detail});
        assertTrue(run("bei_elecmatchcheck").isSuccess());
        records = Store.load("bei_elecmatchcheck", null);
        // There is still one record, so the rerun resets the existing record for the day to a zero
        // count and an empty bill list instead of deleting it or adding another.
        assertEquals(1, records.size());
        assertEquals(0L, records.get(0).getLong("unmatchcount"));
        assertEquals("", records.get(0).getString("detailbillnos"));
    }
}
