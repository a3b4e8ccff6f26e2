/*
 * Shows the goods of one sales order with their delivery status. afterDataLoad reads the order
 * given by the billId parameter, stores its id in the form, and adds one goodslist row per goods
 * entry. Each row holds the goods id, thumbnail URL, name and the status of its first delivery
 * row. Tapping a row's thumbnail or tracking control opens item details or order tracking in a new
 * window, carrying that row's values and the bill id.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;

public class PosOrderTrackingListPlugin extends ExtBillViewPlugin {


    private final Log logger = LogFactory.getLog(PosOrderTrackingListPlugin.class);

    private static final String itementrys = "goodslist";

    @Override
    public void afterDataLoad(LoadDataEvent event) {
        // billId must be numeric text, because Long.parseLong throws otherwise.
        Long billId = Long.parseLong(event.getCustomParam().getString("billId"));
        DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billId);
        ((BillFormData) getBillData()).updateValue("billid", billId + "");
        DynamicObjectCollection goodsentryentity = orderInfo.getDynamicObjectCollection("goodsentryentity");
        for (int i = 0; i < goodsentryentity.size(); i++) {
            DynamicObject goodsEntry = goodsentryentity.get(i);
            DynamicObject goods = goodsEntry.getDynamicObject("goodsid");
            DynamicObject dataObject = ((BillFormData) getBillData()).createNewEntryDynamicObject(itementrys);
            logger.info("PosOrderTrackingListPlugin订单跟踪：" + goods.getString("id"));
            dataObject.set("id", goods.getString("id"));
            // The stored thumbnail is a path relative to the file server, so the server URL is put
            // in front.
            dataObject.set("thumbnail", PictureUtil.getFileServerUrl() +goods.getString("thumbnail"));
            dataObject.set("itemname", goods.getString("name"));

            DynamicObjectCollection salesorderdelivery = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
            // Only the first delivery row of each goods entry supplies the status shown.
            DynamicObject delivery = salesorderdelivery.get(0);
            dataObject.set("deliverystatus", delivery.getString("deliverystatus.name"));
            ((BillFormData) getBillData()).addEntryRow(itementrys, dataObject);
        }
    }

    /**
     * 网页、小程序页面，按键点击事件监听
     */
    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            // Both cases share goPage and differ only in the view they open.
            case "thumbnail":
                goPage(event, "ocpos_itemdetails");
                break;
            case "ordertracking":
                goPage(event, "ocpos_ordertracking");
                break;
            default:
                break;
        }
        super.onClick(event);
    }

    /**
     * Reads the clicked goodslist row and opens viewId in a new window with a title. It passes the
     * row's item id, thumbnail, name and delivery status, plus the saved billId, as custom
     * parameters.
     */
    private void goPage(ClickEvent event,String viewId) {
        DynamicObject entryRowData = ((BillFormData) getBillData()).getEntryRowData(itementrys, event.getCurrentRow().getRow());
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId(viewId);
        openParam.addCustomParam("itemid", (Object) entryRowData.getString("id"));
        openParam.addCustomParam("thumbnail", (Object) entryRowData.get("thumbnail"));
        openParam.addCustomParam("itemname", entryRowData.getString("itemname"));
        openParam.addCustomParam("deliverystatus", entryRowData.getString("deliverystatus"));
        openParam.addCustomParam("billId", ((BillFormData) getBillData()).getString("billid"));
        ((ExtBillView) getView()).showView(openParam);
    }
}
