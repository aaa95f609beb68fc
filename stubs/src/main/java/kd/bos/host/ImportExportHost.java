// Host stand-in: starts an import or an export as the platform's import and export do.
// importRows: the rows of a source file (a JSON array, one object per row, reference values as
// {"importprop": field, field: value}) go into the import's queue and through the import plug-in
// registered as "<entity>.import" (BatchImportPlugin.run); answers the import log.
// exportRows: each row (its column values) goes through the export plug-ins registered as
// "<entity>.export"; answers the rows written (a row a plug-in left empty is not).
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.BeforeExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;

public class ImportExportHost {

    public static ImportLogger importRows(String entity, String appId, String rowsJson) {
        ImportLogger logger = new ImportLogger(entity + "-import.xlsx");
        ImportContext ctx = new ImportContext(entity, appId);
        JSONArray rows = JSONArray.parseArray(rowsJson);
        for (int i = 0; i < rows.size(); i++) {
            ctx.getDataQueue(logger.getSrcFile()).add(new ImportBillData(rows.getJSONObject(i), i + 1, i + 1));
        }
        for (BatchImportPlugin plugin : Registry.<BatchImportPlugin>create(entity + ".import")) {
            plugin.run(ctx, logger);
        }
        return logger;
    }

    public static List<List<Object>> exportRows(String entity, List<List<Object>> rows) {
        List<IExportEntryPlugin> plugins = Registry.create(entity + ".export");
        List<List<Object>> written = new ArrayList<>();
        for (List<Object> row : rows) {
            List<Object> data = new ArrayList<>(row);
            plugins.forEach(p -> p.beforeExportEntry(new BeforeExportEntryEvent(data)));
            if (!data.isEmpty()) {
                written.add(data);
            }
        }
        return written;
    }
}
