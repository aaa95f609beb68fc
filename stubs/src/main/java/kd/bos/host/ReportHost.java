// Host stand-in: a report query, as the platform runs it when the user queries a report form (a
// View opened with View.open). The filter holds every value of the form's model under its name,
// and an item for each filter field of the form ("fields.<formId>" metadata) that has none: null,
// false for a check box ("checkbox.<formId>");
// a multi-basedata value (rows holding "fbasedataid") as the list of the picked ids, a basedata
// value as the loaded record, others as they are; the custom parameters are "formid" (the form
// id) and "appid" ("bei"). The form's report plug-ins hear verifyQuery (a false stops the query:
// the result is null), the list-data plug-in registered as "report.<formId>=class" in
// kd-plugins.properties runs query(param) (no such line: no rows, null), then the report
// plug-ins hear afterQuery. treeReportList asks the report plug-ins whether the list is a tree.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

public class ReportHost {

    public static DataSet query(View view) {
        String formId = view.getFormShowParameter().getFormId();
        ReportQueryParam param = new ReportQueryParam();
        DynamicObject filter = view.getModel().getDataEntity();
        Set<String> keys = new LinkedHashSet<>(Store.propertiesOf(formId));
        keys.addAll(filter.values().keySet());
        List<String> checkBoxes = Arrays.asList(String.valueOf(Store.meta("checkbox." + formId)).split(","));
        for (String key : keys) {
            Object value = filter.get(key);
            if (value == null && checkBoxes.contains(key)) {
                value = false;
            }
            if (value instanceof DynamicObjectCollection) {
                List<Long> ids = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(row -> ids.add(Store.toLong(row.get("fbasedataid"))));
                value = ids;
            }
            param.getFilter().addFilterItem(key, value);
        }
        Map<String, Object> custom = param.getCustomParam();
        custom.put("formid", formId);
        custom.put("appid", "bei");
        for (AbstractReportFormPlugin plugin : reportPlugins(view)) {
            if (!plugin.verifyQuery(param)) {
                return null;
            }
        }
        DataSet data = null;
        for (AbstractTmcListDataPlugin listData : Registry.<AbstractTmcListDataPlugin>create("report." + formId)) {
            data = listData.query(param);
        }
        reportPlugins(view).forEach(p -> p.afterQuery(param));
        return data;
    }

    public static boolean treeReportList(View view) {
        TreeReportListEvent event = new TreeReportListEvent();
        reportPlugins(view).forEach(p -> p.setTreeReportList(event));
        return event.isTreeReportList();
    }

    private static List<AbstractReportFormPlugin> reportPlugins(View view) {
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                plugins.add((AbstractReportFormPlugin) plugin);
            }
        }
        return plugins;
    }
}
