// Stand-in for the foundation library's batch import plug-in: before the save each row's data goes
// to beforeImportOp, whose checks add messages with addErrMessage; a row with messages (or whose
// check throws) is logged as failed and dropped. After the save afterImportOp gets the result
// map of every row ({success, id, billno}).
package kd.tmc.fbp.opplugin.sysimport;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public abstract class AbstractTmcBatchImportPlugin extends BatchImportPlugin {

    private final List<String> errors = new ArrayList<>();

    protected abstract void beforeImportOp(Map<String, Object> rowData, Map<String, Object> option) throws ParseException;

    protected abstract void afterImportOp(List<Map<String, Object>> data);

    protected void addErrMessage(String message) {
        errors.add(message);
    }

    @Override
    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeSave(rowdatas, logger);
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData row = it.next();
            errors.clear();
            try {
                beforeImportOp(row.getData(), ctx.getOption());
            } catch (ParseException | RuntimeException e) {
                errors.add(String.valueOf(e.getMessage()));
            }
            if (!errors.isEmpty()) {
                logger.log(row.getStartIndex(), String.join("\n", errors)).fail();
                it.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult result = super.save(rowdatas, logger);
        afterImportOp((List<Map<String, Object>>) result.getData());
        return result;
    }
}
