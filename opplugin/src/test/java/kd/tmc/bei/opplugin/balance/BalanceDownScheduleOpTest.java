/*
 * Runs the scheduled bank balance download for three accounts against ebs_balance records and
 * checks which balances are created or overwritten.
 */
package kd.tmc.bei.opplugin.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

class BalanceDownScheduleOpTest {

    @Test
    void bankBalancesOfTheDayAreSavedOrUpdated() {
        Store.clear();
        // Dates are computed from the current day, so the records marked as today are the ones the
        // operation picks up on any run date.
        String today = DateUtils.formatString(new Date(), "yyyy-MM-dd");
        String yesterday = DateUtils.formatString(DateUtils.getLastDay(new Date(), 1), "yyyy-MM-dd");
        Store.loadJson("{'bd_currency':[{'id':1,'number':'CNY'}],"
                + "'bd_accountbanks':[{'id':11,'bankaccountnumber':'A11','issetbankinterface':true,'acctstatus':'normal','currency':[{'fbasedataid':1}]},"
                + "{'id':12,'bankaccountnumber':'A12','issetbankinterface':true,'acctstatus':'normal','currency':[{'fbasedataid':1}]},"
                + "{'id':13,'bankaccountnumber':'A13','issetbankinterface':true,'acctstatus':'closed','currency':[{'fbasedataid':1}]}],"
                + "'ebs_balance':[{'accountno':'A11','currency':'CNY','bizdate':'" + today + "','amount':100.00,'valibalance':90.00},"
                + "{'accountno':'A11','currency':'CNY','bizdate':'" + yesterday + "','amount':70.00},"
                + "{'accountno':'A12','currency':'CNY','bizdate':'" + today + "','amount':50.00},"
                + "{'accountno':'A13','currency':'CNY','bizdate':'" + today + "','amount':30.00}],"
                + "'bei_bankbalance':[{'id':501,'accountbank':12,'currency':1,'bizdate':'" + today + "','amount':1.00,'datasource':'hand'}]}");

        // A13 is closed, A11 has no stored balance, and A12 already has a hand-entered balance for
        // today.
        OperationResult result = OperationEngine.execute("balancedownschedule", "bd_accountbanks", new Object[]{11L, 12L, 13L}, OperateOption.create());

        // The closed account A13 is refused with a message naming it.
        assertTrue(result.getValidateResult().getAllErrorInfo().get(0).getMessage().contains("A13"), result.toString());
        List<DynamicObject> balances = Store.load("bei_bankbalance", new QFilter("accountbank", "=", 11L).toArray());
        // Only today's bank record is stored for A11; yesterday's 70.00 is ignored.
        assertEquals(1, balances.size());
        assertEquals(0, balances.get(0).getBigDecimal("amount").compareTo(new BigDecimal("100")));
        // The bank's available balance of 90 is kept separately from the amount of 100.
        assertEquals(0, balances.get(0).getBigDecimal("valibalance").compareTo(new BigDecimal("90")));
        // The existing hand balance 501 is overwritten in place with the bank amount of 50 and
        // marked as coming from the bank.
        DynamicObject updated = Store.loadOne("bei_bankbalance", 501L);
        assertEquals(0, updated.getBigDecimal("amount").compareTo(new BigDecimal("50")));
        assertEquals("frombank", updated.getString("datasource"));
        // Two rows result: the new A11 balance and the updated 501, with nothing stored for A13.
        assertEquals(2, Store.load("bei_bankbalance", null).size());
    }
}
