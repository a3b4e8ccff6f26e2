// Stand-in for the host platform's form view: what a plug-in asks of the page it runs on.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showErrMessage(String message, String title);

    void showSuccessNotification(String message);

    void showOperationResult(OperationResult result);

    void returnDataToParent(Object data);

    void close();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateView(String key, int row, int parentRow);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);

    void download(String url);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void cacheFormShowParameter();

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    void hideLoading();

    /** Asks the client to call the page back under the name once the current action is done. */
    void addClientCallBack(String name);

    void setReturnData(Object data);

    Object getReturnData();

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
        String buttonNames, String customValue);
}
