package kd.tmc.bei.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.ReportHost;
import kd.bos.host.Store;
import kd.bos.host.View;

class BankDailyBalanceReportTest {

    /** Default org, picker filter, account cleared on an org change, date and currency
     *  checks, then (query way untouched) the org tree with detail rows under their company and sums up the tree. */
    @Test
    void treeReportOfDailyBalances() {
        ReportData.load();
        View view = ReportData.open("bei_report_dailybalance");
        assertEquals(Collections.singletonList(100L), ReportData.picked(view, "filter_org"));
        assertEquals(Collections.singletonList(11L), ReportData.pickable(view));

        view.getModel().setValue("filter_bankaccountnumber", new Object[]{11L});
        view.getModel().setValue("filter_org", new Object[]{100L, 200L});
        assertNull(view.getModel().getValue("filter_bankaccountnumber"));

        assertNull(ReportHost.query(view));
        view.getModel().setValue("filter_bizdate", Store.parseDate("2024-01-02"));
        assertNull(ReportHost.query(view));
        assertEquals(Arrays.asList("tip: 日期条件不能为空。", "tip: 请填写“filter_statcurrency”。"), view.notifications);

        view.getModel().setValue("filter_statcurrency", 1L);
        assertTrue(ReportHost.treeReportList(view));
        assertEquals(Arrays.asList(
                "0 A Group null 220 186 null",
                "100 A! Group A-1 100 90 100",
                "100 A!B Sub null 120 96 null",
                "200 A!B! Sub B-1 70 56 10",
                "200 A!B! Sub B-2 50 40 50"),
                ReportData.rows(ReportHost.query(view),
                        "parent", "longnumber", "companyname", "accountnumber", "reportamount", "reportlstbalance", "originalamount"));
    }

    /** By org view: the chosen orgs with their subordinates, or with none chosen the permitted orgs with theirs. */
    @Test
    void orgViewTakesSubordinates() {
        ReportData.load();
        Store.loadJson("{'bos_org_viewschema':[{'id':8,'name':'View'}]}");
        View view = ReportData.open("bei_report_dailybalance");
        view.getModel().setValue("filter_bizdate", Store.parseDate("2024-01-02"));
        view.getModel().setValue("filter_statcurrency", 1L);
        view.getModel().setValue("filter_queryway", "orgview");
        view.getModel().setValue("filter_orgview", 8L);
        view.getModel().setValue("filter_org", new Object[]{200L});
        assertEquals(Arrays.asList("B 120", "B! 70", "B! 50"), ReportData.rows(ReportHost.query(view), "longnumber", "reportamount"));
        view.getModel().setValue("filter_org", null);
        assertEquals(Arrays.asList("A 220", "A! 100", "A!B 120", "A!B! 70", "A!B! 50"),
                ReportData.rows(ReportHost.query(view), "longnumber", "reportamount"));
    }

    /** Without a bank-roll current org the first authorized org is the default, if its cash init is finished. */
    @Test
    void defaultOrgIsFirstAuthorizedOrg() {
        ReportData.load();
        RequestContext.get().setOrgId(200L);
        Store.loadJson("{'perm_userorg':[{'user':2,'org':200},{'user':2,'org':100}]}");
        RequestContext.get().setCurrUserId(2L);
        assertEquals(Collections.singletonList(200L), ReportData.picked(ReportData.open("bei_report_dailybalance"), "filter_org"));
    }
}
