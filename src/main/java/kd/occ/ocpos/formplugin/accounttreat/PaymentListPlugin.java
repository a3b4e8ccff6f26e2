/*
 * Payment-bill list plugin that opens a modal form after a successful autobill or updatebill
 * operation and refreshes the list whenever such a form closes. It also supplies the store column
 * and key the shared list base plugin works with, and declares no channel-user columns.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocpos.formplugin.base.OcposListPlugin;

/**
 * @Description: 交款单列表插件
 */
public class PaymentListPlugin extends OcposListPlugin {
    /**
     * Form ids for the two modal forms, the two operation keys that trigger them, and the callback
     * action id for the auto-bill form.
     */
    private final static String PAYMENT_AUTO_BILL ="ocpos_payment_autobill";
    private final static String CK_PAYMENT_AUTO_BILL = "payment";
    private final static String AUTO_BILL ="autobill";
    private final static String UPDATE_BILL ="updatebill";
    private final static String PAYMENT_UPDATE_BILL ="ocpos_payment_update";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Forms open only when the operation returned a result that reports success.
        if(operationResult!=null && operationResult.isSuccess()) {
            if (AUTO_BILL.equals(operateKey)) {
                FormShowParameter formShowParameter = FormShowUtils.openNewForm("", PAYMENT_AUTO_BILL, ShowType.Modal, OperationStatus.ADDNEW, null);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, CK_PAYMENT_AUTO_BILL));
                this.getView().showForm(formShowParameter);
            } else if(UPDATE_BILL.equals(operateKey)){
                FormShowParameter paymentUpdate = FormShowUtils.openNewForm("", PAYMENT_UPDATE_BILL, ShowType.Modal, OperationStatus.ADDNEW, null);
                // The update form uses a literal callback id, but closedCallBack ignores the id,
                // so both forms trigger the same refresh.
                paymentUpdate.setCloseCallBack(new CloseCallBack(this, "update"));
                this.getView().showForm(paymentUpdate);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Refreshes after any child form closes, so bills created or changed there appear in the
        // list.
        this.getView().invokeOperation("refresh");
    }

    @Override
    protected String[] listBranchCols() {
        // The store column is shown through the paystore name, and the branch key points at the
        // same paystore field.
        return new String[]{"paystore.name"};
    }

    @Override
    protected String branchKey() {
        return "paystore";
    }

    @Override
    protected String[] listChannelUserCols() {
        return new String[0];
    }
}
