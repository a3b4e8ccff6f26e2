/*
 * Shows the result page for one paid sale order and lets the user navigate on from it. On load it
 * reads the order id from the custom parameter, saves it as "billid", loads the order and shows
 * either a self-pickup panel or a delivery panel. The click handler and goPage later read that
 * saved "billid", so navigation depends on onDataLoad having run first.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.GoHistoryEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;
import kd.occ.ocpos.common.util.QRCodeUtil;

public class PosPayCompletePlugin extends ExtBillViewPlugin {
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        // A missing or non-numeric billId makes parseLong throw NumberFormatException.
        long billId = Long.parseLong(event.getCustomParam().getString("billId"));
        ((BillFormData)getBillData()).updateValue("billid", billId + "");

        DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billId);
        ((BillFormData)getBillData()).updateValue("settleamount", orderInfo.getBigDecimal("sumbalamount"));

        DynamicObjectCollection goodsentryentity = orderInfo.getDynamicObjectCollection("goodsentryentity");
        // Only the first delivery row of the first goods entry decides which panel is shown.
        DynamicObjectCollection salesorderdelivery = goodsentryentity.get(0).getDynamicObjectCollection("salesorderdelivery");
        DynamicObject delivery = salesorderdelivery.get(0);
        // If the delivery row is null, neither panel's visibility is changed here.
        if (delivery != null) {
            boolean isselfpickup = delivery.getBoolean("isselfpickup");
            if (isselfpickup) {
                //自提
                view.hide("pickuppanel", false);
                view.hide("deliverpanel", true);
                //取货门店信息
                view.updateFrontValue("fulladdress", BusinessDataServiceHelper.loadSingle(orderInfo.getLong("salebranchid.id"),"ocdbd_channel","name").getString("name"));
                view.updateFrontValue("pickuptime", delivery.getString("selfpickuptime"));
                //生成提取码二维码
                String qrCodeimg = QRCodeUtil.generalQRCode(orderInfo.getString("billno"));
                ((BillFormData)getBillData()).updateValue("orderpic",  PictureUtil.getFileServerUrl()+qrCodeimg);
            } else {
                //邮寄
                view.hide("pickuppanel", true);
                view.hide("deliverpanel", false);
                view.updateFrontValue("shopaddress", delivery.getString("fulladdress"));
                view.updateFrontValue("orderno", orderInfo.getString("billno"));

            }
        }
        return data;
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        // Each pair of ids opens the same view. Any other id only reaches super.onClick.
        switch (eventId) {
            case "goorder":
            case "goorder1":
                goPage("ocpos_orderdetail");
                break;
            case "gomall":
            case "gomall1":
                goPage("ocpos_mall");
                break;
        }
        // Runs after any navigation, for every id.
        super.onClick(event);
    }

    //返回商城
    public void onGoHistory(GoHistoryEvent event) {
        OpenParam openParam = new OpenParam();
        openParam.setViewId("ocpos_mall");
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        // Unlike goPage, no billId is passed, so the mall opens without the order.
        view.showView(openParam);
    }

    /**
     * 切换到指定的form
     * @param pageName
     */
    private void goPage(String pageName) {
        OpenParam openParam = new OpenParam();
        openParam.setViewId(pageName);
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        // Passes on the id saved in onDataLoad, read back as a string.
        openParam.addCustomParam("billId", ((BillFormData)getBillData()).getString("billid"));
        view.showView(openParam);

    }
}
