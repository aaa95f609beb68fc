/*
 * Drives the receipt workbench list through its operations and checks the resulting detail states,
 * the linked receipt bills, the dialogs opened and the notifications. Each test starts from a
 * cleared store holding one organisation, one currency, bank account 7, five receipt details built
 * by detail, one enabled receipt rule keyed on "sales" and one receipt bill, then opens the
 * bei_intelrec list on that data. Dialogs are answered by passing a data map to closeForm on the
 * last shown form, and state and linkedBill read back the detail and bill records that were
 * written.
 */
package kd.tmc.bei.formplugin.workbench;

import static kd.tmc.bei.formplugin.workbench.PassivePayWorkbenchListTest.linkedBill;
import static kd.tmc.bei.formplugin.workbench.PassivePayWorkbenchListTest.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

class RecWorkbenchListTest {

    /**
     * List view reopened before every test; its shownForms, notifications and page cache collect
     * what each operation produced.
     */
    private View list;

    @BeforeEach
    void load() {
        Store.clear();
        // Details 1 to 3 share counterparty Acme and 4 and 5 share Beta, so a merge grouped by
        // oppunit splits them into these two groups; only detail 3 has a claim notice number.
        Store.loadJson("{'bos_org':[{'id':1}],'bd_currency':[{'id':1}],'bd_accountbanks':[{'id':7}],"
                + "'bei_intelrec':[" + detail(1, "Acme", "") + "," + detail(2, "Acme", "") + "," + detail(3, "Acme", "CN3") + ","
                + detail(4, "Beta", "") + "," + detail(5, "Beta", "") + "],"
                + "'bei_recpayrule':[{'id':5,'name':'Sales','enable':true,'direction':'rec','keyword':'sales'}],"
                + "'cas_recbill':[{'id':12,'billno':'C2','amount':1.00,'billstatus':'C'}]}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bei_intelrec");
        parameter.setBillFormId("bei_intelrec");
        list = View.open(parameter);
    }

    /**
     * Derives each field from the id, so detail 2 gets billno D2, creditamount 200.00, bizdate
     * 2026-12-02 and bank check flag F2; a two-digit id would give an invalid date such as
     * 2026-12-010.
     */
    private static String detail(long id, String oppunit, String noticeNo) {
        return "{'id':" + id + ",'billno':'D" + id + "','company':1,'accountbank':7,'currency':1,'creditamount':" + id + "00.00,"
                + "'receredtype':'0','bizdate':'2026-12-0" + id + "','description':'sales','oppunit':'" + oppunit + "',"
                + "'bankcheckflag':'F" + id + "','claimnoticebillno':'" + noticeNo + "'}";
    }

    /**
     * Latest form the list opened; it fails with an index error if nothing has been shown yet.
     */
    private FormShowParameter lastForm() {
        return list.shownForms.get(list.shownForms.size() - 1);
    }

    @Test
    void ruleEntryRefusesTheClaimedDetailThenCancelEntryUndoesIt() {
        list.select(1L, 2L, 3L);
        list.invokeOperation("dorule");

        // Details 1 and 2 match the sales rule and are entered, while detail 3 is refused because
        // it carries claim notice CN3, and the operation result form lists D3.
        assertEquals("3rule 3rule 0", state(1, 2, 3));
        // The generated receipt bill carries the detail's bank check flag and its company, bank
        // account and currency.
        assertEquals("F1", linkedBill("cas_recbill", 1).getString("bankcheckflag"));
        DynamicObject bill = linkedBill("cas_recbill", 1);
        assertEquals("1 7 1", bill.getString("company") + " " + bill.getString("accountbank") + " " + bill.getString("currency"));
        assertEquals("bos_operationresult", lastForm().getFormId());
        assertTrue(list.getPageCache().get("operationresult").contains("D3"));

        // Cancelling entry on detail 1 alone returns it to the unentered state and reports
        // success.
        list.select(1L);
        list.invokeOperation("cancelrecered");
        assertEquals("0", state(1));
        assertEquals("success: 取消入账成功。", list.notifications.get(0));
    }

    @Test
    void autoMatchFindsTheOpenBillAndOpensTheResult() {
        // The open bill C1 shares account 7 and currency 1 with the details, and its amount of
        // 200.00 equals detail 2's credit amount.
        Store.loadJson("{'cas_recbill':[{'id':11,'billno':'C1','accountbank':7,'currency':1,'amount':200.00,'billstatus':'C'}]}");
        list.select(1L, 2L);
        list.invokeOperation("automatch");

        assertEquals("cas_automatchresult", lastForm().getFormId());
        // The match record is found by the operation number the result form received as its
        // thisOpnumber parameter.
        DynamicObject result = Store.load("cas_autocalresult", new QFilter("number", "=", lastForm().getCustomParam("thisOpnumber")).toArray()).get(0);
        assertEquals(11L, result.getDynamicObjectCollection("entryentity").get(1).getLong("billid"));
        assertEquals("D2", result.getString("name"));
    }

    @Test
    void handAndMergedHandEntryFromTheDialogsData() {
        list.select(4L);
        list.invokeOperation("dohand");
        // The hand-entry dialog receives the detail's company as its receiving organisation.
        assertEquals(1L, (Long) lastForm().getCustomParam("recorg"));
        Map<String, Object> data = new HashMap<>(Map.of("handleBill", "recbill", "usage", "office"));
        // Closing the dialog with handleBill and usage values stands in for the user's choice and
        // triggers the entry.
        list.closeForm(lastForm(), data);
        assertEquals("3hand", state(4));
        assertEquals("office", linkedBill("cas_recbill", 4).getString("usage"));
        assertEquals("success: 手工入账已成功。", list.notifications.get(0));

        // A convert rule grouping by oppunit is required for the merged push; without it the next
        // test's push fails.
        Store.loadJson("{'botp_convertrule':[{'id':1216457805070901248,'groupbyfields':'oppunit'}]}");
        list.select(1L, 2L, 5L);
        list.invokeOperation("handmerge");
        assertEquals("cas_recbizinfomerge", lastForm().getCustomParam("call"));
        list.closeForm(lastForm(), data);
        // Details 1 and 2 share counterparty Acme and so point at one bill, while Beta's detail 5
        // gets a bill of its own.
        assertEquals(linkedBill("cas_recbill", 1).getPkValue(), linkedBill("cas_recbill", 2).getPkValue());
        assertNotEquals(linkedBill("cas_recbill", 5).getPkValue(), linkedBill("cas_recbill", 1).getPkValue());
        assertEquals("success: 手工合并入账成功。", list.notifications.get(1));
        assertEquals(linkedBill("cas_recbill", 5).getString("billno"), Store.loadOne("bei_intelrec", 5L).getString("recedbillnumber"));
        list.select(5L);
        list.invokeOperation("cancelrecered");
        // Undoing the merged entry on detail 5 leaves the Acme pair entered.
        assertEquals("0 3handmerge 3handmerge", state(5, 1, 2));
    }

    @Test
    void mergedHandEntryWithNoMergeRuleReportsTheFailedPush() {
        // No convert rule is loaded here, so the push behind the merged entry fails: only the
        // operation result form appears, no notification is sent and both details stay unentered.
        list.select(1L, 2L);
        list.invokeOperation("handmerge");
        list.closeForm(lastForm(), new HashMap<>(Map.of("handleBill", "recbill", "usage", "office")));
        assertEquals("bos_operationresult", lastForm().getFormId());
        assertTrue(list.notifications.isEmpty(), list.notifications.toString());
        assertEquals("0 0", state(1, 2));
    }

    @Test
    void cancelMatchUndoesTheAutoMatchedDetailButNotOneWhoseHeaderBillWasReceived() {
        // Detail 1 was auto-matched to C1, which still has status C; detail 2 was hand-entered on
        // C5, whose status is D.
        Store.loadJson("{'cas_recbill':[{'id':11,'billno':'C1','billstatus':'C'},{'id':15,'billno':'C5','billstatus':'D','bankcheckflag':'F2'}],"
                + "'bei_intelrec':[{'id':1,'billno':'D1','creditamount':100.00,'receredtype':'3','receredway':'automatch',"
                + "'recedbillentry':[{'e_recedbilltype':'cas_recbill','e_recedbillnumber':'C1','e_recedbillid':11,'e_amount':100.00}]},"
                + "{'id':2,'billno':'D2','creditamount':200.00,'receredtype':'3','receredway':'hand','recedbilltype':'cas_recbill','recedbillnumber':'C5'}]}");
        list.select(1L, 2L);
        // The first validation error explains why detail 2 was refused.
        String refused = list.invokeOperation("cancelmatch").getValidateResult().getAllErrorInfo().get(0).getMessage();

        assertTrue(refused.contains("D2") && refused.contains("C5"));
        // Detail 1 is reset and its matched-bill rows are cleared, while detail 2 and bill C5's
        // bank check flag stay untouched.
        assertEquals("0 3hand", state(1, 2));
        assertTrue(Store.loadOne("bei_intelrec", 1L).getDynamicObjectCollection("recedbillentry").isEmpty());
        assertEquals("F2", Store.loadOne("cas_recbill", 15L).getString("bankcheckflag"));
    }

    @Test
    void confirmAsEnteredWithManualLinkOffAndOn() {
        list.select(1L, 3L);
        list.invokeOperation("recered");
        // Detail 3 is refused because it has a claim notice.
        assertEquals("3confirm 0", state(1, 3));

        // With parameter cs115 set to true for organisation 1, confirming entry opens the bill
        // selection dialog instead of entering at once.
        Store.loadJson("{'bos_sysparameter':[{'id':1,'org':1,'key':'cs115','value':'true'}]}");
        list.select(2L, 4L);
        list.invokeOperation("recered");
        FormShowParameter shown = lastForm();
        assertEquals("cas_handselectbill", shown.getFormId());
        // The total is the sum of the selected credit amounts, 200 for detail 2 plus 400 for
        // detail 4; neither detail changes until the dialog returns.
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) shown.getCustomParam("totalamount")));
        assertEquals("0 0", state(2, 4));
    }

    @Test
    void enteredBillOpensFromItsLinkAndSettingsFormsOpen() {
        Store.loadJson("{'cas_recbill':[{'id':11,'billno':'C1'}],"
                + "'bei_intelrec':[{'id':1,'receredtype':'3','recedbillentry':[{'id':61,'e_recedbilltype':'cas_recbill',"
                + "'e_recedbillnumber':'C1','e_recedbillid':11}]}],"
                + "'botp_link':[{'sourceentity':'bei_intelrec','sourceid':2,'targetentity':'cas_recbill','targetid':12}]}");
        // The entry-row link opens the bill id stored on row 61, and the header link on detail 2
        // resolves bill 12 through the botp_link record.
        list.clickHyperLink("e_recedbillnumber", 1L, 61L);
        list.clickHyperLink("recedbillnumber", 2L);
        assertEquals("cas_recbill:11 cas_recbill:12", list.shownForms.stream()
                .map(f -> f.getFormId() + ":" + ((BillShowParameter) f).getPkId()).collect(Collectors.joining(" ")));

        list.invokeOperation("rulesetting");
        list.invokeOperation("matchrulesetting");
        // Index 2 is the first settings list, shown after the two bill forms opened above.
        assertEquals("cas_recpayrule", ((ListShowParameter) list.shownForms.get(2)).getBillFormId());
        assertEquals("cas_smartmatch", ((ListShowParameter) lastForm()).getBillFormId());
    }
}
