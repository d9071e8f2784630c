// Stand-in for the form platform: the view of an open form (what the user sees and the actions a plugin asks for).
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    /** The form's entity (the bill entity of a list). */
    String getEntityId();

    FormShowParameter getFormShowParameter();

    /** Null for a top-level form. */
    IFormView getParentView();

    /** Null on lists. */
    IDataModel getModel();

    IPageCache getPageCache();

    /** Null for an unknown key. */
    <T extends Control> T getControl(String key);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter param);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void sendFormAction(IFormView view);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void setEnable(Boolean enable, String... keys);

    /** Row -1: every row of the entry field. */
    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void close();
}
