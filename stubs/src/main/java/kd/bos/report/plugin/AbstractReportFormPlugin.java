// Stand-in for the platform's report form plug-in base: the report host (kd.bos.host.ReportHost)
// calls verifyQuery, setTreeReportList and afterQuery around a report query.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.TreeReportListEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }
}
