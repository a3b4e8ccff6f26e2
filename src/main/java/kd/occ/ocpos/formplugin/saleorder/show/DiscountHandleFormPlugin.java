/*
 * Builds a list of ways to handle a sale order's coupon, points and gift discounts from the form's
 * custom parameters, then checks the user's ticks and returns the chosen rows to the parent form.
 * On creation, each non-zero amount adds rows to "entryentity" through a per-source helper that
 * delegates to createNewEntry. A recognised return mode adds one ticked, locked row; any other
 * mode adds both an offset row ("1") and a compensation row ("2"), unticked. On "btnok", click
 * requires exactly one ticked row for each source type present, then returns the selected rows
 * plus the "giftvalue" parameter and closes.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.enums.ReturnModelEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.FormViewUtil;

/**
 * 优惠处理方式
 */
public class DiscountHandleFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // These amounts drive which rows appear; the abs() checks below mean a negative amount
        // still produces rows, only zero is skipped.
        BigDecimal giftDiscountAmt = CommonUtil.formatObjectToDecimal(parameter.getCustomParam("giftdiscountamount")),
                ticketDiscountAmt = CommonUtil.formatObjectToDecimal(parameter.getCustomParam("coupondiscount")),
                integralDiscountAmt = CommonUtil.formatObjectToDecimal(parameter.getCustomParam("integraldistamount")),
                srcAmount = CommonUtil.formatObjectToDecimal(parameter.getCustomParam("srcamount"));
        // Both modes are cast straight to String and later used as the receiver of equals, so each
        // must be non-null whenever its matching discount amount is non-zero.
        String pointReturnMode = (String) parameter.getCustomParam("pointreturnmode"),
                ticketReturnMode = (String) parameter.getCustomParam("cashcouponreturnmode");

        DynamicObjectCollection docEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (docEntry == null){
            return;
        }
        // Passed to every created row; the value "C" makes createNewEntry truncate the
        // after-discount amount to whole units.
        String retDiscountHandleWay = (String) parameter.getCustomParam("retdiscounthandleway");
        // 券优惠额
        if (ticketDiscountAmt.abs().compareTo(BigDecimal.ZERO) > 0) {
            // Rows are appended in the order coupon, points, gift, and createNewEntry relies on
            // the current row count to find the index of the row it just added.
            createNewTicketEntry(docEntry, ticketDiscountAmt, srcAmount, ticketReturnMode, retDiscountHandleWay);
        }
        // 积分优惠额
        if (integralDiscountAmt.abs().compareTo(BigDecimal.ZERO) > 0) {
            createNewPointEntry(docEntry, integralDiscountAmt, srcAmount, pointReturnMode, retDiscountHandleWay);
        }
        // 赠品优惠额
        if (giftDiscountAmt.abs().compareTo(BigDecimal.ZERO) > 0) {
            createNewGiftEntry(docEntry, giftDiscountAmt, srcAmount, retDiscountHandleWay);
        }
        // Refreshes the grid so rows added directly to the model become visible.
        this.getView().updateView("entryentity");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 按钮监听
        Button btnOk = (Button) this.getView().getControl("btnok");
        // Without this registration the dialog's click handler never receives the OK button event.
        btnOk.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "btnok")) {
            DynamicObjectCollection docEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // With no rows the button does nothing and the dialog stays open.
            if (CollectionUtils.isEmpty(docEntry)){
                return;
            }
            // Collects ticked rows in grid order; a second tick of the same source type is still
            // added, but the message it triggers blocks the return further down.
            List<DynamicObject> lstSelRow = new ArrayList<>(0);
            StringBuilder sbMsg = new StringBuilder();
            for (DynamicObject doEntry : docEntry) {
                boolean isSelect = DynamicObjectUtils.getBoolean(doEntry,"chkselect");
                String distSrcType = DynamicObjectUtils.getString(doEntry,"distsrctype");
                if (!isSelect){
                    continue;
                }
                // 同一种优惠的不同处理方式只能选择一种
                if (lstSelRow.stream().anyMatch(x -> distSrcType.equals(DynamicObjectUtils.getString(x,"distsrctype")))){
                    // Messages are joined with CRLF so each problem shows on its own line.
                    if (sbMsg.length() > 0) {
                        sbMsg.append("\r\n");
                    }
                    // Example: ticking both the offset and compensation rows for coupons makes the
                    // second row hit this branch and add the coupon message once.
                    if ("1".equals(distSrcType)){
                        sbMsg.append("券优惠额只能选择一种优惠处理方式");
                    }else if ("2".equals(distSrcType)){
                        sbMsg.append("积分优惠额只能选择一种优惠处理方式");
                    }else {
                        sbMsg.append("赠品优惠额只能选择一种优惠处理方式");
                    }
                }
                lstSelRow.add(doEntry);
            }
            // 券优惠额需要选择处理方式
            if (docEntry.stream().anyMatch(x -> "1".equals(DynamicObjectUtils.getString(x,"distsrctype")))
                    && docEntry.stream().noneMatch(x -> "1".equals(DynamicObjectUtils.getString(x,"distsrctype")) && DynamicObjectUtils.getBoolean(x,"chkselect"))){
                if (sbMsg.length() > 0) {
                    sbMsg.append("\r\n");
                }
                sbMsg.append("请选择券优惠额处理方式");
            }

            // 积分优惠额需要选择处理方式
            if (docEntry.stream().anyMatch(x -> "2".equals(DynamicObjectUtils.getString(x,"distsrctype")))
                    && docEntry.stream().noneMatch(x -> "2".equals(DynamicObjectUtils.getString(x,"distsrctype")) && DynamicObjectUtils.getBoolean(x,"chkselect"))){
                if (sbMsg.length() > 0) {
                    sbMsg.append("\r\n");
                }
                sbMsg.append("请选择积分优惠额处理方式");
            }

            // 赠品优惠额需要选择处理方式
            if (docEntry.stream().anyMatch(x -> "3".equals(DynamicObjectUtils.getString(x,"distsrctype")))
                    && docEntry.stream().noneMatch(x -> "3".equals(DynamicObjectUtils.getString(x,"distsrctype")) && DynamicObjectUtils.getBoolean(x,"chkselect"))){
                if (sbMsg.length() > 0) {
                    sbMsg.append("\r\n");
                }
                sbMsg.append("请选择赠品优惠额处理方式");
            }

            // Any collected message blocks the return, and the dialog stays open so the user can
            // correct the ticks.
            if (sbMsg.length() > 0){
                NotificationUtil.showDefaultTipNotify(sbMsg.toString(),this.getView());
                return;
            }
            // Final guard for when nothing is ticked and no per-type message was raised.
            if (lstSelRow.size() == 0) {
                this.getView().showErrorNotification("请选择优惠处理方式。");
                return;
            }
            Map<String, Object> data = new HashMap<>(0);
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String giftValueData = (String) parameter.getCustomParam("giftvalue");

            // The selected row objects themselves are handed back under "data", and "giftvalue"
            // passes the caller's parameter through unchanged.
            data.put("data", lstSelRow);
            data.put("giftvalue", giftValueData);

            // Data is returned before closing so the parent's close callback can read it.
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }

    private void createNewPointEntry(DynamicObjectCollection docEntry, BigDecimal discountAmt, BigDecimal srcAmount, String pointReturnMode,String retDiscountHandleWay) {
        // DeductionByValue yields a single ticked offset row ("1") and CustomerCompensation a
        // single ticked compensation row ("2"); any other mode leaves both rows for the user to
        // choose from. The source type here is "2" (points).
        if (pointReturnMode.equals(ReturnModelEnum.DeductionByValue.getValue())){
            createNewEntry(docEntry, "1", discountAmt, srcAmount,"2",retDiscountHandleWay,true);
        }else if (pointReturnMode.equals(ReturnModelEnum.CustomerCompensation.getValue())){
            createNewEntry(docEntry, "2", discountAmt, srcAmount,"2",retDiscountHandleWay,true);
        }else {
            createNewEntry(docEntry, "1", discountAmt, srcAmount,"2",retDiscountHandleWay,false);
            createNewEntry(docEntry, "2", discountAmt, srcAmount,"2",retDiscountHandleWay,false);
        }
    }

    private void createNewTicketEntry(DynamicObjectCollection docEntry, BigDecimal discountAmt, BigDecimal srcAmount, String ticketReturnMode,String retDiscountHandleWay) {
        // Same mode mapping as for points, with source type "1" (coupon).
        if (ticketReturnMode.equals(ReturnModelEnum.DeductionByValue.getValue())){
            createNewEntry(docEntry, "1", discountAmt, srcAmount,"1",retDiscountHandleWay,true);
        }else if (ticketReturnMode.equals(ReturnModelEnum.CustomerCompensation.getValue())){
            createNewEntry(docEntry, "2", discountAmt, srcAmount,"1",retDiscountHandleWay,true);
        }else {
            createNewEntry(docEntry, "1", discountAmt, srcAmount,"1",retDiscountHandleWay,false);
            createNewEntry(docEntry, "2", discountAmt, srcAmount,"1",retDiscountHandleWay,false);
        }
    }

    private void createNewGiftEntry(DynamicObjectCollection docEntry, BigDecimal discountAmt, BigDecimal srcAmount,String retDiscountHandleWay) {
        // Gift discounts take no return mode, so both handling rows are always offered unticked.
        createNewEntry(docEntry, "1", discountAmt, srcAmount,"3",retDiscountHandleWay,false);
        createNewEntry(docEntry, "2", discountAmt, srcAmount,"3",retDiscountHandleWay,false);
    }

    /**
     * 创建新的分录
     * @param discountType 优惠处理类型 1:冲抵 2:补偿
     * @param distSrcType  优惠来源类型 1:券 2:积分 3:赠品
     */
    private void createNewEntry(DynamicObjectCollection docEntry, String discountType, BigDecimal discountAmt, BigDecimal srcAmount, String distSrcType,String retDiscountHandleWay,boolean isSelect) {
        // addNew appends at the end, so the new row's index is getRowCount() - 1, which the lock
        // below depends on.
        DynamicObject doEntry = docEntry.addNew();
        // 如果是默认处理方式，则勾选，添加分录后设置分录不能编辑
        if (isSelect){
            doEntry.set("chkselect", Boolean.TRUE);
            // Locking the checkbox keeps the only offered row for this source ticked, so the
            // per-type checks in click always pass for it.
            FormViewUtil.setUnEnable(this.getView(), docEntry.getRowCount() - 1, new String[]{"chkselect"});
        }
        doEntry.set("discounttype", discountType);
        doEntry.set("discountamount", discountAmt);
        // Example: 12.75 stays 12.75 in discountamount but becomes 12 in afdiscountamount;
        // ROUND_DOWN truncates toward zero, so -12.75 becomes -12.
        if (StringUtils.equals(retDiscountHandleWay, "C")){
            discountAmt = discountAmt.setScale(0, BigDecimal.ROUND_DOWN);
        }
        doEntry.set("afdiscountamount", discountAmt);
        // Every row carries the same source amount, whichever handling type it offers.
        doEntry.set("srcamount", srcAmount);
        doEntry.set("distsrctype", distSrcType);
    }
}
