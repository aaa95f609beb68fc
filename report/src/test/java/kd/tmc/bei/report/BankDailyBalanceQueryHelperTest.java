/*
 * Runs BankDailyBalanceQueryHelper.query on the shared report data for two organisations on one
 * date in currency 1, and compares the flat rows it returns, one string per row made from the
 * chosen columns.
 */
package kd.tmc.bei.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.Store;
import kd.tmc.bei.report.helper.BankDailyBalanceQueryHelper;

class BankDailyBalanceQueryHelperTest {

    /** Latest balance per account up to the date, rates to CNY, previous day's amount as
     *  the missing lstbalance, then each company's subtotal and the total. */
    @Test
    void flatBalancesWithRatesSubtotalsAndTotal() {
        ReportData.load();
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("filter_bizdate", Store.parseDate("2024-01-02"));
        param.getFilter().addFilterItem("filter_org", new ArrayList<>(Arrays.asList(100L, 200L)));
        param.getFilter().addFilterItem("filter_statcurrency", Store.loadOne("bd_currency", 1L));
        // B-1 shows 10 in its own currency and 70 after conversion. B-2's balance is dated
        // 2024-01-01, the latest on or before the query date. Subtotals add up their company's
        // rows: for Sub, 70 + 50 = 120 and 56 + 40 = 96. The total adds the subtotals: 100 + 120 =
        // 220 and 90 + 96 = 186.
        assertEquals(Arrays.asList(
                "Group A-1 100 100 90 2024-01-02",
                "Group小计 null null 100 90 null",
                "Sub B-1 10 70 56 2024-01-02",
                "Sub B-2 50 50 40 2024-01-01",
                "Sub小计 null null 120 96 null",
                "总计 null null 220 186 null"),
                ReportData.rows(BankDailyBalanceQueryHelper.query(param),
                        "companyname", "accountnumber", "originalamount", "reportamount", "reportlstbalance", "bizdate"));
    }
}
