// Stand-in for the platform's form view (implemented by the host's view stand-in kd.bos.host.View).
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    /** A tip shown for the given milliseconds (the stand-in records it as any tip). */
    default void showTipNotification(String message, int duration) {
        showTipNotification(message);
    }

    void showSuccessNotification(String message);

    default void showSuccessNotification(String message, int duration) {
        showSuccessNotification(message);
    }

    void showErrorNotification(String message);

    void showMessage(String title, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showOperationResult(OperationResult result);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();

    void updateView(String key);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();
}
