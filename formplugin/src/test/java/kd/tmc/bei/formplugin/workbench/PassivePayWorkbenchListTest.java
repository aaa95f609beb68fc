/*
 * Drives the bei_intelpay payment workbench list through its tabs, its rule, hand and merged hand
 * entry, auto match, confirm as entered and cancel operations, and its bill links. Five pending
 * debit details of company 1, account 7 and currency 1 are loaded, with one rule matching the
 * summary rent and one bill P2. The helpers read details back from bei_transdetail_cas and follow
 * botp_link rows to the bills an operation created, so checks look at stored data rather than at
 * the form.
 */
package kd.tmc.bei.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

class PassivePayWorkbenchListTest {

    private View list;

    @BeforeEach
    void load() {
        Store.clear();
        // Detail 3 already has claim notice CN3, and bill 12 (P2) exists before any entry.
        Store.loadJson("{'bos_org':[{'id':1}],'bd_currency':[{'id':1}],'bd_accountbanks':[{'id':7},{'id':8}],"
                + "'bei_intelpay':[" + detail(1, "Acme", "") + "," + detail(2, "Acme", "") + "," + detail(3, "Acme", "CN3") + ","
                + detail(4, "Beta", "") + "," + detail(5, "Beta", "") + "],"
                + "'bei_recpayrule':[{'id':5,'name':'Rent','enable':true,'direction':'pay','keyword':'rent'}],"
                + "'cas_paybill':[{'id':12,'billno':'P2','amount':1.00,'billstatus':'C'}]}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bei_intelpay");
        parameter.setBillFormId("bei_intelpay");
        list = View.open(parameter);
    }

    /**
     * Builds a pending detail (receredtype 0) whose debit is id times 100 and whose day of month
     * is the id, e.g. id 4 gives 400.00, with summary rent and bank check flag F plus the id.
     */
    private static String detail(long id, String oppunit, String noticeNo) {
        return "{'id':" + id + ",'billno':'D" + id + "','company':1,'accountbank':7,'currency':1,'debitamount':" + id + "00.00,"
                + "'receredtype':'0','bizdate':'2026-12-0" + id + "','description':'rent','oppunit':'" + oppunit + "',"
                + "'bankcheckflag':'F" + id + "','claimnoticebillno':'" + noticeNo + "'}";
    }

    static DynamicObject detail(long id) {
        return Store.loadOne("bei_transdetail_cas", id);
    }

    /**
     * Joins receredtype and receredway of each detail with spaces; e.g. "3rule 0" is one detail
     * entered by rule and one pending, and a pending detail has no way, so it shows just 0.
     */
    static String state(long... ids) {
        StringBuilder text = new StringBuilder();
        for (long id : ids) {
            text.append(detail(id).getString("receredtype")).append(detail(id).getString("receredway")).append(' ');
        }
        return text.toString().trim();
    }

    /**
     * Takes the first botp_link from the detail into the given entity and loads its target bill;
     * with no link, get(0) throws.
     */
    static DynamicObject linkedBill(String entity, long detailId) {
        DynamicObject link = Store.load("botp_link", new QFilter("sourceid", "=", detailId).and("targetentity", "=", entity).toArray()).get(0);
        return Store.loadOne(entity, link.get("targetid"));
    }

    private FormShowParameter lastForm() {
        return list.shownForms.get(list.shownForms.size() - 1);
    }

    @Test
    void tabsSwitchTheFilterBetweenPendingAndEntered() {
        // The pending tab filters on receredtype 0; the entered tab turns that first filter to 3
        // and sets recordbotn to 2.
        assertEquals("0", list.listFilters().get(0).getValue());
        list.<Tab>getControl("recordstatustab").select("alrecord");
        assertEquals("3", list.listFilters().get(0).getValue());
        assertEquals("2", list.getModel().getValue("recordbotn"));
    }

    @Test
    void ruleEntryPushesAndEntersThenCancelEntryUndoesIt() {
        list.select(1L, 2L, 3L);
        // Details 1 and 2 match rule Rent through their summary and get a pay bill each, while
        // detail 3, holding notice CN3, stays pending.
        list.invokeOperation("dorule");

        assertEquals("3rule 3rule 0", state(1, 2, 3));
        assertEquals("Rent", detail(1).getString("rulename"));
        DynamicObject bill = linkedBill("cas_paybill", 2);
        assertEquals(bill.getString("billno"), detail(2).getString("recedbillnumber"));
        // The pushed bill takes the detail's bank check flag, company, account and currency.
        assertEquals("F2", bill.getString("bankcheckflag"));
        assertEquals("1 7 1", bill.getString("company") + " " + bill.getString("accountbank") + " " + bill.getString("currency"));
        assertEquals("success: 按规则入账成功!", list.notifications.get(0));

        list.select(1L);
        // Cancelling entry of detail 1 sets it back to pending with no way.
        list.invokeOperation("cancelrecered");
        assertEquals("0", state(1));
        assertEquals("success: 取消入账成功。", list.notifications.get(1));
    }

    @Test
    void autoMatchFindsTheOpenBillAndOpensTheResult() {
        // P1, on account 7 in currency 1 with amount 200.00, matches detail 2's 200.00; P3 is in
        // currency 2, so detail 1 finds no bill.
        Store.loadJson("{'cas_paybill':[{'id':11,'billno':'P1','accountbank':7,'currency':1,'amount':200.00,'billstatus':'C'},"
                + "{'id':13,'billno':'P3','accountbank':7,'currency':2,'amount':100.00,'billstatus':'C'}]}");
        list.select(1L, 2L);
        list.invokeOperation("automatch");

        FormShowParameter shown = lastForm();
        assertEquals("cas_automatchresult", shown.getFormId());
        List<DynamicObject> results = Store.load("cas_autocalresult", new QFilter("number", "=", shown.getCustomParam("thisOpnumber")).toArray());
        // Each result's entries hold the detail and then the bill, and the single result pairs
        // detail 2 with bill 11.
        assertEquals("2:11", results.stream().map(r -> r.getDynamicObjectCollection("entryentity"))
                .map(e -> e.get(0).getLong("billid") + ":" + e.get(1).getLong("billid")).collect(Collectors.joining()));
        // Auto match only records results; both details stay pending.
        assertEquals("0 0", state(1, 2));
    }

    @Test
    void handAndMergedHandEntryFromTheDialogsData() {
        list.select(4L);
        list.invokeOperation("dohand");
        // The dialog's returned data picks a pay bill and fills usage office on the new bill.
        Map<String, Object> data = new HashMap<>(Map.of("handleBill", "paybill", "usage", "office"));
        list.closeForm(lastForm(), data);
        assertEquals("3hand", state(4));
        assertEquals("office", linkedBill("cas_paybill", 4).getString("usage"));
        assertEquals("success: 手工入账成功。", list.notifications.get(0));

        // This conversion rule groups by counterparty, so Acme details 1 and 2 share one bill and
        // Beta detail 5 gets its own.
        Store.loadJson("{'botp_convertrule':[{'id':1057251497840214016,'groupbyfields':'oppunit'}]}");
        list.select(1L, 2L, 5L);
        list.invokeOperation("handmerge");
        assertEquals("cas_paybizinfo", lastForm().getFormId());
        list.closeForm(lastForm(), data);
        assertEquals(linkedBill("cas_paybill", 1).getPkValue(), linkedBill("cas_paybill", 2).getPkValue());
        assertTrue(!linkedBill("cas_paybill", 5).getPkValue().equals(linkedBill("cas_paybill", 1).getPkValue()));
        assertEquals("office", linkedBill("cas_paybill", 5).getString("usage"));
        assertEquals("success: 手工合并入账成功。", list.notifications.get(1));
        // All three take way handmerge, and detail 2 points to the shared bill's number.
        assertEquals("3handmerge 3handmerge 3handmerge", state(1, 2, 5));
        assertEquals(linkedBill("cas_paybill", 1).getString("billno"), detail(2).getString("recedbillnumber"));

        list.select(1L);
        // Cancelling one merged detail also resets detail 2, which shares its bill.
        list.invokeOperation("cancelrecered");
        assertEquals("0 0", state(1, 2));
    }

    @Test
    void mergedHandEntryWithNoMergeRuleReportsTheFailedPush() {
        // Without the grouping rule the merge push fails; the failure opens an operation result
        // form, no notice is shown and both details stay pending.
        list.select(1L, 2L);
        list.invokeOperation("handmerge");
        list.closeForm(lastForm(), new HashMap<>(Map.of("handleBill", "paybill", "usage", "office")));
        assertEquals("bos_operationresult", lastForm().getFormId());
        assertTrue(list.notifications.isEmpty(), list.notifications.toString());
        assertEquals("0 0", state(1, 2));
    }

    @Test
    void cancelMatchUndoesAnAutoMatchAndCancelEntryRefusesAPaidBillNamedInTheHeader() {
        // Detail 1 was auto matched to P1 through its entry rows; detail 2 was entered by rule
        // into P7, which has billstatus D and flag F2.
        Store.loadJson("{'cas_paybill':[{'id':11,'billno':'P1','billstatus':'C'},{'id':17,'billno':'P7','billstatus':'D','bankcheckflag':'F2'}],'bei_intelpay':["
                + "{'id':1,'billno':'D1','currency':1,'debitamount':100.00,'receredtype':'3','receredway':'automatch','recedbillentry':"
                + "[{'e_recedbilltype':'cas_paybill','e_recedbillnumber':'P1','e_recedbillid':11,'e_amount':100.00}]},"
                + "{'id':2,'billno':'D2','currency':1,'debitamount':200.00,'receredtype':'3','receredway':'rule',"
                + "'recedbilltype':'cas_paybill','recedbillnumber':'P7'}]}");
        list.select(1L);
        // Cancel match clears the entry rows and returns detail 1 to pending.
        list.invokeOperation("cancelmatch");
        assertEquals("0", state(1));
        assertTrue(detail(1).getDynamicObjectCollection("recedbillentry").isEmpty());
        assertEquals("success: 取消匹配成功。", list.notifications.get(0));

        list.select(2L);
        // The validation error names P7, and neither the detail's state nor the bill's flag
        // changes.
        assertTrue(list.invokeOperation("cancelrecered").getValidateResult().getAllErrorInfo().get(0).getMessage().contains("P7"));
        assertEquals("3rule", state(2));
        assertEquals("F2", Store.loadOne("cas_paybill", 17L).getString("bankcheckflag"));
    }

    @Test
    void confirmAsEnteredWithManualLinkOffAndOn() {
        // Without the manual link parameter, recered marks detail 1 entered by confirm; detail 3,
        // holding notice CN3, stays pending, and a result form opens.
        list.select(1L, 3L);
        list.invokeOperation("recered");
        assertEquals("3confirm 0", state(1, 3));
        assertEquals("bos_operationresult", lastForm().getFormId());

        // With cs115 set to true for org 1, recered opens the hand bill selection form instead of
        // entering, passing total 200 + 400 = 600 and account 7, and both details stay pending.
        Store.loadJson("{'bos_sysparameter':[{'id':1,'org':1,'key':'cs115','value':'true'}]}");
        list.select(2L, 4L);
        list.invokeOperation("recered");
        FormShowParameter shown = lastForm();
        assertEquals("cas_handselectbill", shown.getFormId());
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) shown.getCustomParam("totalamount")));
        assertEquals(7L, (Long) shown.getCustomParam("accountbank"));
        assertEquals("0 0", state(2, 4));
    }

    @Test
    void enteredBillOpensFromItsLinkAndSettingsFormsOpen() {
        Store.loadJson("{'cas_paybill':[{'id':11,'billno':'P1','billtype':2080409251123390464}],"
                + "'bei_intelpay':[{'id':1,'receredtype':'3','recedbillentry':[{'id':61,'e_recedbilltype':'cas_paybill',"
                + "'e_recedbillnumber':'P1','e_recedbillid':11}]}],"
                + "'botp_link':[{'sourceentity':'bei_intelpay','sourceid':2,'targetentity':'cas_paybill','targetid':12}]}");
        // The entry link on P1 opens bill 11 under form cas_paybill_synonym; the header link of
        // detail 2, which has no entry, follows botp_link to bill 12.
        list.clickHyperLink("e_recedbillnumber", 1L, 61L);
        list.clickHyperLink("recedbillnumber", 2L);
        assertEquals("cas_paybill_synonym:11 cas_paybill:12", list.shownForms.stream()
                .map(f -> f.getFormId() + ":" + ((BillShowParameter) f).getPkId()).collect(Collectors.joining(" ")));

        // The two settings operations open the lists of cas_recpayrule and cas_smartmatch.
        list.invokeOperation("rulesetting");
        list.invokeOperation("matchrulesetting");
        assertEquals("cas_recpayrule", ((ListShowParameter) list.shownForms.get(2)).getBillFormId());
        assertEquals("cas_smartmatch", ((ListShowParameter) lastForm()).getBillFormId());
    }
}
