/*
 * Deletes bank balances across two accounts and checks how the balance generation log's delete
 * time moves.
 */
package kd.tmc.bei.opplugin.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class BalanceDeleteOpTest {

    private String deleteTime(long logId) {
        return DateUtils.formatString(BusinessDataServiceHelper.loadSingle(logId, "bei_genbalance_log").getDate("balancedeletetime"), "yyyy-MM-dd");
    }

    @Test
    void deleteMovesLogBackToEarliestDeletedDateOfHandAccountsOnly() {
        Store.clear();
        // Account 11 has no bank interface and account 12 has one; both logs start at 2026-12-12.
        Store.loadJson("{'bd_currency':[{'id':1,'number':'CNY'}],"
                + "'bd_accountbanks':[{'id':11,'bankaccountnumber':'A11','issetbankinterface':false},"
                + "{'id':12,'bankaccountnumber':'A12','issetbankinterface':true}],"
                + "'bei_bankbalance':[{'id':101,'accountbank':11,'currency':1,'bizdate':'2026-12-10'},"
                + "{'id':102,'accountbank':11,'currency':1,'bizdate':'2026-12-08'},"
                + "{'id':103,'accountbank':12,'currency':1,'bizdate':'2026-12-05'},"
                + "{'id':104,'accountbank':11,'currency':1,'bizdate':'2026-12-11'}],"
                + "'bei_genbalance_log':[{'id':201,'accountbank':11,'currency':1,'balancedeletetime':'2026-12-12'},"
                + "{'id':202,'accountbank':12,'currency':1,'balancedeletetime':'2026-12-12'}]}");

        // The deleted balances are dated 12-10 and 12-08 on account 11 and 12-05 on account 12.
        OperationResult result = OperationEngine.execute("delete", "bei_bankbalance", new Object[]{101L, 102L, 103L}, OperateOption.create());

        assertTrue(result.isSuccess(), result.toString());
        // Log 201 moves to the earliest deleted date on account 11, which is 12-08.
        assertEquals("2026-12-08", deleteTime(201));
        // Log 202 stays at 12-12 even though 12-05 is earlier, because account 12 has a bank
        // interface.
        assertEquals("2026-12-12", deleteTime(202));
        assertNull(BusinessDataServiceHelper.loadSingle(101L, "bei_bankbalance"));

        // a later delete keeps the earlier time
        OperationEngine.execute("delete", "bei_bankbalance", new Object[]{104L}, OperateOption.create());
        // Deleting the 12-11 balance leaves 12-08 because that date is earlier.
        assertEquals("2026-12-08", deleteTime(201));
    }
}
