/*
 * Runs a scan-to-pay dialog that charges, or in return mode refunds, a sale order through
 * SaleOrderHelper's electronic settlement and hands the result to the parent form.
 * afterCreateNewData fills the amount, order number and flow id from the show parameters. A sale
 * ("saleoption" absent or "1") proposes the wipe-zero amount. A return ("0") locks the amount to
 * the full figure and pre-fills the code field with the order number. A change to the code field
 * starts umsScanPay in sale mode, and the OK button starts it in return mode. The page cache key
 * "isfail" is shared between a failed attempt and the field change its clearing causes.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ocpos.business.commonhelper.AmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 银联扫码支付/退款插件
 */
public class SaleOrderUmsScanPlugin extends OcbaseFormPlugin {

	private static final String QRCODE = "qrcode";
	public static final String BTN_OK = "btnok";
	public static final String PAYAMOUNT = "payamount";
	public static final String SALEOPTION = "saleoption";
	public static final String ORDERNO = "orderno";
	public static final String PAYFLOWID = "payflowid";

	private static Log logger = LogFactory.getLog(SaleOrderHelper.class);

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// Only the OK button is given a click listener; scans arrive through propertyChanged
		// instead.
		this.addClickListeners(new String[] { BTN_OK });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object orderId = formShowParameter.getCustomParam("Id");
		String entityid = (String) formShowParameter.getCustomParam("entityid");
		// 获取销售类型
		String saleOption = (formShowParameter.getCustomParam(SALEOPTION) == null) ? "1"
				: (String) formShowParameter.getCustomParam(SALEOPTION);
		this.getModel().setValue(SALEOPTION, saleOption);
		this.getModel().setValue(ORDERNO, formShowParameter.getCustomParam(ORDERNO));
		this.getModel().setValue(PAYFLOWID, formShowParameter.getCustomParam(PAYFLOWID));
		DynamicObject saleorder = BusinessDataServiceHelper.loadSingle(orderId, entityid);
		BigDecimal hasPayAmount = CommonUtil
				.formatObjectToDecimal(formShowParameter.getCustomParam("haspayamount"));
		long orgId = DynamicObjectUtil.getPkValue(saleorder, "bizorgid");
		long branchId = DynamicObjectUtil.getPkValue(saleorder, "salebranchid");
		// "0" is return mode; every other value, including the default "1", is treated as a sale
		// here.
		if (saleOption.equalsIgnoreCase("0")) {
			// 退货
			this.getView().setEnable(Boolean.FALSE, new String[] { PAYAMOUNT });
			// The disabled amount is the whole "haspayamount" figure, so a refund can only pass
			// umsScanPay's check if the caller passes it as a negative number.
			this.getModel().setValue(PAYAMOUNT, hasPayAmount);
			//如果是退货，直接将订单号赋值给条码，退款时根据该单号进行退款
			this.getModel().setValue(QRCODE, formShowParameter.getCustomParam(ORDERNO));
		} else {
			// The user may still edit this proposal; umsScanPay records a wipe amount only when
			// the amount paid equals this rounded figure.
			this.getModel().setValue(PAYAMOUNT,
					AmountHelper.getAmountAfterWipeZeroMode(orgId, branchId, hasPayAmount));
		}
	}

	/**
	 * In sale mode focus goes to the code field so a scanner's input lands there and triggers
	 * propertyChanged.
	 */
	public void afterBindData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 获取销售类型
		String saleOption = (formShowParameter.getCustomParam(SALEOPTION) == null) ? "1"
				: (String) formShowParameter.getCustomParam(SALEOPTION);
		if (StringUtils.equals("0", saleOption)) {
			// In return mode the code already holds the order number, so the field is locked and
			// the OK button starts the refund instead.
			this.getView().setEnable(false, new String[] { QRCODE });
		} else {
			TextEdit qrCodeEdit = this.getView().getControl(QRCODE);
			// 条码输入框获取焦点
			qrCodeEdit.setFocus(true);
			qrCodeEdit.setFireFocus(true);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet == null || changeSet.length <= 0) {
			return;
		} else {
			String key = e.getProperty().getName();
			// Any non-empty change to the code field reaches umsScanPay, including clearing it to
			// null, which is why umsScanPay checks the fail flag and an empty code first.
			if (StringUtils.equals(key, QRCODE)) {
				umsScanPay();
			}
		}
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Control control = (Control) e.getSource();
		String controlkey = control.getKey();
		if (StringUtils.equals(controlkey, BTN_OK)) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// 获取销售类型
			String saleOption = (formShowParameter.getCustomParam(SALEOPTION) == null) ? "1"
					: (String) formShowParameter.getCustomParam(SALEOPTION);
			// In sale mode OK does nothing in this handler; the payment has already been started
			// by the scan.
			if (StringUtils.equals("0", saleOption)) {
				umsScanPay();
			}
		}
	}

	/**
	 * Validates the amount against the unpaid figure and the mode's sign, builds a PaymentRecord,
	 * calls the settlement and either saves the order and returns to the parent or clears the code
	 * for another try.
	 */
	private void umsScanPay() {
		// 支付金额
		BigDecimal totalAmount = BigDecimalUtil.toBigDecimal(this.getModel().getValue(PAYAMOUNT));
		// The code is read from the data entity, so it is the value just written by the scan or by
		// afterCreateNewData.
		DynamicObject dynObjModel = this.getModel().getDataEntity(true);
		// 条码标识
		String authCode = (String) dynObjModel.get(QRCODE);

		// 如果处理失败 清除条码
		String isFail = getPageCache().get("isfail");
		// "isfail" is set to "1" after a failed attempt, just before the field is cleared. That
		// clearing arrives here, only resets the flag and is swallowed; the next code is sent.
		if (StringUtils.equals(isFail, "1")) {
			getPageCache().put("isfail", "0");
			this.getModel().setValue(QRCODE, null);
			return;
		}
		// 条码为空 直接返回
		if (StringUtils.isEmpty(authCode)) {
			return;
		}

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object orderId = formShowParameter.getCustomParam("Id");
		String entityId = (String) formShowParameter.getCustomParam("entityid");
		long payWayId = CommonUtil.formatObejctToLong(formShowParameter.getCustomParam("paywayid"));
		long payWayTypeId = CommonUtil.formatObejctToLong(formShowParameter.getCustomParam("paywaytypeid"));
		DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(orderId, entityId);

		// 本次支付前的未支付金额
		String hasPayAmountStr = formShowParameter.getCustomParam("haspayamount").toString();
		// The string is parsed directly, so a value that is not a plain decimal number throws
		// NumberFormatException here.
		BigDecimal needPayAmount = new BigDecimal(hasPayAmountStr);

		// 获取销售类型
		String saleOption = (formShowParameter.getCustomParam(SALEOPTION) == null) ? "1"
				: (String) formShowParameter.getCustomParam(SALEOPTION);

		long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
		long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");

		// 尾数处理金额，初始化必须为0
		BigDecimal finalWipeAmount = BigDecimal.ZERO;

		// 一次次支付记录
		PaymentRecord payRecord = new PaymentRecord();

		if (needPayAmount.compareTo(BigDecimal.ZERO) == 0) {
			this.getView().showErrorNotification("还需支付金额为0，无需发起支付。");
			return;
		}

		// Absolute values let one check serve both signs: with -50 unpaid, a refund of -60 gives
		// 60 > 50 and is rejected, while -30 passes.
		if (totalAmount.abs().compareTo(needPayAmount.abs()) > 0) {
			this.getView().showErrorNotification("支付金额不允许大于还需支付金额。");
			return;
		}

		LocaleString messageLable;
		if (StringUtils.equals("1", saleOption)) {
			if (totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
				this.getView().showErrorNotification("支付金额应大于0。");
				return;
			} else {
				payRecord.setPaytime(TimeServiceHelper.now());
				// Paying the proposed wipe-zero amount leaves the dropped part as wipeamount, as the
				// credit dialog does: 100.37 due paid with 100.30 returns 0.07.
				if (totalAmount.compareTo(AmountHelper.getAmountAfterWipeZeroMode(orgId, branchId, needPayAmount)) == 0) {
					// With 59.98 unpaid and a rule that yields 59.90, paying 59.90 leaves 0.08 to
					// be wiped. Any other amount keeps the wipe at zero, so no wipe is returned.
					finalWipeAmount = needPayAmount.subtract(totalAmount);
				}
			}
			messageLable = new LocaleString("支付中...");
		} else {
			if (totalAmount.compareTo(BigDecimal.ZERO) >= 0) {
				this.getView().showErrorNotification("退款金额应小于0。");
				return;
			} else {
				// A refund keeps the time of the original payment, taken from the "paytime" show
				// parameter, which the caller must pass.
				payRecord.setPaytime(DateUtil.getDateTimeFormat(formShowParameter.getCustomParam("paytime").toString()));
			}
			messageLable = new LocaleString("退款中...");
		}

		payRecord.setBillId(DynamicObjectUtil.getPkValue(saleOrder));
		payRecord.setBillNo(saleOrder.getString("billno"));
		//获取对应流水表id
		long payFlowId = CommonUtil.formatObejctToLong(this.getModel().getValue("payflowid"));
		payRecord.setPayFlowId(payFlowId);
		payRecord.setSourcebillId(DynamicObjectUtil.getLong(saleOrder, "sourcebillid"));
		// In sale mode this is the scanned code; in return mode it is the order number placed in
		// the field earlier.
		payRecord.setOrderNo(authCode);
		// 设置支付币别信息
		DynamicObject currency = saleOrder.getDynamicObject("currencyid");
		// The numeric currency id is kept for the map returned to the parent on success.
		long currencyId = Long.parseLong(currency.getPkValue().toString());
		payRecord.setPayCurrency(currency);
		// 设置支付方式信息
		DynamicObject payWay = BusinessDataServiceHelper.loadSingle(Long.valueOf(payWayId),
				"ocdbd_paymode");
		payRecord.setPayWay(payWay);
		DynamicObject payWayType;
		if (StringUtils.equals("1", saleOption)) {
			// For a sale the pay way type is resolved from the pay way together with the scanned
			// code.
			payWayType = SaleOrderHelper.getPayWayType(payWay, authCode);
		} else {
			// A refund uses the type passed by the caller when its id is positive, else one
			// derived from the pay way alone.
			if (payWayTypeId > 0) {
				payWayType = BusinessDataServiceHelper.loadSingle(Long.valueOf(payWayTypeId),
						"ocdbd_paywaytype");
			} else {
				payWayType = SaleOrderHelper.getPayWayType(payWay);
			}
		}
		payRecord.setPayWayType(payWayType);
		payRecord.setAmount(totalAmount);

		// The loading mask is hidden at the end of the method after either outcome.
		this.getView().showLoading(messageLable);

		// 标注方式处理支付
		String failMsg = "";
		JSONObject payResult = SaleOrderHelper.callUnifyElecSettle(saleOrder, payRecord, saleOption);
		logger.info("银联扫码返回结果:" + JSONObject.toJSONString(payResult));
		boolean isSuccess = payResult.getBoolean("success");
		String suceessMsg = "";
		if (isSuccess) {
			//更新销售单
			DynamicObjectCollection finEntryEntity = saleOrder.getDynamicObjectCollection("finentity");
			// A new finance row is added to the order and filled by the helper; the order is saved
			// only on this success path.
			DynamicObject newFinEntity = finEntryEntity.addNew();
			if (StringUtils.equals("1", saleOption)) {
				SaleOrderHelper.updateSaleOrderAfterPayment(saleOrder, newFinEntity, payRecord, payResult.getJSONObject("payResponse"));
				suceessMsg = "支付成功";
			}else{
				SaleOrderHelper.updateSaleOrderAfterRefund(saleOrder, newFinEntity, payRecord, payResult.getJSONObject("payResponse"));
				suceessMsg = "退款成功";
			}

			SaveServiceHelper.save(new DynamicObject[] { saleOrder });
			// 返回支付结果
			HashMap<String, Object> map = new HashMap<>(0);
			map.put("showamount", payRecord.getAmount());
			map.put("paycurrency", currencyId);
			map.put("payway", payRecord.getPayWay());
			map.put("paywaytype", payRecord.getPayWayType());
			map.put("payflowid", payFlowId);
			map.put("paytime", payRecord.getPaytime());

			if (finalWipeAmount.compareTo(BigDecimal.ZERO) > 0) {
				map.put("wipeamount", finalWipeAmount);
			}
			this.getView().showConfirm(suceessMsg, MessageBoxOptions.OK);
			this.getView().returnDataToParent(map);
			this.getView().close();
		} else {
			if (StringUtils.equals("1", saleOption)) {
				// The settlement's "errorMsg" is appended directly after the prefix with no
				// separator.
				failMsg = "支付失败" + payResult.getString("errorMsg");
			} else {
				failMsg = "退款失败" + payResult.getString("errorMsg");
			}
			this.getView().showConfirm(failMsg, MessageBoxOptions.OK);
			// On failure the flag above is set and the code is cleared so a new scan can be
			// entered.
			getPageCache().put("isfail", "1");
			this.getModel().setValue(QRCODE, null);
		}
		this.getView().hideLoading();
	}

}
