/*
 * Exercises the transaction-detail import paths. Spreadsheet rows go through ImportExportHost into
 * bei_transdetail, a second import runs while the first is in its after-save step, and the
 * importdetail operation turns recognised file rows into details plus a file log.
 * DispatchServiceHelper.CALLS records outbound dispatch calls; element 3 of each call is compared
 * with batchSummary and element 4 holds its argument array.
 */
package kd.tmc.bei.opplugin.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.host.ImportExportHost;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;
import kd.bos.servicehelper.DispatchServiceHelper;

class TransDetailImportNewOpTest {

    /**
     * Runs before each test: it clears the store and recorded calls, then seeds org 1, currency
     * CNY, a user permission on org 1, enabled receive rule R1 and account A11 created by org 1.
     * These supply the company and rule name asserted later.
     */
    @BeforeEach
    void load() {
        Store.clear();
        DispatchServiceHelper.CALLS.clear();
        Store.loadJson("{'bos_org':[{'id':1,'number':'ORG1','name':'Org 1'}],'bd_currency':[{'id':1,'number':'CNY','name':'RMB'}],"
                + "'perm_userorg':[{'user':1,'org':1}],'bei_recpayrule':[{'name':'R1','enable':true,'direction':'rec'}],"
                + "'bd_accountbanks':[{'id':11,'bankaccountnumber':'A11','createorg':1,'bank':21}]}");
    }

    @Test
    void duplicateUniqueSeqRowsAreRefusedOthersGetSortNumbersAndRuleNames() {
        // Columns shared by every row. The account and currency are looked up by the named import
        // property (bank account number, currency number) rather than by id.
        String cols = "'accountbank':{'importprop':'bankaccountnumber','bankaccountnumber':'A11'},'currency':{'importprop':'number','number':'CNY'},"
                + "'bizdate':'2026-12-10','biztime':'2026-12-10 09:00:00','creditamount':10,";
        ImportLogger logger = ImportExportHost.importRows("bei_betransdetail_imp", "bei",
                "[{" + cols + "'uniqueseq':'U1'},{" + cols + "'uniqueseq':'U1'},{" + cols + "'uniqueseq':'U2'}]");

        // Failure keys are 1-based row numbers: rows 1 and 2 both carry U1 and both are refused. A
        // repeated unique sequence therefore rejects every copy, not only the later one.
        assertEquals(List.of(1, 2), List.copyOf(logger.getFailures().keySet()));
        assertTrue(logger.getFailures().get(1).contains("U1"));
        List<DynamicObject> details = Store.load("bei_transdetail", null);
        assertEquals(1, details.size());
        DynamicObject detail = details.get(0);
        assertEquals("U2", detail.getString("uniqueseq"));
        // The surviving row is filled in on save: a positive sort number, company 1 from the
        // account's creating org, source import, and the name of the matching rule R1.
        assertTrue(detail.getLong("sortno") > 0L);
        assertEquals(1L, detail.getLong("company"));
        assertEquals("import", detail.getString("datasource"));
        assertEquals("R1", detail.getString("rulename"));
        // After a successful import the first recorded dispatch is the batchSummary call.
        assertEquals("batchSummary", DispatchServiceHelper.CALLS.get(0).get(3));
    }

    @Test
    void aRowWithoutAccountFailsAloneTheOthersAreSaved() {
        // The first row leaves out accountbank, which alone makes it fail.
        String cols = "'currency':{'importprop':'number','number':'CNY'},'bizdate':'2026-12-10','creditamount':10,";
        ImportLogger logger = ImportExportHost.importRows("bei_betransdetail_imp", "bei", "[{" + cols + "'uniqueseq':'U1'},"
                + "{" + cols + "'accountbank':{'importprop':'bankaccountnumber','bankaccountnumber':'A11'},'uniqueseq':'U2'}]");

        // Only row 1 fails; row 2 (U2) is still saved, so one bad row does not abort the batch.
        assertEquals(List.of(1), List.copyOf(logger.getFailures().keySet()));
        assertEquals("U2", Store.load("bei_transdetail", null).get(0).getString("uniqueseq"));
    }

    @Test
    void anImportSavedDuringAnothersAfterSaveStepPostProcessesOnlyItsOwnRows() {
        String row = "{'accountbank':{'importprop':'bankaccountnumber','bankaccountnumber':'A11'},"
                + "'currency':{'importprop':'number','number':'CNY'},'bizdate':'2026-12-10','creditamount':10,'uniqueseq':'%s'}";
        // Builds the import context by hand with a single row A1 queued under the logger's source
        // file name, so the outer import sees only that row.
        ImportLogger logger = new ImportLogger("a.xlsx");
        ImportContext ctx = new ImportContext("bei_betransdetail_imp", "bei");
        ctx.getDataQueue(logger.getSrcFile()).add(new ImportBillData(JSONObject.parseObject(String.format(row, "A1")), 1, 1));
        // Subclass that runs a complete second import of row B1 before handing the outer primary
        // keys to the real after-save step.
        new TransDetailImportNewOp() {
            @Override
            public void doAfterSaveImport(List<Long> pkIds) {
                // a second import is saved while this one's after-save step runs on its pool thread
                ImportExportHost.importRows("bei_betransdetail_imp", "bei", "[" + String.format(row, "B1") + "]");
                super.doAfterSaveImport(pkIds);
            }
        }.run(ctx, logger);

        // Both batchSummary calls carry one id each: the nested import sends B1 alone and the
        // outer sends A1 alone. Neither after-save step picks up rows saved by the other import.
        assertEquals(List.of(1, 1), DispatchServiceHelper.CALLS.stream().filter(call -> "batchSummary".equals(call.get(3)))
                .map(call -> ((Object[]) call.get(4)).length).collect(Collectors.toList()));
    }

    /**
     * Seeds recognition record 701 with two rows, a credit of 5 and a debit of 2, and runs
     * importdetail with the request id, file name, app and page. App and page also form the cache
     * key the cancel test sets.
     */
    private static OperationResult importFile() {
        Store.loadJson("{'bei_transdetail_file_rec':[{'id':701,'requestid':'REQ1','accountbank':11,'entryentity':["
                + "{'currency':1,'bizdate':'2026-12-10','description':'fee','creditamount':5,'transbalance':105},"
                + "{'currency':1,'bizdate':'2026-12-10','debitamount':2,'transbalance':103}]}]}");
        OperateOption option = OperateOption.create();
        option.setVariableValue("requestid", "REQ1");
        option.setVariableValue("filename", "a.pdf");
        option.setVariableValue("appId", "bei");
        option.setVariableValue("pageId", "P1");
        return OperationEngine.execute("importdetail", "bei_transdetail_file_rec", new Object[]{701L}, option);
    }

    @Test
    void recognisedFileRowsBecomeDetailsWithAFileLog() {
        OperationResult result = importFile();

        assertTrue(result.isSuccess(), result.toString());
        // On success the recognition record is removed, and one file log named after the uploaded
        // file replaces it.
        assertTrue(Store.load("bei_transdetail_file_rec", null).isEmpty());
        List<DynamicObject> logs = Store.load("bei_transdetail_file_log", null);
        assertEquals(1, logs.size());
        assertEquals("a.pdf", logs.get(0).getString("filename"));
        List<DynamicObject> details = Store.load("bei_transdetail", null);
        assertEquals(2, details.size());
        for (DynamicObject detail : details) {
            // Each detail points back to the log through recfile = the log's billno, and is marked
            // as coming from an image with receredtype 0 and company 1 from the account.
            assertEquals(logs.get(0).getString("billno"), detail.getString("recfile"));
            assertEquals("fromimg", detail.getString("datasource"));
            assertEquals("0", detail.getString("receredtype"));
            assertEquals(1L, detail.getLong("company"));
        }
        assertEquals("R1", details.get(0).getString("rulename"));
    }

    @Test
    void cancelledImportFailsAndSkipsTheAfterSaveStep() {
        // Sets the cancel flag under importCancel plus the page id P1 in the bei app cache before
        // the operation runs.
        AppCache.get("bei").put("importCancelP1", "true");

        OperationResult result = importFile();

        // The operation reports cancellation and removes the flag. It dispatches nothing, saves no
        // detail or log, and leaves the recognition record in place.
        assertEquals("operation cancel", result.getMessage());
        assertNull(AppCache.get("bei").get("importCancelP1", String.class));
        assertTrue(DispatchServiceHelper.CALLS.isEmpty());
        assertTrue(Store.load("bei_transdetail", null).isEmpty());
        assertTrue(Store.load("bei_transdetail_file_log", null).isEmpty());
        assertEquals(1, Store.load("bei_transdetail_file_rec", null).size());
    }
}
