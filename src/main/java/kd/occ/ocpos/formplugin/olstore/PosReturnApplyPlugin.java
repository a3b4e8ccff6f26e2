/*
 * Builds an online return application from a sale order and submits it as a sale return.
 * afterDataLoad reads billId and the comma-separated selected entry ids from the custom params and
 * keeps billid on the form. It fills contact and default address from member services and adds one
 * goodslist row per selected order entry. If every selected entry's delivery status matches a
 * fixed status record, it fixes return type D and hides the distribution panel. onDataChange
 * toggles panels by return type and onClick routes submit, revoke and address picking. returnApply
 * reloads the order by the stored billid, matches rows back to order entries, validates by return
 * type and calls SaleOrderDBHelper.addSaleReturn before opening a success page.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.pojo.vo.member.user.AddressVO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserByIdVO;
import kd.occ.ocbase.common.util.ButtonFastClickUtil;
import kd.occ.ocepfp.common.constant.Enums;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 电商线上退货申请
 */
public class PosReturnApplyPlugin extends ExtBillViewPlugin {
    /**
     * Entry key of the goods grid; afterDataLoad fills it and returnApply reads it back, so both
     * must use the same key.
     */
    private static final String itementrys = "goodslist";
    protected static Log logger = LogFactory.getLog(PosRefundApplyPlugin.class);
    private static Pattern pattern = Pattern.compile("^1[3|4|5|7|8][0-9]\\d{4,8}$");
    /**
     * Interval in milliseconds handed to ButtonFastClickUtil.isFastClickByTime in onClick to
     * throttle the submit button.
     */
    private static final int MIN_CLICK_DELAY_TIME = 2000;

    @Override
    public void afterDataLoad(LoadDataEvent event) {

        // super.onDataLoad returns the form's data object; totalrealamount is written onto it
        // directly, while the other fields go through updateValue on the bill data.
        DynamicObject data = super.onDataLoad(event);

        boolean allToDelivery = true;
        // parseLong throws NumberFormatException when billId is absent or not numeric, so the page
        // needs this custom param to load.
        Long billId = Long.parseLong(event.getCustomParam().getString("billId"));
        String selectItemList = event.getCustomParam().getString("selectitemList");
        // Ids stay strings and are later matched with String.valueOf of each entry pk, e.g.
        // "101,102" matches entries 101 and 102; a space after a comma would stop a match.
        List<String> selectItemIds = Arrays.asList(selectItemList.split(","));

        ((BillFormData) this.getBillData()).updateValue("billid", billId);
        DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billId);
        data.set("totalrealamount", orderInfo.getBigDecimal("totalrealamount"));
        DynamicObjectCollection goodsentryentity = orderInfo.getDynamicObjectCollection("goodsentryentity");
        // The same member id drives both the profile lookup and the default address lookup.
        long memberId = ((ExtBillView) this.view).getExtCtx().getMemberId();
        //自动获取默认会员信息
        JSONObject resultJson = OlstoreMemberHelper.getMemberInfoById(memberId);
        // Contact name and phone are filled only when the lookup returns code 0; otherwise they
        // keep their loaded values.
        if (resultJson != null && resultJson.getInteger("code") == 0) {
            JSONObject jsonData = resultJson.getJSONObject("data");
            QueryUserByIdVO vo = JSONObject.toJavaObject(jsonData, QueryUserByIdVO.class);
            ((BillFormData) this.getBillData()).updateValue("linkman", vo.getName());
            ((BillFormData) this.getBillData()).updateValue("linkphone", vo.getMobile());
        }

        //自动获取会员默认地址
        AddressVO defaultAddress = queryDefaultAddress(memberId);
        // Address text, district and address id are set together, so the popup (addressid) and the
        // submit (address, districtid) refer to the same address.
        if (defaultAddress != null) {
            ((BillFormData) this.getBillData()).updateValue("address", defaultAddress.getDetailedAddress());
            ((BillFormData) this.getBillData()).updateValue("districtid", defaultAddress.getDistrictId());
            ((BillFormData) this.getBillData()).updateValue("addressid", defaultAddress.getId());
        }

        // Only entries whose pk is in the selection become rows; the rest of the order is ignored.
        for (DynamicObject goodsEntry : goodsentryentity) {
            //判断每个商品状态
            if (selectItemIds.contains(String.valueOf(DynamicObjectUtil.getPkValue(goodsEntry)))) {
                // Loads a fixed deliver-status record and compares names with it; the load runs
                // once for every selected entry.
                DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle(1026065142993238016L, "ococic_deliverstatus");
                DynamicObjectCollection salesorderdelivery = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
                // Only the first delivery record of each entry is checked, so each selected entry
                // needs at least one.
                DynamicObject delivery = salesorderdelivery.get(0);
                String deliverystatus = delivery.getDynamicObject("deliverystatus").getString("name");
                // A single selected entry with a different status name clears the flag for the
                // whole selection.
                if (!deliveryStatus.getString("name").equals(deliverystatus)) {
                    allToDelivery = false;
                }
                DynamicObject goods = goodsEntry.getDynamicObject("goodsid");
                DynamicObject dataObject = ((BillFormData) this.getBillData()).createNewEntryDynamicObject(itementrys);
                // The row id is the order entry pk, which returnApply matches back against the
                // reloaded order entries.
                dataObject.set("id", DynamicObjectUtil.getPkValue(goodsEntry)); //商品单明细
                dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + goods.getString("thumbnail"));
                dataObject.set("itemname", goods.getString("name"));
                // Shown as a plain string with trailing zeros stripped, e.g. 120.00 becomes "120".
                dataObject.set("retailprice", goodsEntry.getBigDecimal("amount").stripTrailingZeros().toPlainString());
                // Unit price is balamount divided by saleqty at 2 places, half-up, e.g. 100 / 3
                // gives "33.33" and 50.00 / 2 gives "25"; a zero saleqty makes divide throw
                // ArithmeticException.
                dataObject.set("memberprice", goodsEntry.getBigDecimal("balamount").divide(goodsEntry.getBigDecimal("saleqty"), 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                // The default apply quantity is the whole sold quantity truncated to an int, e.g.
                // 2.5 becomes 2.
                dataObject.set("applyqty", goodsEntry.getBigDecimal("saleqty").intValue());
                ((BillFormData) getBillData()).addEntryRow(itementrys, dataObject);
            }
        }

        // Also true when no entry was selected, since only the loop clears it. The result matches
        // what onDataChange does for types C and D.
        if (allToDelivery) {
            ((BillFormData) this.billData).updateValue("returntype", "D");
            ((ExtBillView) this.view).setActiveByValue("returntype", "D");
            ((ExtBillView) this.view).hide("distributionpanel", true);
        }


    }


    /**
     * 根据用户ID获取默认地址
     */
    protected AddressVO queryDefaultAddress(long memberId) {
        // 获取默认地址
        JSONObject jsonRes = OlstoreMemberHelper.queryDefaultAddressByUserId(memberId);
        // The data list is cast to List<AddressVO> and its first element taken; a successful reply
        // with an empty list makes get(0) throw.
        if ((Boolean) jsonRes.get("success")) {
            List<AddressVO> addressList = (List<AddressVO>) jsonRes.get("data");
            return addressList.get(0);
        } else {
            return null;
        }
    }

    @Override
    protected void onClick(ClickEvent event) {

        String eventId = event.getId();
        switch (eventId) {
            case "submit":
                // returnApply runs only when the click is not flagged as too quick within
                // MIN_CLICK_DELAY_TIME.
                if (!ButtonFastClickUtil.isFastClickByTime(MIN_CLICK_DELAY_TIME)) {
                    // 点击时间间隔超过设置值时才进行提交
                    returnApply();
                }
                break;
            case "revoke":
                // Opens the order list through goPage with a null bill id.
                goPage("ocpos_orderlistm", null);
                break;
            case "distribution":
                // Opens the member address page as a popup, passing the current addressid.
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.Pop);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.addCustomParam("addressid", ((BillFormData) billData).getString("addressid"));
                openParam.setViewId("ocpos_memberaddressm");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            default:
                break;
        }
        // super.onClick runs for every id after the local handling.
        super.onClick(event);
    }

    /**
     * Opens the page in a new window. It forwards this view's id as sourceviewid, the bill id
     * (null on revoke), and the form's return type, address, pickup time, contact and express
     * fields.
     */
    private void goPage(String viewId, String billId) {
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId(viewId);
        openParam.addCustomParam("sourceviewid", "ocpos_return_apply");
        openParam.addCustomParam("billId", billId);
        openParam.addCustomParam("returntype", ((BillFormData) billData).getString("returntype"));
        openParam.addCustomParam("address", ((BillFormData) billData).getString("address"));
        openParam.addCustomParam("address", ((BillFormData) billData).getString("address"));
        openParam.addCustomParam("pickuptime",((BillFormData) this.getBillData()).getDate("pickuptime"));
        openParam.addCustomParam("linkphone", ((BillFormData) this.getBillData()).getString("linkphone"));
        openParam.addCustomParam("linkman", ((BillFormData) this.getBillData()).getString("linkman"));
        openParam.addCustomParam("expressno", ((BillFormData) this.getBillData()).getString("expressno"));
        // The express company goes by name here, while returnApply submits expresscomp.id.
        openParam.addCustomParam("expresscomp", ((BillFormData) this.getBillData()).getString("expresscomp.name"));
        ((ExtBillView) this.getView()).showView(openParam);
    }


    /**
     * 退货申请处理
     */
    private void returnApply() {
        // The order is reloaded from the stored billid instead of reusing the afterDataLoad copy,
        // so the sold quantities checked below are read at submit time.
        long billid = ((BillFormData) this.getBillData()).getLong("billid");
        DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billid);
        JSONObject param = new JSONObject();
        DynamicObjectCollection goodsentryentity = orderInfo.getDynamicObjectCollection("goodsentryentity");
        List<Map<String, Object>> lstData = new ArrayList<>();
        DynamicObjectCollection entryRowData = ((BillFormData) this.getBillData()).getEntryRowData(itementrys);


        // Each form row is matched to its order entry by comparing string ids; a row without a
        // matching entry adds nothing to lstData.
        for (DynamicObject viewItem : entryRowData) {
            for (DynamicObject item : goodsentryentity) {
                if (viewItem.getString("id").equals(String.valueOf(item.getPkValue()))) {
                    DynamicObjectCollection salesorderdelivery = item.getDynamicObjectCollection("salesorderdelivery");
                    BigDecimal applyqty = viewItem.getBigDecimal("applyqty");
                    BigDecimal saleqty = item.getBigDecimal("saleqty");
                    // Applying more than was sold stops the submit, e.g. 3 against a sold 2 shows
                    // the message with quantity 2 and returns before anything is sent.
                    if (applyqty.compareTo(saleqty) > 0) {
                        ((ExtBillView) this.view).showMessage("申请退货数量不能大于实际购买数量。商品名称：" + viewItem.getString("itemname") + "的实际购买数量：" + saleqty.intValue());
                        return;
                    }
                    // Each line carries the entry pk, the pk of its first delivery record and the
                    // negated quantity, e.g. applying 2 gives changeqty -2.
                    Map<String, Object> map = new HashMap<>();
                    map.put("entryid", item.getPkValue());
                    map.put("subentryid", salesorderdelivery.get(0).getPkValue());
                    map.put("changeqty", applyqty.negate());
                    lstData.add(map);
                }
            }
        }
        // Reason and remark are checked only after the quantity loop, so a quantity error is
        // reported first.
        Object reason = ((BillFormData) this.getBillData()).get("reason.id");
        String remark = ((BillFormData) this.billData).getString("remark");
        if (StringUtil.isNull(reason)) {
            ((ExtBillView) this.view).showMessage("请选择退货原因。");
            return;
        }
        if (StringUtil.isNull(remark)) {
            ((ExtBillView) this.view).showMessage("请描述申请售后服务的具体原因。");
            return;
        }
        String returnType = ((BillFormData) this.getBillData()).getString("returntype");
        String districtid = ((BillFormData) this.getBillData()).getString("districtid");
        String address = ((BillFormData) this.getBillData()).getString("address");
        String linkphone = ((BillFormData) this.getBillData()).getString("linkphone");

        // Type A requires a pickup time and sets isselfpickup true. Type B requires an express
        // number and company id and sets isselfpickup false. C, D and any other value add nothing
        // beyond the common fields.
        switch (returnType) {
            case "A":
                Date selfpickuptime = ((BillFormData) this.getBillData()).getDate("pickuptime");
                if (selfpickuptime == null) {
                    ((ExtBillView) this.view).showMessage("请选择取件时间。");
                    return;
                }
                param.put("isselfpickup", true);
                param.put("selfpickuptime", selfpickuptime);
                break;
            case "B":
                String expressno = ((BillFormData) this.getBillData()).getString("expressno");
                String expresscomp = ((BillFormData) this.getBillData()).getString("expresscomp.id");
                if (StringUtil.isNull(expressno)) {
                    ((ExtBillView) this.view).showMessage("请填写物流单号。");
                    return;
                }
                if (StringUtil.isNull(expresscomp)) {
                    ((ExtBillView) this.view).showMessage("请选择物流公司。");
                    return;
                }
                param.put("isselfpickup", false);
                param.put("expressno", expressno);
                param.put("expresscomp", expresscomp);
                break;
            case "C":
            case "D":
                break;
            default:
                break;
        }
        // These common fields go out for every type, including the fixed order source "E" and the
        // reason id.
        param.put("returntype", ((BillFormData) this.billData).getString("returntype"));
        param.put("address", address);
        param.put("districtid", districtid);
        param.put("deliverphonenumber", linkphone);
        param.put("returnreason", reason);
        param.put("ordersource", "E");
        param.put("comment", remark);
        logger.info("退货退款参数param：" + JSON.toJSONString(param));
        // The result map holds billId on success, or an error text that is shown as a message.
        Map<String, Object> orderResult = SaleOrderDBHelper.addSaleReturn(orderInfo, param, true, lstData);
        // A null result shows nothing and leaves the user on this page.
        if (orderResult != null) {
            if (orderResult.get("billId") != null) {
                logger.info("退货退款成功，正在跳到退款详情页面，退款billId：" + orderResult.get("billId"));
                // The new return bill id is passed to the success page through goPage.
                goPage("ocpos_postsale_success", String.valueOf(orderResult.get("billId")));
            } else {
                ((ExtBillView) this.view).showMessage((String) orderResult.get("error"));
            }

        }
    }

    @Override
    protected void onDataChange(DataChangeEvent event) {
        //面板切换
        String returnType = event.getBillData().getString("returntype");
        // Visibility follows returntype on each data change. A shows distribution and pickup time
        // and hides express. B shows express and distribution and hides pickup time. C and D hide
        // only distribution and leave the other panels as they were.
        if (StringUtil.isNotNull(returnType)) {
            switch (returnType) {
                case "A":
                    ((ExtBillView) this.view).hide("expresspanel", true);
                    ((ExtBillView) this.view).hide("distributionpanel", false);
                    ((ExtBillView) this.view).hide("pickuptime", false);
                    break;
                case "B":
                    ((ExtBillView) this.view).hide("expresspanel", false);
                    ((ExtBillView) this.view).hide("distributionpanel", false);
                    ((ExtBillView) this.view).hide("pickuptime", true);
                    break;
                case "C":
                case "D":
                    ((ExtBillView) this.view).hide("distributionpanel", true);
                    break;
                default:
                    break;
            }
        }
        // super.onDataChange runs whether or not a return type is set.
        super.onDataChange(event);
    }

    @Override
    protected void beforeQueryF7(SelectDataEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            // The reason lookup is limited to records whose group equals a fixed group id; other
            // lookups pass through unfiltered.
            case "reason":
                //只取退货原因单据
                event.getQueryFilter().addFilter("group", Enums.SqlCompareOperator.equal,1062223569272256512L);
                break;
            default:
                break;
        }
        super.beforeQueryF7(event);
    }

}
