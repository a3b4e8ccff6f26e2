/*
 * Shows the detail page of one after-sales request, which is either a sale return or a sale
 * exchange, and lets the user revoke it. afterBindData picks the entity from the serviceType
 * parameter, loads the request, fills the goodslist grid and the header values, and stores billid
 * and servicemode in the bill data. onClick reads those two stored values back, because the page's
 * custom parameters are only available at load time, and calls the matching unsubmit helper.
 * onGoHistory leaves the page for the after-sales list.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.occ.ocpos.common.enums.OrderStatusEnum;

/** 
 * @desc Pos端退单详情页面
 */
public class PosRefundReturnDetaillPlugin extends ExtBillViewPlugin {

    private static final String itementrys = "goodslist";

    protected static Log logger = LogFactory.getLog(PosRefundReturnDetaillPlugin.class);

    @Override
    public void afterBindData(LoadDataEvent event) {
        // 页面入参 退单id 售后类型 退货还是换货 salereturn/salechange
        String billId = event.getCustomParam().getString("billId");
        // serviceType is expected to be salereturn or salechange; it is also saved raw into the
        // servicetype field.
        String serviceType = event.getCustomParam().getString("serviceType");
        ((BillFormData) getBillData()).updateValue("servicetype", serviceType);
        String entityName = "ocpos_saleorder_return"; // 默认是退货
        // Only "salechange" switches the entity; any other value, including null, loads
        // ocpos_saleorder_return.
        if ("salechange".equals(serviceType)) {
            entityName = "ocpos_salechange";
        }
        // loadSingle is given the id string as it arrived in the parameters.
        DynamicObject orderInfo = BusinessDataServiceHelper.loadSingle(billId, entityName);
        logger.info("开始PosRefundReturnDetaillPlugin afterBindData，进入退款详情页面，退款billId：" + billId);
        ((BillFormData) getBillData()).updateValue("billid", billId);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((ExtBillView) getView()).updateFrontValue("totalrealamount", orderInfo.getBigDecimal("receivableamount").abs());
        DynamicObjectCollection goodsentryentity = orderInfo.getDynamicObjectCollection("goodsentryentity");
        BigDecimal applyQty = BigDecimal.ZERO;
        // For an exchange only rows with saleoption 0 are listed and counted; for a return every
        // row is.
        for (DynamicObject item : goodsentryentity) {
            // 换货时只取 saleoption 为 0 的商品行
            if (entityName.equals("ocpos_salechange") && (item.getInt("saleoption") == 0)
                || !entityName.equals("ocpos_salechange") ) {
                DynamicObject goods = item.getDynamicObject("goodsid");
                DynamicObject dataObject = ((BillFormData) getBillData())
                        .createNewEntryDynamicObject(itementrys);
                // Unlike the apply page, the grid row id here is the goods id, not the order entry
                // id.
                dataObject.set("id", goods.getString("id"));
                dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + goods.getString("thumbnail"));
                dataObject.set("itemname", goods.getString("name"));
                // The price shown drops the sign and trailing zeros, e.g. -12.50 becomes "12.5".
                dataObject.set("memberprice", item.getBigDecimal("balamount").abs().stripTrailingZeros().toPlainString());
                dataObject.set("applyqty", "申请数量：" + Math.abs(item.getInt("saleqty")));
                // The signed quantities are summed and the absolute value is shown after the loop,
                // so rows of -2 and -3 display a total of 5.
                applyQty = applyQty.add(item.getBigDecimal("saleqty"));

                ((BillFormData) getBillData()).addEntryRow(itementrys, dataObject);

                DynamicObjectCollection salesorderdelivery = item.getDynamicObjectCollection("salesorderdelivery");
                // Only the first delivery record of a row is used; each included row with a
                // delivery overwrites the return type, reason and contact fields, so the last such
                // row wins.
                DynamicObject delivery = salesorderdelivery.isEmpty() ? null : salesorderdelivery.get(0);
                if (delivery != null) {
                    Boolean isselfpickup = delivery.getBoolean("isselfpickup");
                    // isselfpickup true shows the door pickup label and false shows the mail-back
                    // label.
                    if (isselfpickup) {
                        ((ExtBillView) this.getView()).updateFrontValue("returntype", "上门取件");
                    } else {
                        ((ExtBillView) this.getView()).updateFrontValue("returntype", "快递寄回");
                    }
                    ((ExtBillView) this.getView()).updateFrontValue("reason", delivery.getString("returnreason.name"));
                    ((ExtBillView) this.getView()).updateFrontValue("name", delivery.getString("consignee"));
                    ((ExtBillView) this.getView()).updateFrontValue("phonenumber", delivery.getString("deliverphonenumber"));
                    ((ExtBillView) this.getView()).updateFrontValue("address", delivery.getString("fulladdress"));
                }
            }
        }
        ((ExtBillView) this.getView()).updateFrontValue("applytime", df.format(orderInfo.getDate("createtime")));
        ((ExtBillView) this.getView()).updateFrontValue("orderno", orderInfo.getString("billno"));
        ((ExtBillView) this.getView()).updateFrontValue("servicetype", "salechange".equals(serviceType) ? "换货" : "退货");
        ((BillFormData) getBillData()).updateValue("servicemode", "salechange".equals(serviceType) ? "salechange" : "salereturn");
        // A canceled request shows a fixed revoked label instead of the enum's name.
        if (OrderStatusEnum.CANCELED.getValue().equals(orderInfo.getString("orderstatus"))) {
            ((ExtBillView) this.getView()).updateFrontValue("orderstatus", "已撤销申请");
        } else {
            ((ExtBillView) this.getView()).updateFrontValue("orderstatus", OrderStatusEnum.getName(orderInfo.getString("orderstatus")));
        }
        // 是否允许撤销退单
        boolean allowSaleReturnUnSubmit = SaleOrderDBHelper.isAllowSaleReturnUnSubmit(orderInfo);
        // The return rule is evaluated first and replaced by the exchange rule when serviceType is
        // salechange, so the revoke button follows the rule of the loaded entity.
        if ("salechange".equals(serviceType)) {
            allowSaleReturnUnSubmit = SaleOrderDBHelper.isAllowSaleChangeUnSubmit(orderInfo);
        }
        if (allowSaleReturnUnSubmit) {
            ((ExtBillView) this.getView()).hide("revoke", false);
        } else {
            ((ExtBillView) this.getView()).hide("revoke", true);
        }
        // 总申请数量
        ((ExtBillView) this.getView()).updateFrontValue("applyqty", applyQty.abs());

        logger.info("结算PosRefundReturnDetaillPlugin afterBindData，进入退款详情页面，退款billId：" + billId);

        // The base class runs after all grid rows and front values have been set.
        super.afterBindData(event);
    }

    /**
     * Always opens ocpos_postsalelist in a new window and does not call the base implementation.
     */
    public void onGoHistory(GoHistoryEvent event) {
        OpenParam openParam = new OpenParam();
        openParam.setViewId("ocpos_postsalelist");
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        ((ExtBillView) this.getView()).showView(openParam);
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "revoke":
                JSONObject result;
                long billId = ((BillFormData) this.getBillData()).getLong("billid");
                // servicemode was written by afterBindData as salechange or salereturn, so any
                // value other than salechange revokes a return.
                String serviceType = ((BillFormData) this.getBillData()).getString("servicemode");
                if ("salechange".equals(serviceType)) {
                    result = SaleOrderDBHelper.unSubmitSaleChange(billId);
                } else {
                    result = SaleOrderDBHelper.unSubmitSaleReturn(billId);
                }
                // On success the revoke button is hidden and the view refreshed; on failure the
                // helper's error text is shown and the button stays.
                if (result.getBoolean("success")) {
                    ((ExtBillView) this.getView()).hide("revoke", true);
                    ((ExtBillView) this.getView()).refresh();
                } else {
                    ((ExtBillView) this.getView()).showMessage(result.getString("error"));
                }
                break;
            default:
                break;
        }
        super.onClick(event);
    }

}
