/*
 * Builds the dataset for the daily bank balance tree report. query turns the filter into a
 * parameter map and resolves organization ids from the organization and organization-view filters.
 * It fetches detail rows, then hangs them on an organization tree and sums the three report amount
 * columns. Rows come back ordered by longnumber; when none remain, an empty dataset with a single
 * companyname column is returned.
 */
package kd.tmc.bei.report.plugin;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.bei.report.helper.BankDailyBalanceQueryHelper;
import kd.tmc.bei.report.helper.BankDailyBalanceTreeQueryHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

public class BankDailyBalanceListDataPlugin extends AbstractTmcListDataPlugin {

    public DataSet query(ReportQueryParam reportQueryParam) {
        Map<String, Object> paramMap = this.transQueryParam(reportQueryParam);
        List<Long> orgIdList = BankDailyBalanceQueryHelper.getQueryOrgIds(reportQueryParam, "filter_org", "filter_orgview");
        paramMap.put("orgIdList", orgIdList);
        DataSet bizDs = BankDailyBalanceQueryHelper.query(paramMap, false);
        // The three amount columns that are totaled at each tree level.
        List<String> stat = Arrays.asList(new String[]{"reportamount", "reportvalibalance", "reportlstbalance"});
        // Column mapping for tree node rows: companyname and orgname both take the organization
        // name, and company takes rowid.
        Map<String, String> vTreeBaseMap = new HashMap<String, String>(4) {
            private static final long serialVersionUID = 1L;
            {
                this.put("companyname", "orgname");
                this.put("orgname", "orgname");
                this.put("company", "rowid");
            }
        };
        DynamicObject reportcurrency = (DynamicObject)paramMap.get("filter_statcurrency");
        Date bizdate = (Date)paramMap.get("filter_bizdate");
        // vbizBaseMap holds the expressions used to fill tree node rows. searchdate is wrapped in
        // single quotes so it becomes a yyyy-MM-dd string literal.
        Map<String, String> vbizBaseMap = BankDailyBalanceTreeQueryHelper.getBizBaseMap(bizDs, stat, vTreeBaseMap);
        if (bizdate != null) {
            vbizBaseMap.put("searchdate", "'" + DateUtils.formatString(bizdate, "yyyy-MM-dd") + "'");
        }
        if (reportcurrency != null) {
            vbizBaseMap.put("statcurrency", reportcurrency.getString("id"));
        }

        // Node rows get null original amounts and currency 0. The case expressions below yield
        // null whenever currency is 0, so original amounts appear only on detail rows.
        vbizBaseMap.put("originalamount", "null");
        vbizBaseMap.put("originalvalibalance", "null");
        vbizBaseMap.put("originallstbalance", "null");
        vbizBaseMap.put("currency", "0");
        // The statistics currency key is added as a long literal expression: a key of 5 becomes
        // "5L". sumlevel is 0 for every detail row.
        Long statCurrency = (Long)((DynamicObject)paramMap.get("filter_statcurrency")).getPkValue();
        bizDs = bizDs.addFields(new String[]{statCurrency.toString() + "L", "0"}, new String[]{"statcurrency", "sumlevel"});
        bizDs = BankDailyBalanceTreeQueryHelper.getBizDsWithOrgTree(bizDs, "rowid", "company", stat, vTreeBaseMap, vbizBaseMap, orgIdList);
        // Summation and formatting run only when the tree step returned rows; otherwise an empty
        // dataset is returned.
        if (bizDs != null && !bizDs.isEmpty()) {
            bizDs = BankDailyBalanceTreeQueryHelper.getSumDataSet(bizDs, stat, true, this);
            // Each report amount is recomputed through an expression adding 0.00, original amounts
            // are kept only where currency is not 0, and rows are ordered by longnumber so
            // children follow their parent organization.
            bizDs = bizDs.updateField("reportamount", "reportamount+0.00").updateField("reportvalibalance", "reportvalibalance+0.00").updateField("reportlstbalance", "reportlstbalance+0.00").updateField("originalamount", "case when currency!=0 then originalamount+0.00 end").updateField("originalvalibalance", "case when currency!=0 then originalvalibalance+0.00 end").updateField("originallstbalance", "case when currency!=0 then originallstbalance+0.00 end").orderBy(new String[]{"longnumber"});
            return bizDs;
        } else {
            return this.createEmptyDs();
        }
    }

    /**
     * Provides a dataset with a single string column, so the report still has a result when there
     * is no data.
     */
    private DataSet createEmptyDs() {
        RowMeta rowMeta = new RowMeta(new String[]{"companyname"}, new DataType[]{DataType.StringType});
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }
}
