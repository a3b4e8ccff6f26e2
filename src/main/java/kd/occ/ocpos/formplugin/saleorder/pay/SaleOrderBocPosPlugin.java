/*
 * Sends a payment for a sale order, or an operation on an earlier payment, to the custom control
 * "customcontrolap" and relays the reply. On the OK button, click picks tranType "00", "01" or
 * "05" and fills original-transaction fields into one JSON object. It then checks the amount, logs
 * the request under the order's bill number and sets it on the control. customEvent picks up the
 * "getRequestDataByBOC" reply, returns it to the parent and closes the form through closePosForm.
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

/**
 * 中行POS支付插件
 */
public class SaleOrderBocPosPlugin extends SaleOrderPosPlugin {
	/**
	 * Event args are forwarded unchanged, as return data and to the parent.
	 */
	public void customEvent(CustomEventArgs e) {
		String outPutData = e.getEventArgs();
		String eventName = e.getEventName();
		if (StringUtils.equals(eventName, "getRequestDataByBOC")) {
			this.getView().setReturnData(outPutData);
			this.getView().returnDataToParent(outPutData);
			closePosForm(this.getView(), 23);
		}
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Control source = (Control) e.getSource();
		if (StringUtils.equals(source.getKey(), "btnok")) {
			getView().showLoading(new LocaleString("支付中"));
			// data is created first because the saleoption "0" branch writes original-transaction
			// fields into it before the common fields are added.
			JSONObject data = new JSONObject();
			String saleOption = this.getModel().getValue("saleoption").toString();
			CustomControl customcontrol = this.getView().getControl("customcontrolap");
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String tranType = "00";
			BigDecimal payAmt = new BigDecimal(this.getModel().getValue("payamount").toString());
			if (StringUtils.equals(saleOption, "0")) {
				// 判断是否隔天
				boolean isSecondDay = DateUtil.comparePayDate((String) formShowParameter.getCustomParam("paytime"));
				boolean isEqualPayAmount = CommonUtils.checkReturnEqualPayAmount(payAmt, formShowParameter.getCustomParam("payflowid").toString());
				// 判断是否隔天
				if (!isSecondDay && isEqualPayAmount) {
					tranType = "01";
					// 撤销凭证号
					data.put("ogInvoiceNo", this.getModel().getValue("orderno").toString());
				} else {
					tranType = "05";
					// 从原支付流水中取原交易信息
					DynamicObject payFlow = CommonUtils.getPaymentFlow(formShowParameter.getCustomParam("payflowid").toString());
					if (payFlow != null) {
						String interfaceData = DynamicObjectUtil.getString(payFlow, "interfacedata");
						if (StringUtils.isNotBlank(interfaceData)) {
							JSONObject resultData = JSON.parseObject(interfaceData);
							JSONObject result = resultData.getJSONObject("data");
							data.put("ogTraceNo", result.getString("traceNo"));
							data.put("ogAuthNo", result.getString("authNo"));
							data.put("ogTranDate", result.getString("tranDate"));
							data.put("ogTranTime", result.getString("tranTime"));
						}
					}
				}
			} else if (payAmt.compareTo(BigDecimal.ZERO) <= 0) {
				this.getView().showErrorNotification("支付金额应大于0。");
				this.getView().hideLoading();
				return;
			}
			String entityId = (String) formShowParameter.getCustomParam("entityid");
			DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("Id"), entityId);
			String billNo = DynamicObjectUtil.getString(saleOrder, "billno");

			BigDecimal hasPayAmount = (BigDecimal) formShowParameter.getCustomParam("haspayamount");
			boolean isCheckSuccess = SaleOrderPosPlugin.checkPayAmount(this.getView(), payAmt, hasPayAmount, saleOption);
			// Returning here leaves data unlogged and unsent.
			if (!isCheckSuccess) {
				return;
			}

			data.put("tranType", tranType);
			// The common fields are added last, after the branch-specific ones, and payAmt is sent
			// without its sign.
			data.put("payAmt", payAmt.abs().toString());
			data.put("methodname", "HTTPBOCInterFace");
			// The logged string is the same one that is set on the control.
			PosPayLogHelper.savePayLog(billNo, JSON.toJSONString(data), 1);
			customcontrol.setData(JSON.toJSONString(data));
		}
	}
}
