/*
 * Exercises the notice-claim and cancel-notice operations of the bei_transdetail_cas list against
 * the in-memory Store and the recording MessageService. Details whose counterparty matches a claim
 * rule are noticed to that rule's users and roles. The rest need a confirmation and a receiver
 * dialog, and the chosen receivers get a claim center bill entry and a message each. Each test
 * starts from four credit details, three of company 1 and one of company 2, and a single rule for
 * Acme in company 1.
 */
package kd.tmc.bei.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.MessageService;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

class ClaimRecWorkbenchListTest {

    private View list;

    @BeforeEach
    void load() {
        Store.clear();
        // Sent messages are kept in a static list, so it is cleared along with the Store or
        // messages from an earlier test would be counted.
        MessageService.SENT.clear();
        Store.loadJson("{'bos_org':[{'id':1,'name':'A'},{'id':2,'name':'B'}],'bd_currency':[{'id':1,'sign':'¥'}],"
                + "'bei_transdetail_cas':[" + detail(1, 1, "Acme", "") + "," + detail(2, 1, "Beta", "") + ","
                + detail(3, 1, "Gamma", "") + "," + detail(4, 2, "Delta", "") + "],"
                + "'cas_claimrule':[{'id':9,'company':1,'oppunit':'Acme','userids':'11','roleids':'31'}]}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bei_transdetail_cas");
        parameter.setBillFormId("bei_transdetail_cas");
        list = View.open(parameter);
    }

    /**
     * Builds a credit detail whose amount is id times 100 (id 2 gives 200.00), with bill number D
     * plus the id and the given notice number, an empty one meaning not yet noticed.
     */
    private static String detail(long id, long company, String oppunit, String noticeNo) {
        return "{'id':" + id + ",'billno':'D" + id + "','company':" + company + ",'currency':1,'creditamount':" + id + "00.00,"
                + "'oppunit':'" + oppunit + "','receredtype':'1','bizdate':'2026-12-01','claimnoticebillno':'" + noticeNo + "'}";
    }

    private static String notice(long id) {
        return Store.loadOne("bei_transdetail_cas", id).getString("claimnoticebillno");
    }

    /**
     * Reduces messages of one type to receiver type, receiver id and the content from its last D,
     * e.g. user11:D1。, so each entry names who was told about which detail.
     */
    private static Set<String> receivers(String type) {
        return MessageService.SENT.stream().filter(m -> m.type.equals(type))
                .map(m -> m.receiverType + m.receiverId + ":" + m.content.substring(m.content.lastIndexOf('D'))).collect(Collectors.toSet());
    }

    @Test
    void noticeClaimByRuleThenToTheChosenReceivers() {
        list.select(1L, 2L, 3L);
        // Detail 1 (Acme) is covered by rule 9 and noticed at once; details 2 and 3 have no rule,
        // so one confirmation is asked before any dialog opens.
        list.invokeOperation("noticeclaim");

        assertEquals(1, list.confirms.size(), list.notifications.toString());
        // Before the answer, only the rule-matched detail holds a notice number, one starting with
        // CN.
        assertTrue(notice(1).startsWith("CN"));
        assertEquals("", notice(2));
        list.answerConfirm(MessageBoxResult.Yes);
        FormShowParameter dialog = list.shownForms.get(0);
        assertEquals("cas_noticeclaim", dialog.getFormId());
        // The receiver dialog gets the company of the selected details as orgId.
        assertEquals(1L, (Long) dialog.getCustomParam("orgId"));
        // Closing the dialog with user 21 and user group 41 notices the remaining details 2 and 3
        // to them.
        list.closeForm(dialog, Map.of("userids", List.of(21), "usergroupids", List.of(41), "orgids", List.of(), "roleids", List.of()));

        // Each detail now has a claim center bill with status 1; its receiver entries come from
        // the rule for detail 1 and from the dialog for 2 and 3.
        for (long id = 1; id <= 3; id++) {
            DynamicObject bill = Store.load("cas_claimcenterbill", new QFilter[]{new QFilter("billno", "=", notice(id))}).get(0);
            assertEquals("D" + id, bill.getString("tradedetailno"));
            assertEquals("1", bill.getString("claimstatus"));
            assertEquals(id == 1 ? "user11role31" : "user21usergroup41", bill.getDynamicObjectCollection("entryentity1").stream()
                    .map(r -> r.getString("claimtype") + r.getLong("claimtypeid")).collect(Collectors.joining()));
        }
        assertEquals(Set.of("user11:D1。", "role31:D1。", "user21:D2。", "usergroup41:D2。", "user21:D3。", "usergroup41:D3。"),
                receivers("notice"));
        // The message title shows the sign of currency 1.
        assertTrue(MessageService.SENT.get(0).title.contains("¥"), MessageService.SENT.get(0).title);
        assertTrue(list.notifications.contains("success: 操作成功。"), list.notifications.toString());
    }

    @Test
    void cancelledReceiverDialogNoticesOnlyTheRuleClaims() {
        list.select(1L, 2L);
        list.invokeOperation("noticeclaim");
        // Cancel opens no dialog and leaves detail 2 unnoticed, while the notice already sent for
        // detail 1 stands.
        list.answerConfirm(MessageBoxResult.Cancel);

        assertTrue(list.shownForms.isEmpty());
        assertEquals("", notice(2));
        assertEquals(Set.of("user11:D1。", "role31:D1。"), receivers("notice"));
    }

    @Test
    void allClaimedByRuleAreNoticedWithNoDialog() {
        // When every selected detail has a rule, no confirmation or dialog is needed.
        list.select(1L);
        list.invokeOperation("noticeclaim");

        assertTrue(list.confirms.isEmpty());
        assertEquals(Set.of("user11:D1。", "role31:D1。"), receivers("notice"));
        assertEquals("success: 操作成功。", list.notifications.get(0));
    }

    @Test
    void detailsOfTwoCompaniesAreRefusedAndTheRuleClaimNoticed() {
        // Detail 4 is from company 2, so the receiver step is refused with an error about
        // differing organisations, while detail 1 is still noticed by its rule.
        list.select(1L, 2L, 4L);
        list.invokeOperation("noticeclaim");

        assertTrue(list.confirms.isEmpty());
        assertTrue(list.notifications.get(0).startsWith("error: ") && list.notifications.get(0).contains("不同的资金组织"), list.notifications.toString());
        assertEquals("", notice(2) + notice(4));
        assertEquals(Set.of("user11:D1。", "role31:D1。"), receivers("notice"));
    }

    @Test
    void noticeClaimRefusedByTheOperationDoesNothingMore() {
        // Detail 2 already has notice CN7; then detail 1 gets no notice either and nothing is
        // sent.
        Store.loadJson("{'bei_transdetail_cas':[" + detail(2, 1, "Beta", "CN7") + "]}");
        list.select(1L, 2L);
        list.invokeOperation("noticeclaim");

        assertEquals("", notice(1));
        assertTrue(list.confirms.isEmpty() && MessageService.SENT.isEmpty());
    }

    /**
     * Sets up two noticed details: CN1 for D1 with no claim bill, and CN2 for D2, for which a
     * cas_claimbill with that claim number exists.
     */
    private void loadNotices() {
        Store.loadJson("{'bei_transdetail_cas':[" + detail(1, 1, "Acme", "CN1") + "," + detail(2, 1, "Beta", "CN2") + "],"
                + "'cas_claimcenterbill':[{'id':51,'billno':'CN1','claimstatus':'1','currency':1,'reamount':100.00,'oppunit':'Acme',"
                + "'tradedetailno':'D1','entryentity1':[{'claimtype':'user','claimtypeid':11},{'claimtype':'role','claimtypeid':31}]},"
                + "{'id':52,'billno':'CN2','claimstatus':'1','currency':1,'reamount':200.00,'tradedetailno':'D2',"
                + "'entryentity1':[{'claimtype':'user','claimtypeid':21}]}],"
                + "'cas_claimbill':[{'id':61,'claimno':'CN2'}]}");
    }

    @Test
    void cancelDeletesAWaitingNoticeAndRefusesAClaimedOne() {
        loadNotices();
        list.select(1L, 2L);
        // CN1 is deleted, its detail's notice number cleared and its receivers told. CN2 is kept
        // because a claim bill refers to it, and that failure goes to an operation result form via
        // the page cache key operationresult.
        list.invokeOperation("cancelnotice");

        assertNull(Store.loadOne("cas_claimcenterbill", 51L));
        assertEquals("", notice(1));
        assertEquals(Set.of("user11:D1。", "role31:D1。"), receivers("cancel"));
        assertTrue(MessageService.SENT.get(0).title.endsWith("已取消通知认领。"), MessageService.SENT.get(0).title);
        assertNotNull(Store.loadOne("cas_claimcenterbill", 52L));
        assertEquals("CN2", notice(2));
        FormShowParameter shown = list.shownForms.get(0);
        assertEquals("bos_operationresult", shown.getFormId());
        assertTrue(list.getPageCache().get("operationresult").contains("不存在未处理的认领单，才能取消通知认领！交易明细（编号：D2）取消通知认领失败"), list.getPageCache().get("operationresult"));
    }

    @Test
    void noticeBillOpensFromItsLink() {
        loadNotices();
        // Clicking the notice number of detail 1 opens bill 51 for viewing.
        list.clickHyperLink("claimnoticebillno", 1L);

        BillShowParameter shown = (BillShowParameter) list.shownForms.get(0);
        assertEquals("cas_claimcenterbill", shown.getFormId());
        assertEquals(51L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }
}
