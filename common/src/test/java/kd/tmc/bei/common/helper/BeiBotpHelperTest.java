/*
 * Checks BeiBotpHelper.push against the in-memory Store: transaction details pushed under a rule
 * that groups by payer become merged target bills with link rows, and an unknown rule id makes
 * push throw.
 */
package kd.tmc.bei.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class BeiBotpHelperTest {

    @Test
    void pushMakesTargetBillsAndLinksOrReportsFailure() {
        Store.clear();
        Store.loadJson("{'botp_convertrule':[{'id':701,'groupbyfields':'payer'}],'cas_recbill':[{'id':900,'creditamount':0}],"
                + "'bei_transdetail':[{'id':1,'payer':'P','creditamount':10.00},"
                + "{'id':2,'payer':'P','creditamount':20.00},{'id':3,'payer':'Q','creditamount':30.00}]}");
        DynamicObject[] details = Store.load("bei_transdetail", null).toArray(new DynamicObject[0]);

        // Rule 701 groups by payer, so details 1 and 2 (payer P) merge into one bill and detail 3
        // (payer Q) forms a second, giving two bills.
        DynamicObject[] bills = BeiBotpHelper.push(details, "cas_recbill", "701");

        assertEquals(2, bills.length);
        assertEquals("cas_recbill", bills[0].getDataEntityType().getName());
        // The second bill carries only detail 3's credit amount; BigDecimal equals also compares
        // scale, so 30.00 must keep two decimals.
        assertEquals(new BigDecimal("30.00"), bills[1].getBigDecimal("creditamount"));
        List<DynamicObject> links = Store.load("botp_link", new QFilter("targetid", "=", bills[0].getPkValue()).toArray());
        // The first bill gets one botp_link row for each source detail merged into it, here two.
        assertEquals(2, links.size());

        // Rule 799 is not in botp_convertrule, and the thrown message must name the rule id.
        KDBizException e = assertThrows(KDBizException.class, () -> BeiBotpHelper.push(details, "cas_recbill", "799"));
        assertTrue(e.getMessage().contains("799"), e.getMessage());
    }
}
