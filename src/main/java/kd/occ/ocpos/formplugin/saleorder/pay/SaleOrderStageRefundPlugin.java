/*
 * Runs a refund through a card-terminal custom control, with one request format for each of three
 * pay ways. afterCreateNewData fills the form from the caller's custom parameters and sets the
 * amount. click builds a JSON request for the pay way in the paywayid parameter, logs it under the
 * sale order's bill number and hands it to the control customcontrolap. customEvent takes the
 * control's reply, sets it as the view's return data and closes the form through the inherited
 * closePosForm. click reads the orderno and payamount fields that afterCreateNewData fills, so it
 * relies on that setup having run.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocpos.business.commonhelper.AmountHelper;
import kd.occ.ocpos.business.pay.PosPayLogHelper;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

public class SaleOrderStageRefundPlugin extends SaleOrderPosPlugin {

	/**
	 * Key of the confirm button; click reacts only to a control with this key.
	 */
	private static final String BTN_OK = "btnok";
	private static final String PAYWAY = "payway";
	private static final Log log = LogFactory.getLog(SaleOrderStageRefundPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String entityId = (String) formShowParameter.getCustomParam("entityid");
		// When the caller passes no saleoption the form treats it as "1"; only "0" takes the
		// locked-amount branch below.
		final String saleOption = formShowParameter.getCustomParam("saleoption") == null ? "1"
				: (String) formShowParameter.getCustomParam("saleoption");

		this.getModel().setValue("saleoption", saleOption);

		this.getModel().setValue("orderno", formShowParameter.getCustomParam("orderno"));
		this.getModel().setValue("payflowid", formShowParameter.getCustomParam("payflowid"));
		this.getModel().setValue("payway", formShowParameter.getCustomParam("paywayid"));

		// The order is loaded only for its bizorgid and salebranchid, which feed the wipe-zero
		// rounding of the amount.
		DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("Id"),
				entityId);

		final BigDecimal hasPayAmount = CommonUtil.formatObjectToDecimal(formShowParameter.getCustomParam("haspayamount"));

		long orgId = DynamicObjectUtil.getPkValue(saleOrder, "bizorgid");
		long branchId = DynamicObjectUtil.getPkValue(saleOrder, "salebranchid");

		// With saleoption "0" the amount is fixed to haspayamount and the field is disabled. Any
		// other value puts haspayamount through AmountHelper.getAmountAfterWipeZeroMode for the
		// order's org and branch, and the field stays editable.
		if (saleOption.equalsIgnoreCase("0")) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "payamount" });
			this.getModel().setValue("payamount", hasPayAmount);
		} else {
			this.getModel().setValue("payamount",
					AmountHelper.getAmountAfterWipeZeroMode(orgId, branchId, hasPayAmount));
		}
	}



	/**
	 * The event name picks the pay way passed to closePosForm: getRequestDataByCCB gives 34,
	 * getRequestDataByABC gives 35 and getRequestDataByBOC gives 36. Any other name keeps 0, but
	 * the event args are still set as return data and the form is still closed.
	 */
	@SdkDeprecated
	public void customEvent(final CustomEventArgs e) {
		String outPutData = e.getEventArgs();
		String eventName = e.getEventName();
		Integer payWayId = 0;
		if (StringUtils.equals(eventName, "getRequestDataByCCB")) {
			payWayId = 34;
		} else if (StringUtils.equals(eventName, "getRequestDataByABC")) {
			payWayId = 35;
		} else if (StringUtils.equals(eventName, "getRequestDataByBOC")) {
			payWayId = 36;
		
		}
		getView().setReturnData(outPutData);
		closePosForm(getView(), payWayId);
	}

	@Override
	public void click(final EventObject e) {
		super.click(e);
		Control source = (Control) e.getSource();
		final String key = source.getKey();
		if (StringUtils.equals(key, BTN_OK)) {
			getView().showLoading(new LocaleString("支付中"));
			CustomControl customcontrol = (CustomControl) getView().getControl("customcontrolap");
			FormShowParameter formShowParameter = getView().getFormShowParameter();
			Integer payWayId = (Integer) formShowParameter.getCustomParam("paywayid");
			BigDecimal payAmt = new BigDecimal(getModel().getValue("payamount").toString());
			// The result of DateUtil.comparePayDate on the original paytime picks which request
			// variant is built for pay ways 34 and 35.
			boolean isSecondDay = DateUtil.comparePayDate((String) formShowParameter.getCustomParam("paytime"));
			String billNo="";
			JSONObject data = new JSONObject();
			switch (payWayId) {
			case 34:
				String settleType = "16";
				String txtTrace = "";
				String txtOldRefSys = "";
				String oldDate = "";
				// When comparePayDate is false, orderno goes out as txtTrace with settleType "16".
				// Otherwise settleType is "17", orderno goes in txtOldRefSys, and oldDate is
				// paytime with its dashes removed, cut to the first eight characters.
				if (!isSecondDay) {
					txtTrace = getModel().getValue("orderno").toString();
				} else {
					settleType = "17";
					if (formShowParameter.getCustomParam("paytime") != null) {
						oldDate = formShowParameter.getCustomParam("paytime").toString().replace("-", "")
								.substring(0, 8);
					}
					txtOldRefSys = getModel().getValue("orderno").toString();
				}
				data.put("settleType", settleType);
				// Only the magnitude of the amount is sent, so a negative refund amount such as
				// -50.00 goes out as "50.00".
				data.put("payAmt", payAmt.abs().toString());
				data.put("txtTrace", txtTrace);
				data.put("oldDate", oldDate);
				data.put("txtOldRefSys", txtOldRefSys);
				data.put("methodname", "HTTPCCBInterFace");
				break;
			case 35: 
				String tranType = "";
				String ogReferNum = "";
				String ogSerialNum = "";
				// Pay way 35 mirrors 34: when comparePayDate is false it sends tranType "V01" with
				// orderno as ogSerialNum; otherwise it sends "R01" with orderno as ogReferNum.
				if (!isSecondDay) {
					tranType = "V01";
					ogSerialNum = getModel().getValue("orderno").toString();
				} else {
					tranType = "R01";
					ogReferNum = getModel().getValue("orderno").toString();
				}
				data.put("tranType", tranType);
				data.put("payAmt", payAmt.abs().toString());
				data.put("ogReferNum", ogReferNum);
				data.put("ogSerialNum", ogSerialNum);
				data.put("methodname", "HTTPABCInterFace");
				break;
			case 36: 
				// Pay way 36 copies traceNo, authNo, tranDate and tranTime from the "data" object
				// of the stored payment flow's interfacedata. If the flow or its data is absent,
				// nothing is added and the request is an empty JSON object.
				String paymentFlowId = formShowParameter.getCustomParam("payflowid").toString();
				DynamicObject payFlow = CommonUtils.getPaymentFlow(paymentFlowId);
				if (payFlow != null) {
					String interfaceData = DynamicObjectUtil.getString(payFlow, "interfacedata");
					if (StringUtils.isNotBlank(interfaceData)) {
						JSONObject resultData = JSON.parseObject(interfaceData);
						JSONObject result = resultData.getJSONObject("data");
						data.put("ogTraceNo", result.getString("traceNo"));
						data.put("ogAuthNo", result.getString("authNo"));
						data.put("ogTranDate", result.getString("tranDate"));
						data.put("ogTranTime", result.getString("tranTime"));
						data.put("tranType", "08");
						data.put("payAmt", payAmt.abs().toString());
						data.put("methodname", "HTTPBOCInterFace");
					}
				}
				break;
			default:
				break;
			}
			// The order is loaded again here only to get the billno that the pay log is keyed on.
			String entityId = (String) formShowParameter.getCustomParam("entityid");
			DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("Id"),
					entityId);
			billNo = DynamicObjectUtil.getString(saleOrder, "billno");
			
			// The serialized request is written to the pay log before it reaches the control, so
			// the log holds exactly what was sent.
			PosPayLogHelper.savePayLog(billNo, JSON.toJSONString(data), 1);
			customcontrol.setData(JSON.toJSONString(data));
		}
	}
}
