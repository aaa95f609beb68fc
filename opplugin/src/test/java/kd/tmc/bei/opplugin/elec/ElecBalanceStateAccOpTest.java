/*
 * Drives the balance-state console operations: query, queryschedule, sync, update, commitbe and
 * feedbackbe. The bank side is seeded with ebs_accstate rows and read back from ebs_accstate_sent.
 * Each test loads its own console records; run always passes primary keys 301 to 305, and
 * assertRefused compares the ordered list of keys refused by validation.
 */
package kd.tmc.bei.opplugin.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;

class ElecBalanceStateAccOpTest {

    private static final String CONSOLE = "bei_elecbalancestateacc";

    @BeforeEach
    void load() {
        Store.clear();
        // A11 is normal with a bank interface, A12 has the interface but is closing, and A13 has
        // no interface. A11/CNY has two bank states, the later one being freeze.
        Store.loadJson("{'bd_currency':[{'id':1,'number':'CNY'},{'id':2,'number':'USD'}],"
                + "'bd_accountbanks':[{'id':11,'bankaccountnumber':'A11','issetbankinterface':true,'acctstatus':'normal'},"
                + "{'id':12,'bankaccountnumber':'A12','issetbankinterface':true,'acctstatus':'closing'},"
                + "{'id':13,'bankaccountnumber':'A13','issetbankinterface':false,'acctstatus':'normal'}],"
                + "'ebs_accstate':[{'accountno':'A11','currency':'CNY','state':'normal','statedate':'2026-12-01'},"
                + "{'accountno':'A11','currency':'CNY','state':'freeze','statedate':'2026-12-10'},"
                + "{'accountno':'A11','currency':'USD','state':'normal','statedate':'2026-12-10'}]}");
    }

    private OperationResult run(String op, OperateOption option) {
        return OperationEngine.execute(op, CONSOLE, new Object[]{301L, 302L, 303L, 304L, 305L}, option);
    }

    private String get(long id, String field) {
        return Store.loadOne(CONSOLE, id).getString(field);
    }

    private void assertRefused(OperationResult result, Object... pks) {
        // List equality makes the order of refused keys part of the check.
        assertEquals(List.of(pks), result.getValidateResult().getAllErrorInfo().stream().map(i -> i.getPkValue()).collect(Collectors.toList()));
    }

    @Test
    void queryStoresBankStateAndScheduleRetriesOnlyWaitingRecords() {
        Store.loadJson("{'" + CONSOLE + "':[{'id':301,'accountbank':11,'currency':1},{'id':302,'accountbank':12,'currency':1},"
                + "{'id':303,'accountbank':13,'currency':1}]}");
        // 303 is refused because A13 has no interface. 301 stores the later of its two bank states
        // (freeze), 302 is left waiting with no bank state because the bank has no row for A12,
        // and 303 keeps an empty status.
        OperationResult result = run("query", null);

        assertRefused(result, 303L);
        assertEquals("success|freeze", get(301, "querystatus") + "|" + get(301, "bankstate"));
        assertEquals("waiting|", get(302, "querystatus") + "|" + get(302, "bankstate"));
        assertEquals("", get(303, "querystatus"));

        // the bank answers for A12, and A11 changes: only the waiting record is asked again
        Store.loadJson("{'ebs_accstate':[{'accountno':'A12','currency':'CNY','state':'normal','statedate':'2026-12-11'},"
                + "{'accountno':'A11','currency':'CNY','state':'closed','statedate':'2026-12-12'}]}");
        // The schedule re-queries only waiting records, so 302 now succeeds with normal. 301 keeps
        // freeze even though the bank has since reported closed.
        assertTrue(run("queryschedule", null).isSuccess());
        assertEquals("freeze", get(301, "bankstate"));
        assertEquals("success|normal", get(302, "querystatus") + "|" + get(302, "bankstate"));
        assertEquals("", get(303, "querystatus"));
    }

    @Test
    void syncAndUpdateRefuseRecordsWhoseResultWasCommitted() {
        Store.loadJson("{'" + CONSOLE + "':[{'id':301,'accountbank':11,'currency':1,'commitstatus':'success','acctstatus':'x'},"
                + "{'id':302,'accountbank':12,'currency':1},{'id':303,'accountbank':13,'currency':1}]}");
        // Record 301 has a committed result and is refused, keeping its x. The others take their
        // account's status: closing for A12, normal for A13.
        assertRefused(run("sync", null), 301L);
        assertEquals("x|closing|normal", get(301, "acctstatus") + "|" + get(302, "acctstatus") + "|" + get(303, "acctstatus"));

        // Without an acctstatus option every record is refused. With freeze, only the committed
        // record 301 is refused.
        assertRefused(run("update", null), 301L, 302L, 303L);
        OperateOption option = OperateOption.create();
        option.setVariableValue("acctstatus", "freeze");
        assertRefused(run("update", option), 301L);
        assertEquals("x|freeze|freeze", get(301, "acctstatus") + "|" + get(302, "acctstatus") + "|" + get(303, "acctstatus"));
    }

    @Test
    void commitAndFeedbackSendToBankLink() {
        Store.loadJson("{'" + CONSOLE + "':[{'id':301,'accountbank':11,'currency':1,'querystatus':'success','confirmresult':'agree','acctstatus':'normal'},"
                + "{'id':302,'accountbank':11,'currency':2,'querystatus':'success','confirmresult':'disagree','acctstatus':'freeze'},"
                + "{'id':303,'accountbank':12,'currency':1,'querystatus':'success','confirmresult':'agree'},"
                + "{'id':304,'accountbank':11,'currency':1,'querystatus':'waiting','confirmresult':'agree'},"
                + "{'id':305,'accountbank':13,'currency':1,'querystatus':'success','confirmresult':'agree','commitstatus':'success'}]}");
        // 304 is refused because its query is still waiting, and 305 because it is already
        // committed.
        assertRefused(run("commitbe", null), 304L, 305L);
        // the bank holds no state of A12, so it does not take the result
        assertEquals("success|success|failed|", get(301, "commitstatus") + "|" + get(302, "commitstatus") + "|"
                + get(303, "commitstatus") + "|" + get(304, "commitstatus"));

        // Feedback also refuses 303, whose commit failed, so only records with a successful commit
        // get feedback.
        assertRefused(run("feedbackbe", null), 303L, 304L, 305L);
        assertEquals("success|success|", get(301, "feedbackstatus") + "|" + get(302, "feedbackstatus") + "|" + get(303, "feedbackstatus"));
        List<String> sent = Store.load("ebs_accstate_sent", null).stream()
                .map(s -> s.getString("type") + ":" + s.getString("accountno") + "/" + s.getString("currency") + "=" + s.getString("content"))
                .collect(Collectors.toList());
        // Commits send the confirm result and feedbacks send the account status, in that order.
        // The failed A12 commit still appears as sent.
        assertEquals(List.of("commit:A11/CNY=agree", "commit:A11/USD=disagree", "commit:A12/CNY=agree",
                "feedback:A11/CNY=normal", "feedback:A11/USD=freeze"), sent);
    }
}
