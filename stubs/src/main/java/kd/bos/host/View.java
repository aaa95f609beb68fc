// Host stand-in: a form or list view as the platform shows it. open() creates the plug-ins
// registered for the form id ("form.<formId>" in kd-plugins.properties) and calls
// registerListener, afterCreateNewData, beforeBindData and afterBindData. The view keeps the
// model's values, a page cache, the list's selected rows, and records what the plug-ins show
// (notifications and messages, confirmations, forms opened with their parameters, data returned
// to the parent). invokeOperation runs beforeDoOperation, the operation (kd.bos.host.OperationEngine)
// on the selected rows or the form's data entity, then afterDoOperation. Closing a view with
// return data, or closeForm on a shown form, calls the opener's closedCallBack; answerConfirm
// calls confirmCallBack. Controls are made by the classes named in "control.<formId>.<key>" or
// "control.<key>" metadata lines (kd-metadata.properties), else plain controls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;

public class View implements IFormView {

    private final FormShowParameter parameter;
    private final View parent;
    private final List<IFormPlugin> plugins;
    private final AbstractFormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    /** What the plug-ins showed: "tip: ...", "success: ...", "error: ...", "message: ...". */
    public final List<String> notifications = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    public final List<String> confirmMessages = new ArrayList<>();
    public Object returnedData;
    public boolean closed;

    private View(FormShowParameter parameter, View parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.plugins = Registry.create("form." + parameter.getFormId());
        DynamicObject data = null;
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            data = Store.loadOne(entityKey(), ((BillShowParameter) parameter).getPkId());
        }
        if (data == null) {
            data = new DynamicObject(new MainEntityType(parameter.getFormId()));
        }
        Consumer<kd.bos.entity.datamodel.events.PropertyChangedArgs> listener = e -> plugins.forEach(p -> p.propertyChanged(e));
        this.model = new AbstractFormDataModel(data, listener) {
        };
    }

    public static View open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    public static View open(FormShowParameter parameter, View parent) {
        View view = new View(parameter, parent);
        EventObject e = new EventObject(view);
        view.plugins.forEach(p -> p.setView(view));
        view.plugins.forEach(p -> p.registerListener(e));
        view.model.beginInit();
        view.plugins.forEach(p -> p.afterCreateNewData(e));
        view.model.endInit();
        view.plugins.forEach(p -> p.beforeBindData(e));
        view.plugins.forEach(p -> p.afterBindData(e));
        return view;
    }

    /** The entity the view's operations run on: the list's bill form, else the form id. */
    public String entityKey() {
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            return ((ListShowParameter) parameter).getBillFormId();
        }
        return parameter.getFormId();
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Selects list rows by primary key (the first is the focused row). */
    public void select(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        this.<BillList>getControl("billlistap").setSelectedRows(rows);
    }

    /** The list's filters, as its plug-ins set them. */
    public List<QFilter> listFilters() {
        SetFilterEvent e = new SetFilterEvent();
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).setFilter(e));
        return e.getQFilters();
    }

    /** Clicks a hyperlink cell of the list on the row of the given primary key. */
    public void clickHyperLink(String fieldName, Object pk) {
        clickHyperLink(fieldName, pk, null);
    }

    /** Clicks a hyperlink cell of the list on the row of the given primary key and entry row. */
    public void clickHyperLink(String fieldName, Object pk, Object entryPk) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow(pk);
        row.setEntryPrimaryKeyValue(entryPk);
        rows.add(row);
        this.<BillList>getControl("billlistap").setSelectedRows(rows);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(this, fieldName));
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
    }

    /** Closes a form this view showed, with the data it returns, as its opener hears it. */
    public void closeForm(FormShowParameter shown, Object returnData) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof IFormPlugin) {
            ((IFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** Answers the last confirmation shown. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.get(confirms.size() - 1);
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BillList list = controls.get("billlistap") instanceof BillList ? (BillList) controls.get("billlistap") : null;
        ListSelectedRowCollection rows = list == null ? new ListSelectedRowCollection() : list.getSelectedRows();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                return null;
            }
        }
        Object[] targets = list == null ? new Object[]{model.getDataEntity()} : rows.getPrimaryKeyValues();
        OperationResult result = OperationEngine.execute(operateKey, entityKey(), targets, operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showMessage(String title, String detail, MessageTypes type) {
        notifications.add("message: " + title + "\n" + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessages.add(message);
        confirms.add(listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirmMessages.add(message + "\n" + detail);
        confirms.add(listener);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        // no screen to show it on: the result stays with the caller
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void close() {
        closed = true;
        if (parent != null) {
            parent.closeForm(parameter, returnedData);
        }
    }

    @Override
    public void updateView(String key) {
        // nothing to redraw: the model holds the values
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            String type = Store.meta("control." + parameter.getFormId() + "." + k);
            type = type == null ? Store.meta("control." + k) : type;
            try {
                return type == null ? new Control() : (Control) Class.forName(type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }
}
