/*
 * Drives a store refund application for one sales order. With no item id it refunds the whole
 * order; with an item id it refunds a single goods line. afterDataLoad reads billId and itemId
 * from the opening parameters, keeps them in the hidden fields "billid" and "itemid", and fills
 * the goods entry and the amount. getSaleQty and refundApply later re-query the order through
 * those hidden fields, so they depend on afterDataLoad having run first. onDataChange caps the
 * requested quantity and prorates the amount. The debounced submit validates the input, creates
 * the sales return through SaleOrderDBHelper.addSaleReturn and opens the refund detail view.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.util.ButtonFastClickUtil;
import kd.occ.ocepfp.common.constant.Enums;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.BigDecimalUtil;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 门店退款申请
 */
public class PosRefundApplyPlugin extends ExtBillViewPlugin {
    private static final String itementrys = "goodslist";
    protected static Log logger = LogFactory.getLog(PosRefundApplyPlugin.class);

    /**
     * Submit is processed only when ButtonFastClickUtil.isFastClickByTime is given this 2000 ms
     * window and returns false.
     */
    private static final int MIN_CLICK_DELAY_TIME = 2000;// 避免重复点击,防抖工具类的使用

    @Override
    public void afterDataLoad(LoadDataEvent e) {
        // The header object returned here is the one whose "totalrealamount" is set below for
        // display.
        DynamicObject dynamicObject = super.onDataLoad(e);
        // billId must parse as a long; a missing or non-numeric value makes Long.parseLong throw
        // before anything is filled.
        Long billId = Long.parseLong(e.getCustomParam().getString("billId"));
        String itemId = e.getCustomParam().getString("itemId");
        logger.info("PosRefundApplyPlugin afterDataLoad billId:" + billId, "itemId:" + itemId);

        // 给隐藏字段赋值
        ((BillFormData) getBillData()).updateValue("billid", billId);
        ((BillFormData) getBillData()).updateValue("itemid", itemId);

        DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billId);
        // stripTrailingZeros plus toPlainString gives display text without padding: 120.50 becomes
        // "120.5" and 100.00 becomes "100".
        dynamicObject.set("totalrealamount", orderInfo.getBigDecimal("totalrealamount").stripTrailingZeros().toPlainString());
        DynamicObjectCollection coll = orderInfo.getDynamicObjectCollection("goodsentryentity");

        if (StringUtils.isNotBlank(itemId))
            ((ExtBillView) view).hide("applyqtypanel", false);  //单货退款便于只在部分时才显示申请退款数量,全部退款只用选原因
        else
            ((ExtBillView) view).hide("applyqtypanel", true);

        for (DynamicObject entryRow : coll) {
            DynamicObject itemDy = entryRow.getDynamicObject("goodsid");
            // Equivalent to "itemId is blank, or it equals this line's id". A whole-order refund
            // therefore lists every line, and a single-item refund lists only the matching line.
            if ((StringUtils.isNotBlank(itemId) && itemId.equals(entryRow.getString("id")))
                    || !StringUtils.isNotBlank(itemId)) {
                DynamicObject entry = ((BillFormData) getBillData()).createNewEntryDynamicObject(itementrys);
                entry.set("thumbnail", PictureUtil.getFileServerUrl() + itemDy.getString("thumbnail"));
                entry.set("itemname", itemDy.getString("name"));
                entry.set("retailprice", entryRow.getBigDecimal("amount").stripTrailingZeros().toPlainString());
                // Unit price paid is the line's balamount over its saleqty, rounded half-up to two
                // places: 100 over 3 gives "33.33".
                entry.set("memberprice", entryRow.getBigDecimal("balamount").divide(entryRow.getBigDecimal("saleqty"), 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                entry.set("qty", entryRow.getBigDecimal("saleqty"));
                ((BillFormData) billData).updateValue("applyqty", entryRow.get("saleqty"));
                ((BillFormData) getBillData()).addEntryRow(itementrys, entry);
                // For a single item, the displayed amount becomes that line's balamount instead of
                // the order total.
                if (StringUtils.isNotBlank(itemId))
                    dynamicObject.set("totalrealamount", entryRow.getBigDecimal("balamount").stripTrailingZeros().toPlainString());
            }
        }

    }

    // 重新查询销售订单，取出当前申请对应的商品分录
    private DynamicObject getSaleQty() {
        long billId = ((BillFormData) getBillData()).getLong("billid");
        String itemId = ((BillFormData) getBillData()).getString("itemid");

        DynamicObject dynamicObject = SaleOrderDBHelper.querySaleOrderInfo(billId);
        DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection("goodsentryentity");
        for (DynamicObject entryRow : coll) {
            // With a blank item id the first goods line of the order is returned; null is returned
            // when no line matches.
            if ((StringUtils.isNotBlank(itemId) && itemId.equals(entryRow.getString("id")))
                    || !StringUtils.isNotBlank(itemId)) {
                return entryRow;
            }
        }
        return null;
    }


    @Override
    protected void onClick(ClickEvent evt) {
        String key = evt.getId();
        switch (key) {
            case "submit":// 确认按钮
                if (!ButtonFastClickUtil.isFastClickByTime(MIN_CLICK_DELAY_TIME)) {
                    refundApply();
                }
                break;
            case "revoke":// 取消
                // Cancel opens the order list view with null billId and itemId parameters.
                goPage("ocpos_orderlistm", null, null);
                break;

            default:
                break;
        }
        super.onClick(evt);
    }

    //申请数量发生变化时
    @Override
    protected void onDataChange(DataChangeEvent changeEvent) {
        String key = changeEvent.getId();
        switch (key) {
            case "applyqty":// 申请退款数量
                DynamicObject dynamicObject = getSaleQty();
                if (dynamicObject != null) {
                    BigDecimal saleQty = dynamicObject.getBigDecimal("saleqty");
                    BigDecimal balamount = dynamicObject.getBigDecimal("balamount");
                    BigDecimal qty = BigDecimalUtil.toBigDecimal(changeEvent.getValue());
                    // A quantity above the sold quantity is reset to the sold quantity, and the
                    // amount is not recomputed in that branch. Otherwise the amount is prorated:
                    // balamount 90, saleQty 3, qty 2 gives "60".
                    if (qty.compareTo(saleQty) > 0) {
                        ((BillFormData) getBillData()).updateValue("applyqty", saleQty);
                    } else {
                        ((BillFormData) getBillData()).updateValue("totalrealamount", balamount.multiply(qty).divide(saleQty, 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                    }
                }
                break;

            default:
                break;
        }


    }

    /**
     * The partial branch handles the line matching itemId. The whole-order branch acts on the
     * first line it reaches and then returns. Either branch creates at most one sales return per
     * call.
     */
    private void refundApply() {
        logger.info("开始调用PosRefundApplyPlugin refundApply");
        // 获取隐藏字段的值
        long billid = ((BillFormData) getBillData()).getLong("billid");
        String itemId = ((BillFormData) getBillData()).getString("itemid");

        // 查询当前订单信息
        DynamicObject dynamicObject = SaleOrderDBHelper.querySaleOrderInfo(billid);
        DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection("goodsentryentity");

        //记录退货原因
        JSONObject expressMap = new JSONObject();
        // The selected reason id, the remark and the order source "E" are passed to addSaleReturn
        // as its second argument.
        expressMap.put("returnreason", ((BillFormData) getBillData()).get("reason.id"));
        expressMap.put("comment", ((BillFormData) billData).getString("remark"));
        expressMap.put("ordersource", "E");

        for (DynamicObject entryRow : coll) {
            if (StringUtils.isNotBlank(itemId) && itemId.equals(entryRow.getString("id"))) {//部分退款
                // 页面录入信息
                BigDecimal applyqty = ((BillFormData) billData).getBigDecimal("applyqty");
                BigDecimal saleqty = entryRow.getBigDecimal("saleqty");
                BigDecimal balamount = entryRow.getBigDecimal("balamount");
                // Upper limit for a partial refund, prorated from the line's paid amount:
                // balamount 90, saleqty 3, applyqty 2 gives 60.00.
                BigDecimal totalrealamount = balamount.multiply(applyqty).divide(saleqty, 2, RoundingMode.HALF_UP);
                BigDecimal receivableamount = ((BillFormData) getBillData()).getBigDecimal("totalrealamount");
                //销售表数据
                DynamicObjectCollection salesorderdelivery = entryRow.getDynamicObjectCollection("salesorderdelivery");

                // The checks run in this order: quantity over the sold quantity, amount over the
                // prorated limit, zero amount. Each shows a message and returns before any return
                // is created.
                if (applyqty.compareTo(saleqty) > 0) {
                    ((ExtBillView) view).showMessage("\u7533\u8bf7\u9000\u8d27\u6570\u91cf\u4e0d\u80fd\u5927\u4e8e\u5b9e\u9645\u8d2d\u4e70\u6570\u91cf\u3002");
                    return;
                }
                if (receivableamount.compareTo(totalrealamount) > 0) {
                    ((ExtBillView) view).showMessage("\u90e8\u5206\u9000\u6b3e\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e\u5b9e\u4ed8\u91d1\u989d\u3002");
                    return;
                }
                if (receivableamount.compareTo(BigDecimal.ZERO) == 0) {
                    ((ExtBillView) view).showMessage("\u90e8\u5206\u9000\u6b3e\u91d1\u989d\u4e0d\u80fd\u4e3a0\u3002");
                    return;
                }
                //销售退货
                List<Map<String, Object>> lstData = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                map.put("entryid", entryRow.getPkValue());
                // Only the first delivery sub-entry of the line is referenced. The quantity is
                // negated, so applying 2 records a change of -2.
                map.put("subentryid", salesorderdelivery.get(0).getPkValue());
                map.put("changeqty", applyqty.negate());
                lstData.add(map);
                long t0 = System.currentTimeMillis();
                // false together with an explicit line list asks for a line-level return;
                // fullRefund passes true and no list instead.
                Map<String, Object> orderResult = SaleOrderDBHelper.addSaleReturn(dynamicObject, expressMap, false, lstData);
                long t1 = System.currentTimeMillis();
                logger.info("\u9000\u6b3e\u8017\u65f6\u7edf\u8ba1  \u90e8\u5206\u9000\u6b3e SaleOrderDBHelper.addSaleReturn " + (t1 - t0) + " \u6beb\u79d2\u3002");
                if (orderResult != null) {
                    logger.info("\u521b\u5efa\u9500\u552e\u9000\u8d27\u7684\u8ba2\u5355\u7ed3\u679c\uff1a" + orderResult.get("success") + ", \u539f\u56e0\uff1a" + orderResult.get("error"));
                    if (orderResult.get("billId") != null) {
                        logger.info("\u9000\u6b3e\u6210\u529f\uff0c\u6b63\u5728\u8df3\u5230\u9000\u6b3e\u8be6\u60c5\u9875\u9762\uff0c\u9000\u6b3ebillId\uff1a" + orderResult.get("billId"));
                        // The item id goes along to the detail view so it can tell a single-item
                        // refund from a whole-order one.
                        goPage("ocpos_refundreturn_detail", String.valueOf(orderResult.get("billId")), itemId);
                    } else {
                        ((ExtBillView) view).showMessage((String) orderResult.get("error"));
                    }
                }
                // Returning here stops the loop after the matching line, so later lines are never
                // examined.
                return;
            } else {//全部退款
                // 部分退款时跳过不匹配的分录
                if (StringUtils.isNotBlank(itemId)) {
                    // If no line matches the item id, the loop finishes without creating a return
                    // or showing a message.
                    continue;
                }
                // The comparison uses the order-level total, not a line amount, so the first line
                // reached is enough to decide. An order with no goods lines never reaches this
                // branch.
                BigDecimal totalrealamount = dynamicObject.getBigDecimal("totalrealamount");
                BigDecimal receivableamount = ((BillFormData) getBillData()).getBigDecimal("totalrealamount");

                if (receivableamount.compareTo(totalrealamount) > 0) {
                    ((ExtBillView) view).showMessage("\u9000\u6b3e\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e\u5b9e\u4ed8\u91d1\u989d\u3002");
                    return;
                }

                fullRefund(dynamicObject, expressMap);
                return;
            }
        }
    }

    /**
     * Sends a whole-order return: the flag is true and no line list is given. On success it opens
     * the detail view with a null item id.
     */
    private void fullRefund(DynamicObject dynamicObject, JSONObject expressMap) {
        //全退
        long t0 = System.currentTimeMillis();
        Map<String, Object> orderResult = SaleOrderDBHelper.addSaleReturn(dynamicObject, expressMap, true, null);
        long t1 = System.currentTimeMillis();
        logger.info("\u9000\u6b3e\u8017\u65f6\u7edf\u8ba1  \u5168\u90e8\u9000\u6b3e SaleOrderDBHelper.addSaleReturn " + (t1 - t0) + " \u6beb\u79d2\u3002");
        if (orderResult != null) {
            logger.info("\u521b\u5efa\u9500\u552e\u9000\u8d27\u7684\u8ba2\u5355\u7ed3\u679c\uff1a" + orderResult.get("success") + ", \u539f\u56e0\uff1a" + orderResult.get("error"));
            if (orderResult.get("billId") != null) {
                logger.info("\u9000\u6b3e\u6210\u529f\uff0c\u6b63\u5728\u8df3\u5230\u9000\u6b3e\u8be6\u60c5\u9875\u9762\uff0c\u9000\u6b3ebillId\uff1a" + orderResult.get("billId"));
                goPage("ocpos_refundreturn_detail", String.valueOf(orderResult.get("billId")), null);
            } else {
                ((ExtBillView) view).showMessage((String) orderResult.get("error"));
            }

        }
    }


    // 页面跳转
    private void goPage(String viewId, String billId, String itemId) {
        // Opens the target in a new window with its title shown and history disabled. billId and
        // itemId become custom parameters, which is how this form itself receives them in
        // afterDataLoad.
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId(viewId);
        openParam.setEnabelHistory(false);
        openParam.addCustomParam("billId", billId);
        openParam.addCustomParam("itemId", itemId);
        ((ExtBillView) getView()).showView(openParam);
    }

    //退货原因过滤
    @Override
    protected void beforeQueryF7(SelectDataEvent evt) {
        String key = evt.getId();
        switch (key) {
            case "reason":
                // Limits the reason picker to records whose "group" equals this fixed id.
                evt.getQueryFilter().addFilter("group", Enums.SqlCompareOperator.equal, 1062223569272256512L);
                break;
        }
        // The base class's query preparation still runs after the filter is added, for every
        // picker key.
        super.beforeQueryF7(evt);
    }
}
