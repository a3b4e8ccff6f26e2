/*
 * Builds a sale or refund request for a UMS terminal control. click reads saleoption, payamount
 * and orderno from the model, checks the amount with the inherited checkPayAmount, logs the
 * request under the order's bill number and passes it to customcontrolap. customEvent handles only
 * getRequestDataByUMS. It gives the reply to both the view and the parent, then closes the form
 * with pay way 25. Other event names leave the form open.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocpos.business.pay.PosPayLogHelper;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

public class SaleOrderUmsPosPlugin extends SaleOrderPosPlugin {

	public void customEvent(final CustomEventArgs e) {
		String outPutData = e.getEventArgs();
		String eventName = e.getEventName();
		if (StringUtils.equals(eventName, "getRequestDataByUMS")) {
			getView().setReturnData(outPutData);
			getView().returnDataToParent(outPutData);

			closePosForm(getView(), 25);
		}
	}

	@Override
	public void click(final EventObject e) {
		super.click(e);
		Control source = (Control) e.getSource();
		final String key = source.getKey();
		if (StringUtils.equals(key, "btnok")) {
			JSONObject data = new JSONObject();
			getView().showLoading(new LocaleString("支付中"));
			FormShowParameter formShowParameter = getView().getFormShowParameter();

			final String SALEOPTION = "saleoption";
			final String PAYAMOUNT = "payamount";
			// saleoption "0" marks a refund. Any other value builds a sale request with applyType
			// "04" and settleType "00".
			final String REFUND = "0";
			String saleOption = getModel().getValue(SALEOPTION).toString();
			CustomControl customcontrol = (CustomControl) getView().getControl("customcontrolap");

			BigDecimal payAmt = new BigDecimal(getModel().getValue(PAYAMOUNT).toString());
			String applyType = "04";
			String settleType = "00";
			if (StringUtils.equals(saleOption, REFUND)) {
				applyType = "00";
				// A refund uses settleType "01" with orderno as oldVoucher only when
				// comparePayDate is false and checkReturnEqualPayAmount confirms the amount
				// against the payment flow. Otherwise it uses "02" with transDate and refer from
				// the stored flow's interfacedata, and those keys are left out when the flow or
				// its data is missing.
				boolean isSecondDay = DateUtil.comparePayDate((String) formShowParameter.getCustomParam("paytime"));
				boolean isEqualPayAmount = CommonUtils.checkReturnEqualPayAmount(payAmt,
						formShowParameter.getCustomParam("payflowid").toString());
				if (!isSecondDay && isEqualPayAmount) {
					settleType = "01";
					data.put("oldVoucher", getModel().getValue("orderno").toString());
				} else {
					settleType = "02";
					String paymentFlowId = formShowParameter.getCustomParam("payflowid").toString();
					DynamicObject payFlow = CommonUtils.getPaymentFlow(paymentFlowId);
					if (payFlow != null) {
						String interfaceData = DynamicObjectUtil.getString(payFlow, "interfacedata");
						if (StringUtils.isNotBlank(interfaceData)) {
							JSONObject resultData = JSON.parseObject(interfaceData);
							JSONObject result = resultData.getJSONObject("data");
							data.put("oldDate", result.getString("transDate"));
							data.put("oldRefTrans", result.getString("refer"));
						}
					}
				}
			} else {
				// A sale of zero or less is rejected, and the loading overlay is hidden so the
				// form stays usable.
				if (payAmt.compareTo(BigDecimal.ZERO) <= 0) {
					getView().showErrorNotification("支付金额应大于0。");
					getView().hideLoading();
					return;
				}
			}
			String entityId = (String) formShowParameter.getCustomParam("entityid");
			DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("Id"),
					entityId);
			String billNo = DynamicObjectUtil.getString(saleOrder, "billno");
			BigDecimal hasPayAmount = (BigDecimal) formShowParameter.getCustomParam("haspayamount");

			// When checkPayAmount returns false, click returns before anything is logged or sent.
			boolean isCheckSuccess = checkPayAmount(getView(), payAmt, hasPayAmount, saleOption);
			if (!isCheckSuccess) {
				return;
			}
			data.put("applyType", applyType);
			data.put("settleType", settleType);
			// The sign is dropped, so a negative refund amount goes out as its positive value.
			data.put("payAmt", payAmt.abs().toString()); 
			data.put("methodname", "HTTPUMSInterFace");
			// The request is logged before it is handed to the control, so the log matches what
			// the terminal receives.
			PosPayLogHelper.savePayLog(billNo, JSON.toJSONString(data), 1);
			customcontrol.setData(JSON.toJSONString(data));
		}
	}
}
