// Stand-in for the foundation library's form input helpers.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    /** Sets a value without marking the model changed and without telling the plug-ins. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        if (model instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) model).beginInit();
        }
        model.setValue(key, value);
        if (model instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) model).endInit();
        }
        model.setDataChanged(changed);
    }

    /** Replaces the entry's rows by one row per map, with the map's values. */
    public static void batchFillEntity(String entryKey, IDataModel model, List<Map<String, Object>> rows) {
        DynamicObjectCollection entry = model.getEntryEntity(entryKey);
        entry.clear();
        for (Map<String, Object> values : rows) {
            DynamicObject row = entry.addNew();
            values.forEach(row::set);
        }
    }

    /** False, with a tip, when one of the fields is empty. */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean isEntry, String... keys) {
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                view.showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", "TmcViewInputHelper_0", "tmc-fbp-common"), key));
                return false;
            }
        }
        return true;
    }
}
