/*
 * Intercepts the list's "shift" operation by opening ocpos_payshift_store as a modal dialog in
 * add-new mode, with a close callback tagged "shift". When a dialog carrying that action id
 * closes, closedCallBack refreshes the list.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.occ.ocbase.common.util.FormShowUtils;

public class ShiftListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String key = operate.getOperateKey();
        if(key.equals("shift")){
            // The operation is not cancelled here, so it continues after the dialog is shown.
            FormShowParameter formShowParameter = FormShowUtils.openNewForm("", "ocpos_payshift_store", ShowType.Modal, OperationStatus.ADDNEW, null);
            formShowParameter.setCloseCallBack(new CloseCallBack(this,"shift"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if(StringUtils.equals(actionId,"shift")){
            // The refresh runs on every close of the dialog, whether or not anything was saved in
            // it.
            this.getView().invokeOperation("refresh");
        }

    }
}
