/*
 * Runs the automatic matching of bank transaction details to cash bills against an in-memory
 * fixture, then reloads the rows to check what was written. Detail rows seeded as bei_intelpay are
 * read back through the bei_transdetail_cas entity by the same id. Each pairing of a detail with a
 * bill, or a bill entry, is an AutoMatchInfoParam built by param. Two tests call the service from
 * AutoMatchServiceFactory, one drives AutoMatchBillTCCService.Try and cancel directly with a
 * hand-built CommonParam, and one checks that a failed try leaves no bill field, flag or botp_link
 * row behind.
 */
package kd.tmc.bei.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.util.DateUtils;

class AutoMatchServiceTest {

    @BeforeEach
    void load() {
        // Clearing first means rows saved by one test never leak into the next, so every test
        // starts from the same fixture.
        Store.clear();
        // Detail 1 (100, F1) pairs with pay bill 11, which has no bank check flag yet. Detail 2
        // (300, F2, description 'salary') pairs with agent entry 22, whose unmatched amount is
        // exactly 300. Entry 23 (200) keeps the head's unmatched total at 500 = 300 + 200. Rule 5
        // is enabled for pay with keyword salary, so only detail 2 is expected to carry its name.
        Store.loadJson("{'bd_currency':[{'id':1}],"
                + "'bei_recpayrule':[{'id':5,'name':'Salary','enable':true,'direction':'pay','keyword':'salary'}],"
                + "'bei_intelpay':[{'id':1,'billno':'D1','receredtype':'0','debitamount':100.00,'bizdate':'2026-12-10','bankcheckflag':'F1'},"
                + "{'id':2,'billno':'D2','receredtype':'0','debitamount':300.00,'bizdate':'2026-12-12','bankcheckflag':'F2','description':'salary'}],"
                + "'cas_paybill':[{'id':11,'billno':'P1','billstatus':'C','acttradedate':'2026-12-01'}],"
                + "'cas_agentpaybill':[{'id':21,'billno':'A1','matchamount':0.00,'unmatchamount':500.00,'matchflag':'0','ispreflag':'0',"
                + "'entry':[{'id':22,'e_matchamount':0.00,'e_unmatchamount':300.00,'entrymatchflag':'0','entryispreflag':'0'},"
                + "{'id':23,'e_matchamount':0.00,'e_unmatchamount':200.00,'entrymatchflag':'0','entryispreflag':'0'}]}]}");
    }

    /**
     * The detail number becomes "D" + detailId and the bill number "B" + billId. An entryId of 0
     * pairs the detail with the bill head rather than an entry. The amount goes through BigDecimal
     * so the scale of "100" is kept as written, and the date is parsed as yyyy-MM-dd.
     */
    private static AutoMatchInfoParam param(long detailId, String billType, long billId, long entryId, String amount, String flag, String date) {
        return new AutoMatchInfoParam("bei_intelpay", "D" + detailId, detailId, billType, "B" + billId, billId, entryId, 1L, null,
                new BigDecimal(amount), flag, DateUtils.stringToDate(date, "yyyy-MM-dd"));
    }

    /**
     * Shared batch: detail 1 goes to pay bill 11 at head level, and detail 2 goes to agent bill
     * 21, entry 22, for the full 300.
     */
    private final List<AutoMatchInfoParam> batch = Arrays.asList(param(1, "cas_paybill", 11, 0, "100", "F1", "2026-12-10"),
            param(2, "cas_agentpaybill", 21, 22, "300", "F2", "2026-12-12"));

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Formats the stored date as yyyy-MM-dd so the assertions ignore any time part.
     */
    private static String day(DynamicObject o, String key) {
        return DateUtils.formatString(o.getDate(key), "yyyy-MM-dd");
    }

    /**
     * Expects each detail marked receredtype "3", receredway automatch and autorecorpay "1", with
     * its version back to a single space. Pay bill 11 gets flag F1, the detail date as
     * acttradedate and billstatus D. Entry 22 is fully matched (300 of 300, flag "1") while the
     * head is "2", because entry 23 is still open. One botp_link row is written per pair, two in
     * all.
     */
    @Test
    void matchAccountsDetailsAndWritesBothBillTypes() {
        AutoMatchServiceFactory.getAutoMatchService().execute(batch, "automatch", Collections.singleton(11L), true, null);

        DynamicObject d1 = load("bei_transdetail_cas", 1);
        DynamicObject d2 = load("bei_transdetail_cas", 2);
        assertEquals("3", d1.getString("receredtype"));
        assertEquals("automatch", d2.getString("receredway"));
        // A single space is the version value the tests expect whenever no match run holds the
        // row, after success and after cancel alike.
        assertEquals(" ", d1.getString("version"));
        assertEquals(21L, d2.getDynamicObjectCollection("recedbillentry").get(0).getLong("e_recedbillid"));
        assertEquals("Salary", d2.getString("rulename"));
        assertEquals("1", d1.getString("autorecorpay"));

        DynamicObject pay = load("cas_paybill", 11);
        assertEquals("F1", pay.getString("bankcheckflag"));
        assertEquals("2026-12-10", day(pay, "acttradedate"));
        assertEquals("D", pay.getString("billstatus"), "paid after commit");

        DynamicObject agent = load("cas_agentpaybill", 21);
        DynamicObject entry = agent.getDynamicObjectCollection("entry").get(0);
        assertEquals("F2", entry.getString("e_bankcheckflag"));
        assertEquals(0, new BigDecimal("300").compareTo(entry.getBigDecimal("e_matchamount")));
        assertEquals("1", entry.getString("entrymatchflag"));
        assertEquals("2026-12-12", day(entry, "e_paytime"));
        assertEquals("2", agent.getString("matchflag"));
        assertEquals("2026-12-12", day(agent, "acttradedate"));
        assertEquals(" ", entry.getString("version"));
        assertEquals("0", entry.getString("entryispreflag"));
        assertEquals(2, QueryServiceHelper.query("botp_link", "id", null).size());
    }

    /**
     * Detail 1 uses a synonym bill type, detail 2 targets agent bill 21 at head level (entry 0),
     * and detail 3 targets entry 23. After Try with version v1, the head is stamped v1 with
     * ispreflag "1", and so is the second entry (id 23). Cancel must put the head back to " " and
     * "0".
     */
    @Test
    void tryLocksEveryBillTypeOfTheBatchAndHeadLevelAgentBills() throws Exception {
        CommonParam commonParam = new CommonParam();
        commonParam.put("autoMatchInfoList", Arrays.asList(param(1, "cas_paybill_synonym", 11, 0, "100", "F1", "2026-12-10"),
                param(2, "cas_agentpaybill", 21, 0, "300", "F2", "2026-12-12"), param(3, "cas_agentpaybill", 21, 23, "200", "F3", "2026-12-12")));
        commonParam.put("DoExecute", "true");
        commonParam.put("version", "v1");
        AutoMatchBillTCCService service = new AutoMatchBillTCCService();
        service.Try(commonParam);
        assertEquals("v1", load("cas_agentpaybill", 21).getString("version"));
        assertEquals("1", load("cas_agentpaybill", 21).getString("ispreflag"));
        assertEquals("v1", load("cas_agentpaybill", 21).getDynamicObjectCollection("entry").get(1).getString("version"));

        service.cancel(commonParam);
        assertEquals(" ", load("cas_agentpaybill", 21).getString("version"));
        assertEquals("0", load("cas_agentpaybill", 21).getString("ispreflag"));
    }

    /**
     * The detail is first saved as already matched, then sent alone with no bill type, bill id 0
     * and the fourth argument false. The test expects that call to return the detail to
     * receredtype "0", the value of ReceredTypeEnum.UNRECERED.
     */
    @Test
    void cancelOfADetailWithoutBillResetsTheDetail() {
        DynamicObject d1 = load("bei_transdetail_cas", 1);
        d1.set("receredtype", "3");
        d1.set("receredway", "automatch");
        BusinessDataServiceHelper.save(d1.getDataEntityType(), new Object[]{d1});

        AutoMatchServiceFactory.getAutoMatchService().execute(Collections.singletonList(param(1, null, 0, 0, "100", "F1", "2026-12-10")),
                null, null, false, null);
        assertEquals("0", load("bei_transdetail_cas", 1).getString("receredtype"));
    }

    /**
     * Detail 2 is saved as receredtype "1" under version "other", so the run cannot take it. The
     * run must throw KDBizException, and everything it had touched must be rolled back. Detail 1
     * and entry 22 return to their unlocked values, detail 2 keeps "other", and pay bill 11 has no
     * bank check flag on the head or in bankcheckentity. No botp_link row is left.
     */
    @Test
    void detailLockedByAnotherVersionFailsTryAndCancelsEverything() {
        DynamicObject d2 = load("bei_transdetail_cas", 2);
        d2.set("receredtype", "1");
        d2.set("version", "other");
        BusinessDataServiceHelper.save(d2.getDataEntityType(), new Object[]{d2});

        assertThrows(KDBizException.class, () -> AutoMatchServiceFactory.getAutoMatchService()
                .execute(batch, "automatch", null, true, null));

        DynamicObject d1 = load("bei_transdetail_cas", 1);
        assertEquals("0", d1.getString("receredtype"));
        assertEquals(" ", d1.getString("version"));
        assertEquals("other", load("bei_transdetail_cas", 2).getString("version"));
        DynamicObject entry = load("cas_agentpaybill", 21).getDynamicObjectCollection("entry").get(0);
        assertEquals(" ", entry.getString("version"));
        assertEquals("0", entry.getString("entryispreflag"));
        assertTrue(load("cas_paybill", 11).getString("bankcheckflag").isEmpty());
        assertNull(load("cas_paybill", 11).get("bankcheckentity.ebankcheckflag"));
        assertTrue(QueryServiceHelper.query("botp_link", "id", null).isEmpty());
    }
}
