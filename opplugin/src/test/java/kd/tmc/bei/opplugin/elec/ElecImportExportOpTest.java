/*
 * Covers spreadsheet import of electronic statements and receipts, and export of the receipt
 * import log, through ImportExportHost. The fixture holds one account with open org, bank and
 * name, and an imported statement 901 whose account, currency and period the first test row
 * repeats.
 */
package kd.tmc.bei.opplugin.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.ImportExportHost;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class ElecImportExportOpTest {

    /**
     * Account column looked up by bank account number, shared by every imported row.
     */
    private static final String ACCOUNT = "'accountbank':{'importprop':'bankaccountnumber','bankaccountnumber':'6222011'},";

    @BeforeEach
    void load() {
        Store.clear();
        Store.loadJson("{'bos_org':[{'id':1,'number':'ORG1','name':'Org 1'}],'bd_currency':[{'id':1,'number':'CNY'}],"
                + "'bd_finorginfo':[{'id':21,'number':'B21','name':'Bank 21'}],"
                + "'bd_accountbanks':[{'id':11,'number':'6222011','bankaccountnumber':'6222011','openorg':1,'bank':21,'acctname':'Acct 11'}],"
                + "'bei_elecstatement':[{'id':901,'accountbank':11,'currency':1,'period':'2026-11-30','datasource':'import'}]}");
    }

    @Test
    void duplicateStatementIsRefusedNewOneIsFilledFromItsAccount() {
        // The balance direction is given as display text and must be stored as its internal value.
        String cols = ACCOUNT + "'currency':{'importprop':'number','number':'CNY'},'entryentity':[{'e_balancedirection':'贷'}],";
        ImportLogger logger = ImportExportHost.importRows("bei_elecstatement", "bei",
                "[{" + cols + "'period':'2026-11-30'},{" + cols + "'period':'2026-12-31'}]");

        // Row 1 repeats statement 901's account, currency and period and is refused; row 2 is
        // saved.
        assertEquals(List.of(1), List.copyOf(logger.getFailures().keySet()), logger.getFailures().toString());
        DynamicObject statement = Store.load("bei_elecstatement", new QFilter("id", "!=", 901L).toArray()).get(0);
        // Fields left out of the file are taken from the account: company from open org 1, bank 21
        // and the account name. The statement is saved with billstatus C.
        assertEquals(1L, statement.getLong("accountcompany"));
        assertEquals(21L, statement.getLong("bank"));
        assertEquals("Acct 11", statement.getString("accountbankname"));
        assertEquals("C", statement.getString("billstatus"));
        assertEquals("credit", statement.getDynamicObjectCollection("entryentity").get(0).getString("e_balancedirection"));
    }

    @Test
    void importedReceiptsAreMarkedImported() {
        ImportExportHost.importRows("bei_elecreceipt", "bei", "[{" + ACCOUNT + "'receiptno':'R1'},{" + ACCOUNT + "'receiptno':'R2'}]");

        List<DynamicObject> receipts = Store.load("bei_elecreceipt", null);
        assertEquals(2, receipts.size());
        assertTrue(receipts.stream().allMatch(r -> "import".equals(r.getString("datasource"))));
    }

    @Test
    void logExportKeepsFailedRowsOnly() {
        // Each row is file name, status text and message. The second row carries the failure
        // status and a message, and the third has a null status.
        List<List<Object>> written = ImportExportHost.exportRows("bei_elecreceipt_implog", List.of(
                Arrays.asList("a.pdf", "成功", ""), Arrays.asList("b.pdf", "失败", "no account"), Arrays.asList("c.pdf", null, "")));

        // Only the failed row is written; the success row and the null-status row are dropped.
        assertEquals(List.of(Arrays.asList("b.pdf", "失败", "no account")), written);
    }
}
