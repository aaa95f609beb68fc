// Stand-in for the platform's form data model: the form's data entity; setValue tells the view's
// plug-ins (propertyChanged) unless the model is initialising. A multi-basedata field set by an
// array of ids holds rows with the picked record under "fbasedataid" (entity from "ref." metadata).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Store;

public abstract class AbstractFormDataModel implements IDataModel {

    private final DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> listener;
    private boolean initializing;
    private boolean dataChanged;

    protected AbstractFormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> listener) {
        this.dataEntity = dataEntity;
        this.listener = listener;
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        change(dataEntity, key, value);
    }

    /** Sets a field of an entry row (the row of the entry that holds the field's key). */
    public void setValue(String key, Object value, int rowIndex) {
        for (Object entry : dataEntity.values().values()) {
            if (entry instanceof DynamicObjectCollection && ((DynamicObjectCollection) entry).size() > rowIndex) {
                DynamicObject row = ((DynamicObjectCollection) entry).get(rowIndex);
                if (row.values().containsKey(key)) {
                    change(row, key, value);
                    return;
                }
            }
        }
        // a field no row holds yet: the row of the first entry that has one at that index
        for (Object entry : dataEntity.values().values()) {
            if (entry instanceof DynamicObjectCollection && ((DynamicObjectCollection) entry).size() > rowIndex) {
                change(((DynamicObjectCollection) entry).get(rowIndex), key, value);
                return;
            }
        }
        change(dataEntity, key, value);
    }

    private void change(DynamicObject target, String key, Object value) {
        Object old = target.get(key);
        if (value instanceof Object[]) {
            old = new DynamicObjectCollection(new DynamicObjectType(key), null, old instanceof DynamicObjectCollection ? (DynamicObjectCollection) old : new ArrayList<>());
            value = pickedRows(target, key, (Object[]) value);
        }
        target.set(key, value);
        dataChanged = true;
        if (!initializing && listener != null) {
            listener.accept(new PropertyChangedArgs(() -> key, new ChangeData[]{new ChangeData(target, old, target.get(key))}));
        }
    }

    /** A multi-basedata value set as ids: rows holding the picked records under "fbasedataid". */
    private static DynamicObjectCollection pickedRows(DynamicObject target, String key, Object[] ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), target);
        for (Object id : ids) {
            rows.addNew().set("fbasedataid", new Store.Ref(Store.refEntity(target.getDataEntityType().getName(), key), id));
        }
        return rows;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    public MainEntityType getDataEntityType() {
        return new MainEntityType(dataEntity.getDataEntityType().getName());
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
