/*
 * Runs a cash payment dialog for a sale order. When created, it fills its model from the caller's
 * custom parameters. On the btnok click it checks the entered amount against the amount still due
 * and the direction, works out change, returns the result to the parent form and closes. The
 * saleoption value picks the direction, "1" for a sale and "0" for a refund, and both handlers
 * branch on it. Change is capped by getMaxReturnCash, which reads the org's system parameters and
 * otherwise falls back to zero.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ocpos.business.commonhelper.AmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

public class SaleOrderCashPayPlugin extends OcbaseFormPlugin {
	private static final String AMOUNT = "amount";
	private static final String PAYCURRENCY = "paycurrency";

	private static final String NEEDPAYAMOUNT = "needpayamount";

	private static final String SALEOPTION = "saleoption";
	private static final String ORG = "bizorgid";

	/**
	 * Copies the caller's parameters into the model, including payflowid and refundmap, which
	 * click later forwards to the parent unchanged, then presets the amount by direction.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		long bizOrgId =
				CommonUtil.formatObejctToLong(parameter.getCustomParam("bizorgid"));
		String saleOption = (String) parameter.getCustomParam("saleoption");
		BigDecimal needPayAmount =
				CommonUtil.formatObjectToDecimal(parameter.getCustomParam(NEEDPAYAMOUNT));
		this.getModel().setValue(SALEOPTION, saleOption);
		this.getModel().setValue("bizorgid", bizOrgId);
		this.getModel().setValue("payway", parameter.getCustomParam("paywayid"));
		this.getModel().setValue("currency", parameter.getCustomParam("paycurrencyid"));
		this.getModel().setValue(PAYCURRENCY, parameter.getCustomParam("paycurrencyid"));

		this.getModel().setValue("biztype", parameter.getCustomParam("biztype"));
		this.getModel().setValue(NEEDPAYAMOUNT, parameter.getCustomParam(NEEDPAYAMOUNT));
		this.getModel().setValue("payflowid", parameter.getCustomParam("payflowid"));
		this.getModel().setValue("refundmap", parameter.getCustomParam("refundmap"));
		// For a sale the amount starts as the due amount after the wipe-zero mode of the org and
		// branch is applied, and the field stays editable.
		if (StringUtils.equals(saleOption, "1")) {
			long branchId =
					CommonUtil.formatObejctToLong(parameter.getCustomParam("salebranchid"));
			this.getModel().setValue(AMOUNT,
					AmountHelper.getAmountAfterWipeZeroMode(bizOrgId, branchId, needPayAmount));
		} else if (StringUtils.equals(saleOption, "0")) {
			this.getView().setEnable(Boolean.FALSE, AMOUNT);

			this.getModel().setValue(AMOUNT, needPayAmount);
		} else {
			this.getView().showErrorNotification("销售方向为空。");
		}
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
		DynamicObject payWay = (DynamicObject) this.getModel().getValue("payway");
		if (StringUtils.equals(source.getKey(), "btnok")) {
			BigDecimal inputAmount =
					CommonUtil.formatObjectToDecimal(this.getModel().getValue(AMOUNT));
			String saleOption = this.getModel().getValue(SALEOPTION).toString();

			// 实际支付金额
			BigDecimal showAmount = inputAmount;
			// 找零金额
			BigDecimal returnCashAmount = BigDecimal.ZERO;
			// 系统参数中的最大找零金额

			BigDecimal maxReturnCash = getMaxReturnCash();
			BigDecimal needpayamount = this.getModel().getDataEntity().getBigDecimal("needpayamount");
			if (StringUtils.equals(saleOption, "1")) {
				if (inputAmount.compareTo(BigDecimal.ZERO) <= 0) {
					this.getView().showErrorNotification("支付金额应大于0。");
					return;
				}
				// Only the pay way with id 3 gives change: with 95 due and 100 entered, change is
				// 5. Any other pay way keeps change at zero and may not exceed the due amount,
				// which is written back into the field.
				if (payWay.getLong("id") == 3) {
					returnCashAmount = inputAmount.subtract(needpayamount);
				} else {

					if (needpayamount.compareTo(BigDecimal.ZERO) == 0) {
						this.getView().showErrorNotification("还需支付金额为0，无需发起支付。");
						return;
					}
					if (inputAmount.compareTo(needpayamount) > 0) {
						this.getModel().setValue(AMOUNT, needpayamount);
						this.getView().showErrorNotification("其他支付方式支付金额不允许大于还需支付金额");
						return;
					}
				}
			} else if (StringUtils.equals(saleOption, "0")) {
				if (inputAmount.compareTo(BigDecimal.ZERO) >= 0) {
					this.getView().showErrorNotification("退款金额应小于0。");
					return;
				}
				// With -50 due and -60 entered, change is -50 - (-60) = 10; entering -40 gives
				// -10, which is raised to zero below.
				returnCashAmount = needpayamount.subtract(inputAmount);
			} else {
				this.getView().showErrorNotification("支付方向不能为空。");
				return;
			}
			// The cap applies in both directions, and with no configured maximum it is zero, so
			// any positive change is rejected.
			if (returnCashAmount.compareTo(maxReturnCash) > 0) {
				this.getModel().setValue(AMOUNT, needpayamount);
				this.getView().showErrorNotification("超过最大找零金额，请重新输入");
				return;
			}
			if (returnCashAmount.compareTo(BigDecimal.ZERO) < 0) {
				returnCashAmount = BigDecimal.ZERO;
			}

			// The reported amount nets out the change: a 100 sale with 5 change reports 95, a -60
			// refund with 10 change reports -50.
			if (StringUtils.equals(saleOption, "1")) {
				showAmount = inputAmount.subtract(returnCashAmount);
			} else {
				showAmount = inputAmount.add(returnCashAmount);

			}
			FormShowParameter parameter = this.getView().getFormShowParameter();
			Map<String, Object> map = new HashMap<String, Object>(0);
			map.put("showamount", showAmount);
			map.put("paycurrency", this.getModel().getValue("paycurrency"));
			map.put("returncashamount", returnCashAmount);
			map.put("payflowid", this.getModel().getValue("payflowid"));
			map.put("refundmap", this.getModel().getValue("refundmap"));
			map.put("payway", payWay);
			map.put("srcpaywaytype", SaleOrderHelper.getPayWayType(payWay));
			map.put("srcreplacepaywayid",
					CommonUtil.formatObejctToLong(parameter.getCustomParam("srcreplacepaywayid")));
			map.put("paytime", TimeServiceHelper.now());
			// 返回支付信息给父单据
			this.getView().returnDataToParent(map);
			// 关闭自身页面
			this.getView().close();
		}

	}

	/**
	 * Returns zero when the model has no org, cash-return control is off for the org and branch,
	 * or no maximum is stored. The salebranchid custom parameter must already be a Long, because
	 * it is unboxed without conversion.
	 */
	private BigDecimal getMaxReturnCash() {
		DynamicObject dataEntity = getModel().getDataEntity(true);
		// 销售机构
		long orgId = DynamicObjectUtils.getPkValue(dataEntity, ORG);
		if (orgId == 0) {
			return BigDecimal.ZERO;
		}
		long branchId =
				(Long) this.getView().getFormShowParameter().getCustomParam("salebranchid");
		boolean controlCashReturn = SystemParamUtil.isControlCashReturn(orgId, branchId);
		if (controlCashReturn) {
			// 找零金额
			Object maxCashReturn = SystemParamUtil.getMaxCashReturn(orgId, branchId);
			if (!ObjectUtils.isEmpty(maxCashReturn)) {
				return (BigDecimal) maxCashReturn;
			}
			return BigDecimal.ZERO;
		}
		return BigDecimal.ZERO;
	}
}
