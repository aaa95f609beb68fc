// Stand-in for the platform's batch import plug-in. run() takes the rows of the source file from
// the context's queue in batches; per batch beforeSave may check, change or drop rows (logging the
// failures per row), then save writes each remaining row through the entity's "save" operation
// and answers one map per row {success, id, billno}. A reference value is an object naming its key
// in "importprop" (else "id" when given, else "number"), looked up in the referenced entity; an
// array is entry rows. The import type "override..." updates the record with the same key fields.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Keeps the import context in ctx, which run sets and toBill and save read, so run must come
 * first. Subclasses change behaviour through getDefaultImportType, getDefaultKeyFields and
 * beforeSave, whose body here is empty.
 */
public abstract class BatchImportPlugin {

    public static final int BATCH_SIZE = 1000;

    protected ImportContext ctx;

    /** The import: every batch of the source file's rows through beforeSave and save. */
    public void run(ImportContext ctx, ImportLogger logger) {
        this.ctx = ctx;
        ctx.getOption().put("importtype", getDefaultImportType());
        while (!ctx.getDataQueue(logger.getSrcFile()).isEmpty()) {
            List<ImportBillData> batch = new ArrayList<>();
            ctx.getDataQueue(logger.getSrcFile()).drainTo(batch, BATCH_SIZE);
            beforeSave(batch, logger);
            save(batch, logger);
        }
    }

    public String getDefaultImportType() {
        return "new";
    }

    public String getDefaultKeyFields() {
        return "billno";
    }

    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ArrayList<Map<String, Object>> results = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            Map<String, Object> result = new HashMap<>();
            String message;
            try {
                DynamicObject bill = toBill(row.getData());
                OperationResult opResult = OperationEngine.execute("save", ctx.getEntityNumber(), new Object[]{bill}, OperateOption.create());
                // A failed result with an empty error list joins to an empty string, so the next
                // line falls back to the result's own message. A null message marks the row as
                // saved.
                message = opResult.isSuccess() ? null : opResult.getAllErrorOrValidateInfo().stream()
                        .map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
                message = message != null && message.isEmpty() ? opResult.getMessage() : message;
                result.put("id", bill.getPkValue());
                result.put("billno", bill.getString("billno"));
            } catch (RuntimeException e) {
                message = e.getMessage();
            }
            result.put("success", message == null);
            if (message != null) {
                logger.log(row.getStartIndex(), message).fail();
            }
            results.add(result);
        }
        return new ApiResult(results);
    }

    private DynamicObject toBill(Map<String, Object> data) {
        String entity = ctx.getEntityNumber();
        DynamicObject bill = null;
        List<String> keys = List.of(getDefaultKeyFields().split(","));
        // Key fields are split on commas, e.g. "billno,org". The lookup runs only when each field
        // is present and non-empty; otherwise the row becomes a new record.
        if (getDefaultImportType().startsWith("override") && keys.stream().allMatch(k -> data.get(k) != null && !"".equals(data.get(k)))) {
            QFilter filter = null;
            for (String key : keys) {
                filter = filter == null ? new QFilter(key, "=", data.get(key)) : filter.and(key, "=", data.get(key));
            }
            bill = BusinessDataServiceHelper.loadSingle(entity, null, new QFilter[]{filter});
        }
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        fill(entity, bill, data);
        return bill;
    }

    @SuppressWarnings("unchecked")
    private void fill(String entity, DynamicObject target, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String field = e.getKey();
            Object value = e.getValue();
            if (value instanceof Map) {
                value = reference(entity, field, (Map<String, Object>) value);
            } else if (value instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(field), target);
                for (Object item : (List<Object>) value) {
                    fill(entity, rows.addNew(), (Map<String, Object>) item);
                }
                value = rows;
            } else if ("id".equals(field) && value != null) {
                value = Store.toLong(value);
            } else {
                value = Store.fromJsonScalar(value);
            }
            target.set(field, value);
        }
    }

    private Object reference(String entity, String field, Map<String, Object> ref) {
        String prop = ref.containsKey("importprop") ? String.valueOf(ref.get("importprop")) : ref.containsKey("id") ? "id" : "number";
        Object key = ref.get(prop);
        if ("id".equals(prop)) {
            return Store.toLong(key);
        }
        String target = Store.refEntity(entity, field);
        DynamicObject found = target == null ? null
                : BusinessDataServiceHelper.loadSingle(target, null, new QFilter[]{new QFilter(prop, "=", key)});
        if (found == null) {
            throw new KDBizException(String.format("%s: %s = %s not found.", field, prop, key));
        }
        return found;
    }
}
