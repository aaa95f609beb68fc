// Stand-in for the foundation library's report list-data plug-in base: query gives the
// report's rows; transQueryParam gives the filter values by field name.
package kd.tmc.fbp.report.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractTmcListDataPlugin {

    public abstract DataSet query(ReportQueryParam reportQueryParam);

    public Map<String, Object> transQueryParam(ReportQueryParam reportQueryParam) {
        Map<String, Object> params = new HashMap<>();
        for (FilterItemInfo item : reportQueryParam.getFilter().getFilterItems()) {
            params.put(item.getPropName(), item.getValue());
        }
        return params;
    }
}
