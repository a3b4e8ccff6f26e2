/*
 * Shows the goods of one sales order and lets the user open each item's details or its electronic
 * warranty card. afterDataLoad loads the order from the billId custom parameter, writes its number
 * to orderno, and adds a goodslist row per goods entry with the goods id, thumbnail URL and name.
 * onClick sends thumbnail clicks to goPage, which opens ocpos_itemdetails with the row's fields.
 * For warranty clicks it looks up an ocpos_electwarranty record by order number and goods id and
 * opens ocpos_warranty with it.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;

/**
 * 电子保修卡列表插件
 */
public class PosElectwarrantyListPlugin extends ExtBillViewPlugin {

    private final Log logger = LogFactory.getLog(PosElectwarrantyListPlugin.class);
    private static final String itementrys = "goodslist";


    @Override
    public void afterDataLoad(LoadDataEvent event) {
        // billId must be a numeric string, since it is parsed with Long.parseLong.
        Long billId = Long.parseLong(event.getCustomParam().getString("billId"));
        //获得单据信息
        DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billId);
        ((BillFormData) billData).updateValue("orderno", orderInfo.getString("billno"));
        DynamicObjectCollection goodsentryentity = orderInfo.getDynamicObjectCollection("goodsentryentity");
        for (int i = 0; i < goodsentryentity.size(); i++) {
            DynamicObject goodsEntry = goodsentryentity.get(i);
            DynamicObject goods = goodsEntry.getDynamicObject("goodsid");
            DynamicObject dataObject = ((BillFormData) getBillData()).createNewEntryDynamicObject("goodslist");
            // The row id is the goods id, not the entry id; the warranty lookup and goPage both
            // rely on this.
            dataObject.set("id", goodsEntry.getString("goodsid.id"));
            // The stored thumbnail path is prefixed with the file server URL to form a full image
            // address.
            dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + goods.getString("thumbnail"));
            dataObject.set("itemname", goods.getString("name"));
            ((BillFormData) this.getBillData()).addEntryRow("goodslist", dataObject);
        }
    }


    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "thumbnail":
                //查看商品信息
                goPage(event, "ocpos_itemdetails");
                break;
            case "electwarranty":
                //查看电子保修卡
                DynamicObject entryRowData = ((BillFormData) getBillData()).getEntryRowData("goodslist", event.getCurrentRow().getRow());
                // The order number is read back from the header field written during
                // afterDataLoad.
                String billNo = ((BillFormData) getBillData()).getString("orderno");
                QFilter qFilter = new QFilter("billno", "=", billNo);
                qFilter.and("goodsid", "=", entryRowData.getLong("id"));
                DynamicObject warranty = QueryServiceHelper.queryOne("ocpos_electwarranty", "id",
                        qFilter.toArray());
                // With no warranty record a message is shown and the method returns, so
                // super.onClick is skipped.
                if (warranty == null) {
                    ((ExtBillView) view).showMessage("该商品没有电子保修单");
                    return;
                }
                final OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocpos_warranty");
                // The warranty id is passed as a string under the key warranty_id.
                openParam.addCustomParam("warranty_id", warranty.getString("id"));
                ((ExtBillView) this.getView()).showView(openParam);
                break;
        }
        super.onClick(event);
    }

    private void goPage(ClickEvent event, String viewId) {
        // Row id, thumbnail, name and the header's billid are forwarded to the opened view.
        DynamicObject entryRowData = ((BillFormData) getBillData()).getEntryRowData("goodslist", event.getCurrentRow().getRow());
        final OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId(viewId);
        openParam.addCustomParam("itemid", entryRowData.getString("id"));
        openParam.addCustomParam("thumbnail", entryRowData.get("thumbnail"));
        openParam.addCustomParam("itemname", entryRowData.getString("itemname"));
        openParam.addCustomParam("billId", ((BillFormData) getBillData()).getString("billid"));
        ((ExtBillView) this.getView()).showView(openParam);
    }


}
