/*
 * Drives a CCB POS card-terminal payment for a sale order through the customcontrolap custom
 * control. On btnok it picks a settle type from the direction and validates the amount. It then
 * saves the request JSON to the pay log under the order's bill number and hands it to the control.
 * The control answers with a getRequestDataByCCB event, whose payload goes back to the parent form
 * before the dialog closes.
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
 * 建行POS支付插件
 */

public class SaleOrderCcbPosPlugin extends SaleOrderPosPlugin {



	/**
	 * Only getRequestDataByCCB is handled: the raw event string is set as return data, passed to
	 * the parent, and closePosForm then closes the dialog.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		String outPutData = e.getEventArgs();
		String eventName = e.getEventName();
		// 返回对方支付结果异步通知
		if (StringUtils.equals(eventName, "getRequestDataByCCB")) {
			// 记录支付返回信息
			this.getView().setReturnData(outPutData);
			// 返回支付信息给父单据
			this.getView().returnDataToParent(outPutData);
			// 关闭支付页面
			closePosForm(this.getView(), 24);
		}
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Control source = (Control) e.getSource();
		if (StringUtils.equals(source.getKey(), "btnok")) {
			this.getView().showLoading(new LocaleString("支付中"));
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
			String saleOption = this.getModel().getValue("saleoption").toString();
			String settleType = "00";
			String txtTrace="";
			String txtOldRefSys="";
			String oldDate="";
			BigDecimal payAmt = new BigDecimal(this.getModel().getValue("payamount").toString());
			// A refund uses "01" with the order number as trace when comparePayDate on the
			// original paytime returns false and checkReturnEqualPayAmount accepts the amount for
			// payflowid. Otherwise it uses "02" with the order number as old reference plus the
			// original date.
			if (StringUtils.equals(saleOption, "0")) {
				boolean isSecondDay = DateUtil.comparePayDate((String)formShowParameter.getCustomParam("paytime"));
				boolean isEqualPayAmount = CommonUtils.checkReturnEqualPayAmount(payAmt, formShowParameter.getCustomParam("payflowid").toString());
				if(!isSecondDay && isEqualPayAmount) {
					settleType="01";
					txtTrace=this.getModel().getValue("orderno").toString();
				}else {
					settleType="02";
					if(formShowParameter.getCustomParam("paytime")!=null) {
						// Removing hyphens and keeping eight characters turns a yyyy-MM-dd prefix
						// of paytime into yyyyMMdd.
						oldDate=formShowParameter.getCustomParam("paytime").toString().replace("-", "").substring(0,8);
					}
					txtOldRefSys=this.getModel().getValue("orderno").toString();
				}
			} else {
				// A sale needs a positive amount; loading is hidden here because no request goes
				// out.
				if (payAmt.compareTo(BigDecimal.ZERO) <= 0) {
					this.getView().showErrorNotification("支付金额应大于0。");
					this.getView().hideLoading();
					return;
				}

			}
			String entityId = (String) formShowParameter.getCustomParam("entityid");
			DynamicObject saleOrder =
					BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("Id"), entityId);
			String billNo = DynamicObjectUtil.getString(saleOrder, "billno");
			BigDecimal hasPayAmount = (BigDecimal) formShowParameter.getCustomParam("haspayamount");
			// 支付金额校验
			boolean isCheckSuccess = checkPayAmount(this.getView(), payAmt, hasPayAmount, saleOption);
			if (!isCheckSuccess) {
				return;
			}
			JSONObject data = new JSONObject();
			data.put("settleType", settleType);
			// abs() sends the amount unsigned, so only settleType carries the direction.
			data.put("payAmt", payAmt.abs().toString());
			data.put("txtTrace", txtTrace);
			data.put("oldDate", oldDate);
			data.put("txtOldRefSys", txtOldRefSys);
			data.put("methodname","HTTPCCBInterFace");
			// 保存支付入参
			PosPayLogHelper.savePayLog(billNo, JSON.toJSONString(data), 1);
			customcontrol.setData(JSON.toJSONString(data));

		}
	}
}
