package kd.tmc.bei.report;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.ReportHost;
import kd.bos.host.Store;
import kd.bos.host.View;

class BankDailyBalanceReportTest {

    @Test
    void treeReport() {
        ReportData.load();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bei_report_dailybalance");
        View view = View.open(parameter);
        System.out.println(view.getModel().getValue("filter_org"));
        view.getModel().setValue("filter_bankaccountnumber", new Object[]{11L});
        System.out.println(view.<BasedataEdit>getControl("filter_bankaccountnumber").openPicker().getListFilterParameter().getFilter());
        view.getModel().setValue("filter_org", new Object[]{100L, 200L});
        System.out.println(view.getModel().getValue("filter_bankaccountnumber"));
        view.getModel().setValue("filter_queryway", "permission");
        view.getModel().setValue("filter_statcurrency", 1L);
        System.out.println(ReportHost.query(view) + " " + view.notifications);
        view.getModel().setValue("filter_bizdate", Store.parseDate("2024-01-02"));
        System.out.println(ReportHost.treeReportList(view));
        DataSet ds = ReportHost.query(view);
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            rows.add(row.get("rowid") + " " + row.get("parent") + " " + row.get("longnumber") + " " + row.get("companyname") + " " + row.get("accountnumber") + " " + row.get("reportamount") + " " + row.get("originalamount") + " " + row.get("reportlstbalance"));
        }
        System.out.println(String.join("\n", rows));
    }
}
