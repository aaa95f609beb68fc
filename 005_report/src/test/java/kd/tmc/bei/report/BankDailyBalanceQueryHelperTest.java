package kd.tmc.bei.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.Store;
import kd.tmc.bei.report.helper.BankDailyBalanceQueryHelper;

class BankDailyBalanceQueryHelperTest {

    @Test
    void flatBalancesWithRatesSubtotalsAndTotal() {
        ReportData.load();
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("filter_bizdate", Store.parseDate("2024-01-02"));
        param.getFilter().addFilterItem("filter_org", new ArrayList<>(Arrays.asList(100L, 200L)));
        param.getFilter().addFilterItem("filter_statcurrency", Store.loadOne("bd_currency", 1L));
        DataSet ds = BankDailyBalanceQueryHelper.query(param);
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            rows.add(row.get("companyname") + " " + row.get("accountnumber") + " " + row.get("reportamount") + " " + row.get("reportlstbalance"));
        }
        System.out.println(String.join("\n", rows));
        System.out.println(Arrays.toString(ds.getRowMeta().getFieldNames()));
    }
}
