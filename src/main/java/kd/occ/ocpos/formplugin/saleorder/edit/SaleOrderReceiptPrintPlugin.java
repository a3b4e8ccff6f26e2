/*
 * Guards printing from the sale order list. When the print or print-preview toolbar item is
 * clicked, the click is cancelled if no row is selected. Otherwise the salestatus of every
 * selected bill is loaded, and the click is cancelled as soon as one of them does not equal "S".
 */
package kd.occ.ocpos.formplugin.saleorder.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

import org.apache.commons.lang3.StringUtils;

public class SaleOrderReceiptPrintPlugin extends AbstractListPlugin {

    private static final String TOOL_BARAP = "toolbarap";
    /**
     * The salestatus value a bill must have before its receipt may be printed.
     */
    private static final String isPay = "S";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar is what makes beforeItemClick fire for its items.
        this.addItemClickListeners(TOOL_BARAP);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if(StringUtils.equals("printpreview",evt.getItemKey())||
                StringUtils.equals("print",evt.getItemKey())){
            BillList billlist = this.getControl("billlistap");
            // The selection count comes from the list grid state; the keys used for the query come
            // from the list view's selected rows.
            int[] selectedRows = billlist.getEntryState().getSelectedRows();

            if (selectedRows.length == 0) {
                NotificationUtil.showDefaultTipNotify("请选中一条数据进行打印。", getView());
                evt.setCancel(true);
                return;
            }
            IFormView formview = this.getView();
            IListView listview = (IListView) formview;
            ListSelectedRowCollection rows = listview.getSelectedRows();
            // Every selected row is checked.
            QFilter qFilter = new QFilter("Id", "in", rows.getPrimaryKeyValues());
            //查询单据销售状态，校验是否已结算
            DynamicObject[] dyn =
                    BusinessDataServiceHelper.load(this.getView().getEntityId(), "salestatus", new QFilter[]{qFilter}, "auditdate desc");
            if (dyn == null || dyn.length == 0) {
                NotificationUtil.showDefaultTipNotify("数据异常，请稍后再试。", getView());
                return;
            }

            for (DynamicObject row : dyn) {
                // Any selected bill whose status is not "S" cancels the click and stops the check.
                if (!isPay.equals(row.get("salestatus").toString())) {
                    NotificationUtil.showDefaultTipNotify("当前单据未结算不能打印小票，请先结算。", getView());
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

}
