/*
 * Refund dialog for customer compensation on a sale order: afterCreateNewData loads the order
 * named by the Id and entityid custom parameters, copies its currency and the caller's amounts
 * into the model, and derives a recoverable amount from the order's goods entries. The OK button
 * re-reads needpayamount from the show parameters, checks the entered amount against it, and
 * returns a payment map to the parent before closing.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * @description 客户赔付表单
 */
public class CustCompensationPayPlugin extends OcbaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityId = (String) formShowParameter.getCustomParam("entityid");
        this.getModel().setValue("payseq", formShowParameter.getCustomParam("payseq"));
        // The order is loaded from the database by id and entity name, so its entries reflect the
        // saved order rather than unsaved edits in the caller.
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("Id"), entityId);
        long currencyId = DynamicObjectUtil.getPkValue(saleOrder, "currencyid");
        // The same currency id fills both the display currency and the pay currency.
        this.getModel().setValue("currency", currencyId);
        this.getModel().setValue("paycurrency", currencyId);
        // 还需支付金额
        BigDecimal needPayAmount = CommonUtil.formatObjectToDecimal(formShowParameter.getCustomParam("needpayamount"));
        BigDecimal payBackAmount = CommonUtil.formatObjectToDecimal(formShowParameter.getCustomParam("paybackamount"));
        // The editable amount starts as the caller's paybackamount; needpayamount is kept for
        // display and checks.
        this.getModel().setValue("amount", payBackAmount);
        this.getModel().setValue("needpayamount", needPayAmount);
        // 可冲退的金额 = 让利总额+优惠券总额
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        // Without goods entries the recoverable amount is never set and keeps its default.
        if (CollectionUtils.isEmpty(docGoodsEntry)) {
            return;
        }
        // 让利总额
        BigDecimal sumIntegratedAmount = BigDecimal.ZERO;
        // 优惠券总额
        BigDecimal sumCouponDiscount = BigDecimal.ZERO;
        for (DynamicObject doGoodsEntry : docGoodsEntry) {
            sumIntegratedAmount = sumIntegratedAmount.add(DynamicObjectUtils.getBigDecimal(doGoodsEntry, "integraldistamount"));
            sumCouponDiscount = sumCouponDiscount.add(DynamicObjectUtils.getBigDecimal(doGoodsEntry, "coupondiscount"));
        }
        BigDecimal sumDiscount = sumIntegratedAmount.add(sumCouponDiscount);
        // 若可退大于应退，则可退金额为应退金额
        if (needPayAmount.abs().compareTo(sumDiscount.abs()) < 0) {
            sumDiscount = needPayAmount;
        }
        this.getModel().setValue("recoverableamount", sumDiscount);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        if (StringUtils.equals(source.getKey(), "btnok")) {
            BigDecimal payAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("amount"));
            // Refunds are entered as negative numbers, so any positive amount is refused; zero
            // passes this check.
            if (payAmount.compareTo(BigDecimal.ZERO) > 0) {
                this.getView().showErrorNotification("退款金额应小于0。");
                return;
            }
            FormShowParameter parameter = this.getView().getFormShowParameter();
            // 还需支付金额
            BigDecimal needPayAmount = CommonUtil.formatObjectToDecimal(parameter.getCustomParam("needpayamount"));
            // A zero need-pay amount is rejected before comparing sizes.
            if (needPayAmount.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showErrorNotification("还需支付金额为0，无需发起支付。");
                return;
            }
            CommonUtil.formatObjectToDecimal(this.getModel().getValue("recoverableamount"));
            // 只要前台选择的金额大于还需支付金额就报错
            if (payAmount.abs().compareTo(needPayAmount.abs()) > 0) {
                this.getView().showErrorNotification("输入金额不允许大于还需支付金额。");
                return;
            }
            Object payWay = parameter.getCustomParam("payway");
            DynamicObject payCurrency = (DynamicObject) this.getModel().getValue("paycurrency");
            HashMap<String, Object> map = new HashMap<String, Object>(0);
            map.put("showamount", payAmount);
            // The returned entry carries the refund in showamount and no payback amount.
            map.put("paybackamount", BigDecimal.ZERO);
            map.put("paycurrency", payCurrency.getPkValue());
            map.put("payway", payWay);
            // The source replace-pay-way id is passed through as a long; payway is forwarded
            // unchanged from the caller.
            map.put("srcreplacepaywayid", CommonUtil.formatObejctToLong(parameter.getCustomParam("srcreplacepaywayid")));
            map.put("paytime", TimeServiceHelper.now());
            map.put("payseq", this.getModel().getValue("payseq"));
            // Data is returned before close so the parent receives it when this dialog closes.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
}
