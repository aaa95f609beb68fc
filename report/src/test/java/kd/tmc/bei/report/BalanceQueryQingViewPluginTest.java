/*
 * Drives the balance query form through ReportData and ReportHost and checks the model, the
 * account picker and the analysis frame after each step. The start date, the end date and the
 * upper limit of the date range all default to today.
 */
package kd.tmc.bei.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.IFrame;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.host.ReportHost;
import kd.bos.host.View;
import kd.tmc.fbp.common.util.DateUtils;

class BalanceQueryQingViewPluginTest {

    /** Defaults (org, its base currency, today), picker filter by org and bank, account
     *  cleared on a bank change, date checks, and the analysis frame reloaded after a query. */
    @Test
    void balanceQueryForm() {
        ReportData.load();
        View view = ReportData.open("bei_report_balance_qing");
        String today = DateUtils.formatString(new java.util.Date(), "yyyy-MM-dd");
        // Organisation 100 and currency 1 are the defaults that come from the seeded data.
        assertEquals(Collections.singletonList(100L), ReportData.picked(view, "filter_org"));
        assertEquals(1L, view.getModel().getDataEntity().getLong("filter_statcurrency"));
        assertEquals(today, DateUtils.formatString((java.util.Date) view.getModel().getValue("filter_startbizdate"), "yyyy-MM-dd"));
        assertEquals(today, DateUtils.formatString((java.util.Date) view.getModel().getValue("filter_endbizdate"), "yyyy-MM-dd"));
        // The upper limit of the range control is also today.
        assertEquals(today, DateUtils.formatString(view.<DateRangeEdit>getControl("filter_bizdaterange").getMaxDate(), "yyyy-MM-dd"));

        view.getModel().setValue("filter_org", new Object[]{200L});
        view.getModel().setValue("filter_bank", new Object[]{600L});
        // With organisation 200 and bank 600 chosen, account 13 is the only one the picker offers.
        assertEquals(Collections.singletonList(13L), ReportData.pickable(view));
        view.getModel().setValue("filter_bankaccountnumber", new Object[]{13L});
        view.getModel().setValue("filter_bank", new Object[]{500L});
        // Switching the bank to 500 drops the account chosen under bank 600.
        assertNull(view.getModel().getValue("filter_bankaccountnumber"));

        IFrame frame = view.getControl("qinganalysisap");
        ReportHost.query(view);
        // A valid query posts one reExtractData message to the frame.
        assertEquals("reExtractData", frame.postedMessages.get(0).getType());
        // Each of the next two queries lacks one required value: first the start date, then, after
        // the date is restored, the statistic currency.
        view.getModel().setValue("filter_startbizdate", null);
        ReportHost.query(view);
        view.getModel().setValue("filter_startbizdate", new java.util.Date());
        view.getModel().setValue("filter_statcurrency", null);
        ReportHost.query(view);
        assertEquals(Arrays.asList("tip: 开始日期不能为空。", "tip: 统计币别不能为空。"), view.notifications);
        // Neither failed query posts to the frame, so the count stays at one.
        assertEquals(1, frame.postedMessages.size());
    }
}
