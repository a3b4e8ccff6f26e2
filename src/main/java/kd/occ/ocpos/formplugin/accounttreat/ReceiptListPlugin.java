/*
 * After a successful updatereceipt operation, opens the ocpos_receipt_update form modally in
 * add-new status. When a form this list opened with a close callback is closed, the list is
 * refreshed.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.occ.ocbase.common.util.FormShowUtils;

/**
 * 到账确认列表插件
 */
public class ReceiptListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {

        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        OperationResult operationResult = event.getOperationResult();
        // A missing or failed result opens nothing.
        if (operationResult == null || !operationResult.isSuccess()){
            return;
        }
        if ("updatereceipt".equals(operateKey)){
            FormShowParameter paymentUpdate = FormShowUtils.openNewForm("", "ocpos_receipt_update", ShowType.Modal, OperationStatus.ADDNEW, null);
            // The "update" action id is not checked on close, so every close callback leads to a
            // refresh.
            paymentUpdate.setCloseCallBack(new CloseCallBack(this,"update"));
            this.getView().showForm(paymentUpdate);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        // Runs the list's refresh operation so changes made in the update form appear.
        this.getView().invokeOperation("refresh");
    }

}
