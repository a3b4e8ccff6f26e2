/*
 * Builds the after-sales item picker for one sale order and hands the picked lines to a return or
 * exchange form. afterDataLoad reads billId and itemId from the page's custom parameters, saves
 * both into the bill data and fills the goodslist grid from the order's goods entry rows. Each
 * grid row keeps the order entry's primary key as its id, which onClick later reads back. onClick
 * reloads the order by the stored billid, checks the selected lines with
 * SaleOrderDBHelper.checkReturnRule and, if allowed, goPage opens the target form in a new window.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

import org.apache.commons.lang.StringUtils;

public class PosRefundReturnApplyPlugin extends ExtBillViewPlugin {

    /**
     * Key of the grid entry that afterDataLoad fills and whose selected rows onClick reads.
     */
    private static final String itementrys = "goodslist";

    private static Log logger = LogFactory.getLog(PosRefundReturnApplyPlugin.class);

    @Override
    public void afterDataLoad(LoadDataEvent event) {
        // billId must be a numeric string, because Long.parseLong throws if it is missing or not a
        // number; itemId may be blank.
        Long billId = Long.parseLong(event.getCustomParam().getString("billId"));
        String itemId = event.getCustomParam().getString("itemId");
        logger.info("PosRefundReturnApplyPlugin afterDataLoad billId:" + billId + ", itemId:" + itemId);
        // 初始化基础数据
        ((BillFormData) getBillData()).updateValue("billid", billId);
        ((BillFormData) this.getBillData()).updateValue("itemid", itemId);
        // The order is loaded again here so the grid reflects the order's current entry rows
        // rather than anything passed in by the caller.
        DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billId);
        DynamicObjectCollection goodsentryentity = orderInfo
                .getDynamicObjectCollection("goodsentryentity");
        for (int index = 0; index < goodsentryentity.size(); index++) {
            DynamicObject item = goodsentryentity.get(index);
            DynamicObject goods = item.getDynamicObject("goodsid");
            logger.info("PosRefundReturnApplyPlugin afterDataLoad 退款申请 商品详情：" + SerializationUtils.toJsonString(goods));
            logger.info(
                    "PosRefundReturnApplyPlugin afterDataLoad 退款申请 retailprice：" + item.getBigDecimal("amount"));
            logger.info(
                    "PosRefundReturnApplyPlugin afterDataLoad 退款申请 memberprice：" + item.getBigDecimal("balamount"));

            // A non-blank itemId keeps only the entry row whose id equals it; a blank itemId keeps
            // every row of the order.
            if (StringUtils.isNotBlank(itemId) && itemId.equals(item.getString("id"))
                    || !StringUtils.isNotBlank(itemId)) {
                // The grid size before addEntryRow is the index the new row will get, so with two
                // rows already added the row flags below apply to index 2.
                int row = ((BillFormData) getBillData()).getEntryRowData(itementrys).size();
                BigDecimal mustretQty = item.getBigDecimal("mustretqty");
                // A row with zero mustretqty gets its selection box disabled and the nostockpanel
                // shown, so it cannot be picked; any other quantity hides the panel.
                if (mustretQty.compareTo(BigDecimal.ZERO) == 0) {
                    ((ExtBillView) view).disableGridSelBox(itementrys, true, row);
                    ((ExtBillView) view).hide("nostockpanel", false, row);
                } else {
                    ((ExtBillView) view).hide("nostockpanel", true, row);
                }
                DynamicObject dataObject = ((BillFormData) getBillData())
                        .createNewEntryDynamicObject(itementrys);
                dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + goods.getString("thumbnail"));
                dataObject.set("itemname", goods.getString("name"));
                dataObject.set("qty", item.get("saleqty"));
                // The order entry's primary key becomes the grid row id, which onClick parses back
                // to a Long.
                dataObject.set("id", DynamicObjectUtil.getPkValue(item));
                ((BillFormData) getBillData()).addEntryRow(itementrys, dataObject);
            }
        }
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        List<SelectedRow> selections = event.getSelections();
        // With no selected rows the message is shown and the method returns before super.onClick,
        // for every button.
        if (selections == null || selections.size() == 0) {
            ((ExtBillView) view).showMessage("请至少选择一个商品发起售后服务");
            return;
        }
        List<Long> selectitemList = new ArrayList<Long>(16);
        for (SelectedRow row : selections) {
            // Row keys arrive as strings and are cast and parsed, e.g. "1024" becomes 1024L.
            selectitemList.add(Long.parseLong((String) row.getPkValue()));
        }
        // billid was stored by afterDataLoad; the order is read again so the rule check works on
        // current data.
        long billId = ((BillFormData) this.getBillData()).getLong("billid");
        DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billId);
        JSONObject returnSuccess;
        switch (eventId) {
            case "returngoods": // 退货
                // The check returns JSON with a success flag and, on failure, an error text that
                // is shown to the user instead of opening a form.
                returnSuccess = SaleOrderDBHelper.checkReturnRule(orderInfo, false, selectitemList);
                if (returnSuccess.getBoolean("success")) {
                    this.goPage("ocpos_return_apply", selectitemList);
                }
                else {
                    ((ExtBillView) view).showMessage(returnSuccess.getString("error"));
                }
                break;
            case "changegoods": // 换货
                // Exchange runs the same rule check with the same arguments as return; only the
                // form opened on success differs.
                returnSuccess = SaleOrderDBHelper.checkReturnRule(orderInfo, false, selectitemList);
                if (returnSuccess.getBoolean("success")) {
                    this.goPage("ocpos_exchange_apply", selectitemList);
                }
                else {
                    ((ExtBillView) view).showMessage(returnSuccess.getString("error"));
                }
                break;
            default:
                break;
        }
        // Reached for all clicks that had a selection, including ids other than returngoods and
        // changegoods.
        super.onClick(event);
    }

    /**
     * Opens viewId in a new titled window with browser history disabled, passing the order id and
     * the picked entry ids as custom parameters.
     */
    private void goPage(String viewId, List<Long> selectitemList) {
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId(viewId);
        openParam.setEnabelHistory(false);
        openParam.addCustomParam("billId", ((BillFormData) this.getBillData()).getString("billid"));
        // The ids are joined with commas, so [101, 102] is passed as "101,102".
        openParam.addCustomParam("selectitemList",
                StringUtils.join(selectitemList.toArray(), ","));
        ((ExtBillView) this.getView()).showView(openParam);
    }
}
