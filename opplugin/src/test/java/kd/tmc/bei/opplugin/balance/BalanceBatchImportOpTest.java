/*
 * Imports four bank balance rows into bei_bankbalance and checks which rows fail and what the
 * saved balances default to.
 */
package kd.tmc.bei.opplugin.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.ImportExportHost;
import kd.bos.host.Store;

class BalanceBatchImportOpTest {

    @Test
    void unknownAccountAndFutureDateFailTheRestIsSavedWithDefaults() {
        Store.clear();
        // Account A11 belongs to organisation 1, and user 1 holds permission on that organisation.
        Store.loadJson("{'bos_org':[{'id':1,'number':'ORG1'}],'bd_currency':[{'id':1,'number':'CNY'}],'perm_userorg':[{'user':1,'org':1}],"
                + "'bd_accountbanks':[{'id':11,'number':'A11','bankaccountnumber':'A11','company':1,'currency':[{'fbasedataid':1}]}]}");
        // Every row shares the currency and an amount of 500 and differs only in its account and
        // business date.
        String cols = "'currency':{'importprop':'number','number':'CNY'},'amount':500,";
        ImportLogger logger = ImportExportHost.importRows("bei_bankbalance", "bei", "["
                + "{'accountbank':{'importprop':'bankaccountnumber','bankaccountnumber':'A11'}," + cols + "'bizdate':'2026-12-10'},"
                + "{'accountbank':{'importprop':'bankaccountnumber','bankaccountnumber':'X99'}," + cols + "'bizdate':'2026-12-10'},"
                + "{'accountbank':{'importprop':'bankaccountnumber','bankaccountnumber':'A11'}," + cols + "'bizdate':'2099-01-01'},"
                + "{'accountbank':{'importprop':'bankaccountnumber','bankaccountnumber':'A11'}," + cols + "'bizdate':'2026-12-11'}]");

        // Failure keys count rows from 1: row 2 names the unknown account X99 and row 3 has a
        // future date, so only rows 1 and 4 are saved.
        assertEquals(List.of(2, 3), List.copyOf(logger.getFailures().keySet()));
        assertTrue(logger.getFailures().get(2).contains("X99"));
        List<DynamicObject> balances = Store.load("bei_bankbalance", null);
        assertEquals(2, balances.size());
        DynamicObject balance = balances.get(0);
        // Each saved balance receives its own non-blank bill number.
        assertFalse(balance.getString("billno").isBlank());
        assertNotEquals(balance.getString("billno"), balances.get(1).getString("billno"));
        assertEquals("import", balance.getString("datasource"));
        // Available balance defaults to the imported amount, 500.
        assertEquals(0, new BigDecimal(500).compareTo(balance.getBigDecimal("valibalance")));
        // The company comes from the account's company and the creator is user 1.
        assertEquals(1L, balance.getLong("company"));
        assertEquals(1L, balance.getLong("creator"));
    }
}
