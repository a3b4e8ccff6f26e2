/*
 * Before any operation on the adjustment list, rejects a selection of more than one bill with a
 * tip and cancels. For the selected bill it loads the record, takes its adjustentry rows and
 * passes them with the operation key to AutoPaymentBillHelper.handlerAdjustmentBill, the same
 * check the bill form runs, and any exception cancels the operation.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.fundhelper.AutoPaymentBillHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 功能描述：预交金调整列表插件
 */

public class AdjustmentListPlugin extends AbstractListPlugin {

    private final static Log log = LogFactory.getLog(AdjustmentListPlugin.class);


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String formId = ((IListView) this.getView()).getBillFormId();
        String key = op.getOperateKey();

        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCol = billList.getSelectedRows();
        // More than one selected key cancels with a tip; with nothing selected the loop below does
        // not run and the operation goes on unchecked.
        if (listSelectedRowCol.getPrimaryKeyValues().length > 1) {
            NotificationUtil.showDefaultTipNotify("请选择单条数据进行操作", this.getView());
            e.setCancel(true);
            return;
        }
        for (ListSelectedRow tempRowDataId : listSelectedRowCol) {
            try {
                // The record is loaded fully through the list's bill form id, so its adjustentry
                // collection is available to the helper.
                DynamicObject tempRowData = BusinessDataServiceHelper.loadSingle(tempRowDataId.getPrimaryKeyValue(), formId);
                if (tempRowData != null) {
                    DynamicObjectCollection adjustEntry = DynamicObjectUtil.getDynamicObjectCollection(tempRowData,"adjustentry");
                    AutoPaymentBillHelper.handlerAdjustmentBill(key, adjustEntry, this.getView());
                }
            } catch (Exception exception) {
                // No exception detail is logged here; the cancel alone stops the operation.
                log.error("自定义异常");
                e.setCancel(true);
            }
        }
    }
}
