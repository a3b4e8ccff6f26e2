/*
 * Runs a point-of-sale payment dialog opened from a sale order form. It builds the shortcut
 * pay-mode buttons, loads the order's amounts and existing settlement rows into the "payrecords"
 * entry, opens one modal child form per pay mode, and folds each child's close result back into
 * that entry while keeping "needpayamount" current. The button map, the overflow list and the
 * final-bill allow list are kept in the page cache as JSON; loadUsedMainPayMode writes them, and
 * registerListener, click, afterBindData and openOtherPayView read them. The "paymodebtnflex"
 * container is disabled while a pay form is open and enabled again in closedCallBack, so only one
 * payment runs at a time. Settlement runs checkBeforePayConfirm, then an optional
 * duplicate-removal confirm, then the credit check, then clickPayBtnExecuteSettle, which saves the
 * records, returns a result to the parent view and closes the dialog.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocdbd.business.helper.CreditMangageHelper;
import kd.occ.ocdbd.common.util.StringUtil;
import kd.occ.ocpos.business.commonhelper.AmountHelper;
import kd.occ.ocpos.business.saleorder.SaleAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.enums.SaleStatusEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DateUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.PayUtil;

/**
 * 支付信息界面插件
 *
 */
public class SaleOrderPayInfoPlugin extends AbstractFormPlugin {
	/**
	 * Number of button slots, named "btn_paymode_1" to "btn_paymode_16". At most fifteen pay modes
	 * get their own slot, the next slot holds the "more" button, and any slots left over are
	 * hidden.
	 */
	private static final int PAYMODEDISPALYNUMBERMAX = 16;
	/**
	 * Pseudo pay-mode id bound to the "more pay modes" button. click sends it to openOtherPayView,
	 * and afterBindData adds it to the allow list so that button stays enabled on final-state
	 * bills.
	 */
	private static final String OTHERPAYWAY = "-1000";
	/**
	 * Key of the button container. It is disabled while a child pay form is open so a second pay
	 * button cannot be pressed, and closedCallBack enables it again.
	 */
	private static final String PAYMODEBTNFLEX = "paymodebtnflex";
	/**
	 * Close-callback id given to the credit receipt form; closedCallBack matches it and hands the
	 * raw return data to creditPayClose.
	 */
	private static final String ACTION_CREDITPAYCLOSE = "creditpayclose";

	private static final Log LOG = LogFactory.getLog(SaleOrderPayInfoPlugin.class);

	/**
	 * Listeners are re-added on each request from the cached button map, because the button set is
	 * decided at runtime by loadUsedMainPayMode. While the cache is still empty, no listener is
	 * added.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		String strBtnKeyPayModeIdMap = getPageCache().get("btnKeyPayModeIdMap");
		if (StringUtils.isEmpty(strBtnKeyPayModeIdMap)) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, String> btnKeyPayModeIdMap = (Map<String, String>) JSONObject.parseObject(strBtnKeyPayModeIdMap,
				Map.class);
		if (!CollectionUtils.isEmpty(btnKeyPayModeIdMap)) {
			this.addClickListeners(btnKeyPayModeIdMap.keySet().toArray(new String[] {}));
		}
	}

	/**
	 * The credit receipt button starts hidden; clickPayBtnExecuteSettle makes it visible when the
	 * credit check fails. Data is loaded only when the opener passed an "Id" parameter. The order
	 * is read through the parent view's entity, with the fields listed by getSelectFields.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setVisible(Boolean.FALSE, "creditpay");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object saleOrderId = formShowParameter.getCustomParam("Id");
		if (saleOrderId != null) {
			// Buttons and their caches are built before the order values are bound, so
			// afterBindData already finds the button map and the allow list in the page cache.
			loadUsedMainPayMode();
			String entityId = this.getView().getParentView().getEntityId();
			DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId, entityId,
					getSelectFields(entityId));
			setValueBySaleOrder(saleOrder);
		}
	}

	/**
	 * Returns the comma-separated field list for loadSingle. It covers the order header amounts
	 * and the settlement entry "finentity", whose rows setPayRecordOfSaleOrder copies into the pay
	 * records.
	 */
	private String getSelectFields(String entityId) {
		String selectFields = "id,biztype,bizorgid,salebranchid,customerid,basebilltype,currencyid,locurrencyid,sumbalamount,"
				+ "sumamount,sumdiscount,receivableamount,totalrealamount,depositamount,"
				+ "finentity.setllementid,finentity.paywaytypeid,finentity.settleamount,finentity.paytime,finentity.settlecurrid"
				+ ",finentity.bankstageactid";
		// "changeitemtype" is added only for the "ocpos_salechange" entity;
		// setPayRecordOfSaleOrder reads it when the business type is change.
		if (StringUtils.equalsIgnoreCase(entityId, "ocpos_salechange")) {
			selectFields = selectFields + "," + "changeitemtype";
		}
		return selectFields;
	}

	/**
	 * 加载常用的支付按钮
	 */
	public void loadUsedMainPayMode() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		long cashierRoleId = CommonUtil.formatObejctToLong(parameter.getCustomParam("cashierid"));// 收银员
		long posId = CommonUtil.formatObejctToLong(parameter.getCustomParam("pos"));// POS机
		// Fetches the "main" pay modes allowed for this cashier and POS terminal, in display
		// order; the "more" list is fetched separately in openOtherPayView.
		List<JSONObject> displayPayModes = PayUtil.getDisplayPayModeData(cashierRoleId, posId, "main", "1");
		Map<String, String> btnKeyPayModeIdMap = new HashMap<>(0);// 支付方式Id与按钮KEY对应关系
		List<String> mainOverPayModeIds = new ArrayList<>(0);// 快捷栏之外的支付方式ID
		List<String> allowFinalPayModeIds = new ArrayList<>(0);// 终态单据允许使用的支付方式ID
		String payModeId;
		
		// The slot counter starts at 1 and moves on only when a mode gets a button. Once it
		// reaches 16, the remaining modes go to the overflow list. Example: 3 modes fill slots
		// 1-3, "more" takes slot 4 and slots 5-16 are hidden. With 20 modes, slots 1-15 are
		// filled, modes 16-20 overflow, and "more" takes slot 16.
		int payModeIndex = 1;
		if (!CollectionUtils.isEmpty(displayPayModes)) {
			for(JSONObject payMode : displayPayModes) {
				payModeId = String.valueOf(payMode.getLongValue("id"));
				boolean isAllowFinalPay = payMode.getBooleanValue("isallowfinalpay");
				// The allow-final flag is collected for every mode, including those that end up in
				// the overflow list.
				if(isAllowFinalPay) {
					allowFinalPayModeIds.add(payModeId);
				}
				if (payModeIndex >= PAYMODEDISPALYNUMBERMAX) {
					mainOverPayModeIds.add(payModeId);
				} else {
					String payModeName = payMode.getString("name");
					String btnPayModeKey = "btn_paymode_" + payModeIndex;
					Map<String, Object> itemMap = new HashMap<>(1);
					itemMap.put("zh_CN", payModeName);
					Map<String, Object> fieldMap = new HashMap<>(1);
					fieldMap.put("text", itemMap);
					String color = payMode.getBooleanValue("isdefault")?"#FF0000":"#000000";//默认支付方式字体颜色显示为红色
					fieldMap.put("fc", color);
					// Only the zh_CN caption and the font colour are overwritten in the button
					// metadata; the button's position and key stay as designed.
					this.getView().updateControlMetadata(btnPayModeKey, fieldMap);
					btnKeyPayModeIdMap.put(btnPayModeKey, payModeId);
					payModeIndex++;
				}
			}
		}
		// After the loop payModeIndex is the first free slot. "more" always gets a button there
		// and is mapped to OTHERPAYWAY.
		String btnPayModeKey = "btn_paymode_" + payModeIndex;
		Map<String, Object> moreItemMap = new HashMap<>();
		moreItemMap.put("zh_CN", "更多支付方式");
		Map<String, Object> moreFieldMap = new HashMap<>();
		moreFieldMap.put("text", moreItemMap);
		this.getView().updateControlMetadata(btnPayModeKey, moreFieldMap);
		btnKeyPayModeIdMap.put(btnPayModeKey, OTHERPAYWAY);
		payModeIndex++;

		// 多余的隐藏按钮
		if (payModeIndex <= PAYMODEDISPALYNUMBERMAX) {
			for (int i = payModeIndex; i <= PAYMODEDISPALYNUMBERMAX; i++) {
				btnPayModeKey = "btn_paymode_" + i;
				this.getView().setVisible(Boolean.FALSE, btnPayModeKey);
			}
		}

		// 此处存储一份 PayMode.快捷Id+按钮 Map 到缓存,以便后续事件取值
		this.getPageCache().put("btnKeyPayModeIdMap", JSONObject.toJSONString(btnKeyPayModeIdMap));
		// The overflow and allow lists are cached as JSON arrays so that openOtherPayView and
		// afterBindData can read them on later requests.
		this.getPageCache().put("mainOverPayModeIds", JSONObject.toJSONString(mainOverPayModeIds));
		this.getPageCache().put("allowFinalPayModeIds", JSONObject.toJSONString(allowFinalPayModeIds));
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Control ctrl = (Control) e.getSource();
		// The control key is the slot key such as "btn_paymode_3", which the cached map turns back
		// into a pay-mode id.
		String btnPayModeKey = ctrl.getKey();
		String strBtnKeyPayModeIdMap = getPageCache().get("btnKeyPayModeIdMap");
		// Without the cached map the method returns before the container is locked, so the buttons
		// stay usable.
		if (StringUtils.isEmpty(strBtnKeyPayModeIdMap)) {
			return;
		}
		// 锁定支付方式按钮，防重入
		this.getView().setEnable(Boolean.FALSE, PAYMODEBTNFLEX);
		@SuppressWarnings("unchecked")
		Map<String, String> btnKeyPayModeIdMap = (Map<String, String>) JSONObject.parseObject(strBtnKeyPayModeIdMap,
				Map.class);
		String payModeId = btnKeyPayModeIdMap.get(btnPayModeKey);
		// The "more" pseudo id opens the overflow list; every other id is dispatched by value in
		// openPayViewById.
		if (StringUtils.equals(payModeId, OTHERPAYWAY)) {
			openOtherPayView(payModeId);
		} else {
			openPayViewById(payModeId);
		}
	}

	/**
	 * 打开支付界面
	 * 
	 * @param payModeId ：支付方式ID
	 */
	private void openPayViewById(String payModeId) {
		// 锁定支付方式按钮，防重入
		this.getView().setEnable(Boolean.FALSE, PAYMODEBTNFLEX);
		// This flag is cleared only by branches that just show a message, and those branches
		// unlock the container at the end. Branches that open a child form keep the lock until
		// closedCallBack runs. openStagePayView unlocks the container itself when it refuses an
		// amount.
		boolean isLockPayModeFlex = true;// 锁定按钮

		// Ids are matched as text, so the caller must pass the id string exactly as cached, for
		// example "3".
		switch (payModeId) {
		case "1":// 微信扫码
			openScanPaymentPayView("ocpos_wechatpay", "elec_paymentclose", payModeId);
			break;
		case "2": // 支付宝扫码
			openScanPaymentPayView("ocpos_alipay", "elec_paymentclose", payModeId);

			break;
		case "3":// 现金支付
			openCashCustomPayView("ocpos_cashpay", "cashcustomclose", payModeId, "");
			break;
		case "4":// 兑换券
			openCouponPayView("ocpos_ticketpay", "couponclose", payModeId);
			break;
		case "7":// 抹零
			isLockPayModeFlex = false;
			this.getView().showMessage("抹零正在开发中。");
			break;
		case "12":// 支票支付
			openCashCustomPayView("ocpos_cashpay", "cashcustomclose", payModeId, "支票支付");// 支票支付
			break;
		case "14":// 订金支付
			isLockPayModeFlex = false;
			this.getView().showMessage("订金正在开发中。");
			break;
		case "15":// 应收账款
			isLockPayModeFlex = false;
			this.getView().showMessage("应收账款支付，请点击菜单：赊销收款。");
			break;
		case "19":
		case "20":
		case "21":
			isLockPayModeFlex = false;
			this.getView().showMessage("不能用于支付。");
			break;
		case "22":// 农行pos机具支付
			openPosPayView(payModeId, "ocpos_abcpos", "abcClose");
			break;
		case "23":// 中行pos机具支付
			openPosPayView(payModeId, "ocpos_bocpos", "bocClose");
			break;
		case "24":// 建行pos机具支付
			openPosPayView(payModeId, "ocpos_ccbpos", "ccbClose");
			break;
		case "25":// 银商pos机具支付
			openPosPayView(payModeId, "ocpos_umspos", "umsClose");
			break;
		case "26":// 分期支付
			openStagePayView(payModeId);
			break;
		case "27":// 换货抵扣
			isLockPayModeFlex = false;
			this.getView().showMessage("换货抵扣不能用于支付。");
			break;
		case "28":// 建行台卡分离支付
			openPosPayView(payModeId, "ocpos_scanpay", "ccbClose");
			break;
		case "29":// 聚合扫码支付
			openScanPaymentPayView("ocpos_kingdeefinancepay", "elec_paymentclose", payModeId);

			break;
		case "31":// 农行扫码支付
			openPosPayView(payModeId, "ocpos_abcscan", "abcClose");
			break;
		case "32":// 银商扫码支付
			openPosPayView(payModeId, "ocpos_umsscan", "elec_paymentclose");
			break;
		case "33":// 中行扫码支付
			openPosPayView(payModeId, "ocpos_bocscan", "bocClose");
			break;
		case "5":
		case "6":
		case "8":
		case "9":
		case "18":
			isLockPayModeFlex = false;
			this.getView().showMessage("正在开发中。");
			break;
		// Ids not listed above are loaded as "ocdbd_paymode" records. Non-electronic ones reuse
		// the cash form with the mode name as its caption; electronic ones only show a message and
		// release the lock.
		default:
			// 自定义支付方式：非电子支付按现金方式收款
			DynamicObject customPayment = BusinessDataServiceHelper.loadSingle(payModeId, "ocdbd_paymode");
			if(!customPayment.getBoolean("iselectronicpay")) {
				openCashCustomPayView("ocpos_cashpay","cashcustomclose", payModeId, customPayment.getString("name"));
				break;
			}
			isLockPayModeFlex = false;
			this.getView().showMessage("正在开发中。");
			break;
		}
		// Re-enables the container for message-only branches so the cashier can choose another pay
		// mode.
		if (isLockPayModeFlex == false) {
			this.getView().setEnable(Boolean.TRUE, PAYMODEBTNFLEX);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		// The existing comment below marks three base bill type ids as final-state bills. Only for
		// those ids are buttons disabled here.
		long baseBillTypeId = CommonUtil.formatObejctToLong(customParams.get("basebilltype"));
		// 判断此销售单是否是终态销售单
		if (baseBillTypeId == 1041369866768349184L || baseBillTypeId == 1041370234709475328L
				|| baseBillTypeId == 1041370619880798208L) {
			String strAllowFinalPayModeIds = getPageCache().get("allowFinalPayModeIds");
			// Both caches come from loadUsedMainPayMode; if either is missing, all buttons are
			// left enabled.
			if (StringUtils.isEmpty(strAllowFinalPayModeIds)) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<String> allowFinalPayModeIds = (List<String>) JSONObject.parseObject(strAllowFinalPayModeIds,
					List.class);
			String strBtnKeyPayModeIdMap = getPageCache().get("btnKeyPayModeIdMap");
			if (StringUtils.isEmpty(strBtnKeyPayModeIdMap)) {
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, String> btnKeyPayModeIdMap = (Map<String, String>) JSONObject.parseObject(strBtnKeyPayModeIdMap,
					Map.class);
			// Adding the "more" pseudo id keeps that button enabled, because openOtherPayView
			// filters its own list for final-state bills.
			allowFinalPayModeIds.add(OTHERPAYWAY);
			// 禁用终态单据不允许使用的支付方式按钮
			btnKeyPayModeIdMap.forEach((k, v) -> {
				if (!allowFinalPayModeIds.contains(v)) {
					getView().setEnable(Boolean.FALSE, k);
				}
			});
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object saleOrderId = formShowParameter.getCustomParam("Id");
		// "paybill" validates first. A non-empty message stops here; that includes the duplicate
		// case, where checkBeforePayConfirm has already raised a confirm and settlement goes on in
		// confirmCallBack.
		if ("paybill".equals(key)) {
			DynamicObjectCollection payList = this.getModel().getEntryEntity("payrecords");
			String errorMsg = this.checkBeforePayConfirm(saleOrderId, payList);
			if (StringUtils.isNotEmpty(errorMsg)) {
				this.getView().showErrorNotification(errorMsg);
				return;
			}
			this.clickPayBtnExecuteSettle(formShowParameter, saleOrderId, payList);
		} else if (StringUtils.equals("creditpay", key)) {// 展示赊销收款界面
			// "creditpay" loads the whole order, not the reduced field list, so showCreditPayForm
			// can read the branch, currency and receivable amount.
			DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId,
					this.getView().getParentView().getEntityId());
			this.showCreditPayForm(saleOrder);
		}
	}

	/**
	 * 模态窗口的点击回调事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Any result other than "No" goes ahead; for the duplicate prompt that means "Yes".
		if ("No".equals(messageBoxClosedEvent.getResultValue())) {
			return;
		}
		// Only the "paybill" callback raised by checkBeforePayConfirm is handled.
		if (StringUtils.equals("paybill", messageBoxClosedEvent.getCallBackId())) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Object saleOrderId = formShowParameter.getCustomParam("Id");
			DynamicObjectCollection payList = this.getModel().getEntryEntity("payrecords");
			List<String> payRecordKeys = new ArrayList<>(payList.size());
			DynamicObjectCollection repeatPayRecords = new DynamicObjectCollection();
			BigDecimal repeatAmount = BigDecimal.ZERO;
			for (DynamicObject payrecord : payList) {
				String paywayidstr = DynamicObjectUtils.getStrPkValue(payrecord, "payway");
				String cardno = payrecord.getString("cardno");
				String showamountstr = payrecord.getString("showamount");
				String paytimestr = payrecord.getString("paytime");
				// The key joins pay way id, card number, amount and pay time. The first row with a
				// key is kept, and each later row with the same key is collected for removal.
				// Example: two cash rows of 50.00 with the same time and an empty card number give
				// one removal and 50.00 to add back.
				String payrecordKey = paywayidstr + "-" + cardno + "-" + showamountstr + "-" + paytimestr;
				if (payRecordKeys.contains(payrecordKey)) {
					repeatPayRecords.add(payrecord);
					repeatAmount = repeatAmount.add(payrecord.getBigDecimal("showamount"));
				}
				payRecordKeys.add(payrecordKey);
			}

			if (!CollectionUtils.isEmpty(repeatPayRecords)) {
				// 删除重复支付记录
				payList.removeAll(repeatPayRecords);
				BigDecimal needPayAmount = (BigDecimal) this.getView().getModel().getValue("needpayamount");
				// Each removed row reduced needpayamount when it was added, so their total is
				// added back. Example: needpayamount -50.00 with one removed 50.00 row becomes
				// 0.00.
				this.getModel().setValue("needpayamount", needPayAmount.add(repeatAmount));
				this.getView().updateView();
			}
			// Settlement runs with the reduced list. clickPayBtnExecuteSettle checks again that
			// nothing is still owed.
			this.clickPayBtnExecuteSettle(formShowParameter, saleOrderId, payList);
		}
	}

	/**
	 * 点击支付按钮执行结算
	 * 
	 * @param formShowParameter 销售单结算界面参数
	 * @param saleOrderId       销售单ID
	 * @param payList           支付列表
	 */
	public void clickPayBtnExecuteSettle(FormShowParameter formShowParameter, Object saleOrderId,
			DynamicObjectCollection payList) {
		// 已结算的销售单不再结算
		DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId,
				this.getView().getParentView().getEntityId());
		String saleStatus = saleOrder.getString("salestatus");
		// The order is reloaded, so a status of "S" written by an earlier settlement stops a
		// second one.
		if (StringUtils.equals(saleStatus, SaleStatusEnum.STATUS_S.getValue())) {
			this.getView().showErrorNotification("已结算完成。请关闭支付信息界面。");
			return;
		}
		String billNo = DynamicObjectUtils.getString(saleOrder,"billno");
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		BigDecimal needPayAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "needpayamount");// 还需支付
		// A positive needpayamount blocks settlement only when pay rows exist; with an empty list
		// the method goes on to the credit check.
		if (payList != null && payList.size() > 0) {
			if (needPayAmount.compareTo(BigDecimal.ZERO) > 0) {
				this.getView().showErrorNotification(String.format("还需支付金额：%.2f元。",needPayAmount));
				return;
			}
		}
		Map<String, Object> result =  this.checkCreditAmount(dataEntity);
		// A failed credit check shows its message and reveals the credit receipt button, so the
		// cashier can settle the amount on credit instead.
		if(!CommonUtil.formatObjectToBoolean(result.get("result"))) {
			this.getView().showErrorNotification(CommonUtil.formatStringToEmpty(result.get("msg")));
			this.getView().setVisible(Boolean.TRUE, "creditpay");
			return;
		}

		try {
			// 打印支付找零信息
			BigDecimal payBackAmount = BigDecimal.ZERO;
			if (!CollectionUtils.isEmpty(payList)) {
				int rowSum = payList.size();
				int row = 1;
				for (DynamicObject record : payList) {
					payBackAmount = payBackAmount.add(record.getBigDecimal("paybackamount"));
					DynamicObject payWay = DynamicObjectUtils.getDynamicObject(record,"payway");
					String payWayName = DynamicObjectUtils.getString(payWay,"name");
					BigDecimal showamount = DynamicObjectUtils.getBigDecimal(record,"showamount");
					LOG.info(String.format("零售单号%s结算支付列表共%d行第%d行%s金额%.2f元",billNo,rowSum,row++,payWayName,showamount));
				}
			}
			if (payBackAmount.compareTo(BigDecimal.ZERO) > 0) {
				String msg = String.format("还需找零%.2f元。", payBackAmount);
				// The change message is shown with an OK button only; settlement does not wait for
				// it to be closed.
				this.getView().showConfirm(msg, MessageBoxOptions.OK);
			}
			// 处理业务类型 换货中的优惠
			Map<String, String> discountHandleMap = new HashMap<>(5);
			// The four discount-handling values are passed from the opener's parameters, together
			// with the pay rows, to savePayRecordAfterSettleOp, which saves the settlement.
			String ticketDiscountType = (String)formShowParameter.getCustomParam("ticketdiscounttype");
			discountHandleMap.put("ticketdiscounttype", ticketDiscountType);
			String integralDiscountType = (String)formShowParameter.getCustomParam("integraldiscounttype");
			discountHandleMap.put("integraldiscounttype", integralDiscountType);
			String giftDiscountType = (String)formShowParameter.getCustomParam("giftdiscounttype");
			discountHandleMap.put("giftdiscounttype", giftDiscountType);
			String giftValueData = (String)formShowParameter.getCustomParam("giftvalue");
			discountHandleMap.put("giftvalue", giftValueData);
			LOG.info(String.format("零售单号%s结算保存结算记录",billNo));
			SaleOrderHelper.savePayRecordAfterSettleOp(saleOrder, payList,discountHandleMap);
			
			String bizType = formShowParameter.getCustomParam("biztype").toString();
			// For the change business type, exchangepayamount is read from the same saleOrder
			// object passed to the save helper and written into the parent form's model.
			if (StringUtils.equalsIgnoreCase(bizType, BizTypeEnum.CHANGE.getValue())) {
				// 回写换货支付金额
				BigDecimal exchangePayAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "exchangepayamount");
				this.getView().getParentView().getModel().setValue("exchangepayamount", exchangePayAmount);
			}

			BigDecimal returnCashAmount = DynamicObjectUtils.getBigDecimal(dataEntity,"returncashamount");
			// A negative returncashamount makes the parent receive a map whose "returncash" holds
			// the needpayamount read before settlement; otherwise the parent receives the plain
			// string "Success".
			if (returnCashAmount.compareTo(BigDecimal.ZERO) < 0) {
				Map<String, Object> returnMap = new HashMap<>(2);
				returnMap.put("cashpay", "Success");
				returnMap.put("returncash", needPayAmount);
				this.getView().returnDataToParent(returnMap);
			} else {
				this.getView().returnDataToParent("Success");
			}
			// 更新结算成功，关闭前面界面
			LOG.info(String.format("零售单号%s结算确认成功",billNo));
			// Closing after returnDataToParent lets the parent form receive the result in its own
			// close callback.
			this.getView().close();
		} catch (Exception ex) {
			LOG.info(String.format("零售单号%s结算确认异常:%s",billNo,ex.getMessage()));
			this.getView().showErrorNotification(ex.getMessage());
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// 释放事件锁定按钮
		this.getView().setEnable(Boolean.TRUE, PAYMODEBTNFLEX);

		Object returnData = e.getReturnData();
		if (returnData == null) {
			return;
		}
		Map<String, Object> data;
		// Return data is normalised to a map: a JSON string is parsed, a JSONObject is converted,
		// and anything else is cast to HashMap.
		if (returnData instanceof String) {
			data = (Map<String, Object>) JSON.parse((String) returnData);
		} else if (returnData instanceof JSONObject) {
			data = (Map<String, Object>) JSONObject.toJavaObject((JSON) returnData, Map.class);
		} else {
			data = (HashMap<String, Object>) returnData;
		}

		// The pay grid is refreshed before the dispatch below changes rows.
		this.getView().updateView("payrecords");

		String actionId = e.getActionId();
		// Each action id was set by the matching open method through its CloseCallBack.
		switch (actionId) {
		case "cashcustomclose": // 打开自定义，返回参数执行
			this.cashCustomPayBackClosedBack(data);
			break;
		case "elec_paymentclose": // 电子支付调用后回调
			this.elecPayBackClosedBack(data);
			break;
		case "couponclose": // 确认使用后回调
			this.ticketCloseCallBack(data);
			break;
		case "ccbClose": // 建设银行、银商pos机支付
		case "umsClose": // 建设银行、银商pos机支付
		case "abcClose": // 农行POS机
		case "bocClose": // 中行POS机
			this.posCloseCallback(data, actionId);
			break;
		case "stageClose": // 分期支付pos机
			this.stageCloseCallback(data);
			break;
		// The overflow list form returns the chosen "payway", and that id goes through
		// openPayViewById again, which locks the container anew.
		case "custompay":
			Object payModeId = data.get("payway");
			if (payModeId != null) {
				this.openPayViewById(String.valueOf(payModeId));
			}
			break;
		case ACTION_CREDITPAYCLOSE:// 展示赊销收款界面关闭回调
			// The unconverted return data is passed on, because creditPayClose checks for a Map
			// itself.
			this.creditPayClose(returnData);
			break;
		default:
			break;

		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		// Only the "payrecords" entry is checked; deletes in other entries pass through.
		if (StringUtils.equals(entryName, "payrecords")) {
			int[] eRowIndexes = e.getRowIndexs();
			if (eRowIndexes == null) {
				return;
			}
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			BigDecimal needPayAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "needpayamount");
			DynamicObjectCollection docRecordEntry = dataEntity.getDynamicObjectCollection("payrecords");
			DynamicObjectCollection docTicketPayEntry = dataEntity.getDynamicObjectCollection("entryentity");
			if (CollectionUtils.isEmpty(docRecordEntry)) {
				return;
			}
			// The parent form's settlement rows are edited in memory so they stay in line with the
			// pay rows being deleted.
			DynamicObjectCollection docFinEntry = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("finentity");
			for (int rowIndex : eRowIndexes) {
				DynamicObject doRecordEntry = docRecordEntry.get(rowIndex);
				DynamicObject doPayWay = DynamicObjectUtils.getDynamicObject(doRecordEntry, "payway");
				long payWayId = DynamicObjectUtils.getPkValue(doPayWay);
				boolean isCanDel = doRecordEntry.getBoolean("iscandel");
				// The whole delete is cancelled when any selected row is an electronic payment or
				// is flagged not deletable. Rows loaded from the order, deposit, discount, credit
				// and POS rows all set that flag to false.
				if (doPayWay.getBoolean("iselectronicpay") || !isCanDel) {
					e.setCancel(true);
					this.getView().showMessage("电子支付及已有支付流水的金额不允许删除。");
					return;
				}
				// 同步删除使用的优惠券分录记录
				if (payWayId == PaymentModeEnum.coupon.getKey() && !CollectionUtils.isEmpty(docTicketPayEntry)) {
					// A coupon row is linked to its ticket entry through "payticketinfoid", which
					// addPaymentRecordEntry copies from the ticket's "eticketid".
					docTicketPayEntry.removeIf(x -> DynamicObjectUtils.getLong(x, "eticketid") == 
							DynamicObjectUtils.getLong(doRecordEntry, "payticketinfoid"));
				}
				// 同步删除支付结算信息
				if (!CollectionUtils.isEmpty(docFinEntry)) {
					// Parent rows are matched by settlement pay way, so every parent row with that
					// pay way is removed, not just one.
					docFinEntry.removeIf(x -> DynamicObjectUtils.getPkValue(x, "setllementid") == payWayId);
				}
				// The deleted amount becomes payable again. Example: needpayamount 0.00 and a
				// deleted 30.00 row gives 30.00.
				needPayAmount = needPayAmount.add(DynamicObjectUtils.getBigDecimal(doRecordEntry, "showamount"));
				if (payWayId == PaymentModeEnum.cashpay.getKey()) {
					// Deleting a cash row clears returncashamount, the value
					// clickPayBtnExecuteSettle checks for a negative amount.
					this.getModel().setValue("returncashamount", BigDecimal.ZERO);
				}
			}
			this.getModel().setValue("needpayamount", needPayAmount);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		BigDecimal needPayAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "needpayamount");
		// While any amount is still open, positive or negative, closing is blocked only if some
		// row is an electronic payment; otherwise the dialog closes without settling.
		if (needPayAmount.compareTo(BigDecimal.ZERO) != 0) {
			DynamicObjectCollection docPayRecords = this.getView().getModel().getEntryEntity("payrecords");
			DynamicObject doPayRecord;
			DynamicObject doPayWay;
			for (Object payItem : docPayRecords) {
				doPayRecord = (DynamicObject) payItem;
				doPayWay = doPayRecord.getDynamicObject("payway");
				if (DynamicObjectUtils.getBoolean(doPayWay, "iselectronicpay")) {
					e.setCancel(true);
					this.getView().showMessage("存在电子支付，不允许关闭");
					return;
				}
			}
			return;
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object saleOrderId = formShowParameter.getCustomParam("Id");
		String entityId = this.getView().getParentView().getEntityId();
		// When nothing is owed, the dialog may close only once the stored order has status "S", so
		// a fully paid but unsettled order asks the cashier to settle.
		DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId,entityId,"salestatus");
		String saleStatus = DynamicObjectUtils.getString(saleOrder,"salestatus");
		if(!StringUtils.equalsIgnoreCase(saleStatus, "S")) {
			e.setCancel(true);
			this.getView().showMessage("支付完成，请点击“结算”");
			return;
		}
	}

	/**
	 * 根据销售单初始化数据
	 * 
	 * @param saleOrder 销售单
	 */
	private void setValueBySaleOrder(DynamicObject saleOrder) {
		DynamicObject payFormEntity = this.getModel().getDataEntity(true);
		DynamicObject currency = DynamicObjectUtils.getDynamicObject(saleOrder, "currencyid");
		payFormEntity.set("currency", currency);

		BigDecimal sumBalAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "sumbalamount");
		// Amounts are stored with toPlainString, so a value such as 1E+3 is shown as "1000".
		payFormEntity.set("actualprice", sumBalAmount.toPlainString());

		BigDecimal sumAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "sumamount");
		payFormEntity.set("totalprice", sumAmount.toPlainString());

		BigDecimal discountAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "sumdiscount");
		payFormEntity.set("discountamount", discountAmount.toPlainString());
		
		DynamicObject locCurrency = DynamicObjectUtils.getDynamicObject(saleOrder, "locurrencyid");
		payFormEntity.set("locurrency", locCurrency);

		DynamicObject customer = DynamicObjectUtils.getDynamicObject(saleOrder, "customerid");
		payFormEntity.set("customer", customer);

		// biztype and bizorgid go through the model; openCashCustomPayView later reads bizorgid
		// from it.
		this.getModel().setValue("biztype", DynamicObjectUtils.getString(saleOrder, "biztype"));
		this.getModel().setValue("bizorgid", DynamicObjectUtils.getPkValue(saleOrder, "bizorgid"));
		// Must run after the currency is set: addCreditRecordEntry and addWipeRecordEntry read the
		// header "currency" for their rows.
		setPayRecordOfSaleOrder(saleOrder, payFormEntity);
		
		this.getView().updateView();
	}

	/**
	 * 根据销售单获取支付明细
	 * 
	 * @param saleOrder   销售单
	 * @param payFormEntity 支付界面
	 */
	private void setPayRecordOfSaleOrder(DynamicObject saleOrder, DynamicObject payFormEntity) {
		BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "receivableamount");// 应收
		BigDecimal totalRealAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "totalrealamount");// 已付

		BigDecimal creditAmount = this.getCreditAmount();// 赊销金额
		// Amount still to pay is receivable minus already paid minus credit. Example: 100.00 -
		// 30.00 - 20.00 = 50.00. It is stored before the credit and wipe rows are added, because
		// addWipeRecordEntry reads it back from the entity.
		BigDecimal needPayAmount = receivableAmount.subtract(totalRealAmount).subtract(creditAmount);
		payFormEntity.set("needpayamount", needPayAmount);
		payFormEntity.set("receivableamount", receivableAmount);
		
		DynamicObjectCollection payRecordList = DynamicObjectUtils.getDynamicObjectCollection(payFormEntity,"payrecords");
		
		//赊销金额明细
		this.addCreditRecordEntry();
		
		//抹零
		long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
		long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
		// The wipe amount is needpayamount minus the value AmountHelper returns under the org and
		// branch wipe rule. Example: if 50.30 comes back as 50.00, the wipe is 0.30 and
		// needpayamount becomes 50.00 in addWipeRecordEntry.
		BigDecimal wipeAmount = needPayAmount.subtract(AmountHelper.getAmountAfterWipeZeroMode(orgId, branchId, needPayAmount));
		this.addWipeRecordEntry(payFormEntity, wipeAmount);
		
		// 将销售单已有的结算明细带入支付明细
		String bizType = DynamicObjectUtils.getString(saleOrder, "biztype");
		boolean isExistDepositPayWay = false;
		
		DynamicObjectCollection finEntity = saleOrder.getDynamicObjectCollection("finentity");

		// Existing settlement rows are copied as rows that cannot be deleted; copying them does
		// not change needpayamount.
		if (finEntity.size() > 0) {
			for (DynamicObject finEntry : finEntity) {
				DynamicObject payWay = DynamicObjectUtils.getDynamicObject(finEntry, "setllementid");
				// A settlement row with pay way id 14 marks the order as already holding that row,
				// which prevents the deposit row below from being added.
				if (DynamicObjectUtils.getPkValue(payWay) == 14L) {
					isExistDepositPayWay = true;
				}

				DynamicObject payRecord = payRecordList.addNew();

				payRecord.set("payway", payWay);
				payRecord.set("paywaytype", DynamicObjectUtils.getDynamicObject(finEntry, "paywaytypeid"));
				payRecord.set("showamount", DynamicObjectUtils.get(finEntry, "settleamount"));
				payRecord.set("paytime", DynamicObjectUtils.get(finEntry, "paytime"));
				payRecord.set("paycurrency", DynamicObjectUtils.getDynamicObject(finEntry, "settlecurrid"));
				DynamicObject bankstageact = DynamicObjectUtils.getDynamicObject(finEntry, "bankstageactid");
				if(bankstageact != null) {
					payRecord.set("stageid", bankstageact);
				}
				payRecord.set("iscandel", Boolean.FALSE);
			}
		}

		// 订单转单且结算明细中没有订金时，按订金金额补一行支付明细
		boolean isConvert = StringUtils.equals(bizType, BizTypeEnum.ORDERCONVERTSALE.getValue());
		long baseBillType = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
		// A deposit row is added only for order-to-sale conversions that are not of the credit
		// base bill type, have no pay way 14 row, and carry a positive depositamount. It is
		// stamped with the current server time.
		if (!isExistDepositPayWay && isConvert && baseBillType != BillTypeEnum.CREDIT.getId()) {
			BigDecimal depositAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "depositamount");
			if (depositAmount.compareTo(BigDecimal.ZERO) > 0) {
				DynamicObject payRecord = payRecordList.addNew();
				// 存款支付方式
				DynamicObject payWay = BusinessDataServiceHelper.loadSingle(PaymentModeEnum.getKey("deposit"), "ocdbd_paymode");
				payRecord.set("payway", payWay);
				DynamicObject payWayType = SaleOrderHelper.getPayWayType(payWay);
				payRecord.set("paywaytype", payWayType);
				payRecord.set("showamount", depositAmount);
				Date payDate = TimeServiceHelper.now();
				payRecord.set("paytime", payDate);
				DynamicObject payCurrency = DynamicObjectUtils.getDynamicObject(saleOrder, "currencyid");
				payRecord.set("paycurrency", payCurrency);
				payRecord.set("iscandel", Boolean.FALSE);
			}
		}
		
		//处理优惠类型相关
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		BigDecimal discountValueDed = CommonUtil.formatObjectToDecimal(formShowParameter.getCustomParam("discountvalueded"));
		// Discount rows are added for change orders only when changeitemtype is "2"; for other
		// business types only when discountvalueded is negative.
		if(StringUtils.equals(BizTypeEnum.CHANGE.getValue(), bizType)) {
			String changeItemType = DynamicObjectUtils.getString(saleOrder,"changeitemtype");
			if(StringUtils.equals(changeItemType, "2")) {//换货
				this.doDiscountTypeHandle(saleOrder, payRecordList);
			}
		} else if(discountValueDed.compareTo(BigDecimal.ZERO) < 0) {
			this.doDiscountTypeHandle(saleOrder, payRecordList);
		}
		
		// Rows added directly to the collection are not shown until this refresh.
		this.getView().updateView("payrecords");

	}
	
	/**
	 * 处理优惠类型
	 * @param saleOrder 对象
	 * @param payRecordList 支付分录
	 */
	private void doDiscountTypeHandle(DynamicObject saleOrder,DynamicObjectCollection payRecordList) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		BigDecimal discountValueDed = CommonUtil.formatObjectToDecimal(formShowParameter.getCustomParam("discountvalueded"));
		BigDecimal discountCustCpst = CommonUtil.formatObjectToDecimal(formShowParameter.getCustomParam("discountcustcpst"));
		
		// A value-deduction row keeps the sign of discountValueDed, while receivable and
		// needpayamount both rise by its absolute value. Example: deduction -30.00, receivable
		// 100.00 and needpayamount 50.00 give a -30.00 row, receivable 130.00 and needpayamount
		// 80.00.
		if(discountValueDed.abs().compareTo(BigDecimal.ZERO) > 0) {
			//当选择优惠类型为等值折扣时
			this.addDiscountTypeRow(saleOrder, "equalvaluepay", discountValueDed, payRecordList);
			BigDecimal needPayAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("needpayamount"));
			BigDecimal receivableAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("receivableamount"));
			this.getModel().setValue("receivableamount", receivableAmount.add(discountValueDed.abs()));
			this.getModel().setValue("needpayamount", needPayAmount.add(discountValueDed.abs()));
		} 
		// A customer-compensation row is added for any non-zero amount, without changing the
		// header amounts.
		if(discountCustCpst.abs().compareTo(BigDecimal.ZERO) > 0) {
			//当选择优惠类型为客户赔偿时
			this.addDiscountTypeRow(saleOrder, "customercompensation", discountCustCpst, payRecordList);
		}
		
		
	}
	
	/**
	 * 根据优惠类型加支付流水
	 * @param saleOrder 销售单
	 * @param payModeKey 支付方式
	 * @param discountAmt 优惠金额
	 * @param payRecordList 支付分录
	 */
	private void addDiscountTypeRow(DynamicObject saleOrder,String payModeKey, BigDecimal discountAmt, DynamicObjectCollection payRecordList) {
		// 优惠类型对应的支付方式
		DynamicObject payWay = BusinessDataServiceHelper.loadSingle(PaymentModeEnum.getKey(payModeKey), "ocdbd_paymode");
		DynamicObject payRecord = payRecordList.addNew();
		payRecord.set("payway", payWay);
		DynamicObject payWayType = SaleOrderHelper.getPayWayType(payWay);
		payRecord.set("paywaytype", payWayType);
		payRecord.set("showamount", discountAmt);
		Date payDate = TimeServiceHelper.now();
		payRecord.set("paytime", payDate);
		DynamicObject payCurrency = DynamicObjectUtils.getDynamicObject(saleOrder, "currencyid");
		payRecord.set("paycurrency", payCurrency);
		payRecord.set("iscandel", Boolean.FALSE);
		
	}
	
	/**
	 * 添加抹零支付流水
	 * @param dataEntity 支付对象
	 * @param wipeAmount 抹零金额
	 */
	private void addWipeRecordEntry(DynamicObject dataEntity,BigDecimal wipeAmount) {
		// A row is added only for a non-zero wipe, positive or negative. The subtraction below
		// always runs, so a zero wipe leaves needpayamount unchanged.
		if (wipeAmount.abs().compareTo(BigDecimal.ZERO) > 0) {
			int index = this.getModel().createNewEntryRow("payrecords");
			// 零抹支付方式
			DynamicObject payWay = BusinessDataServiceHelper.loadSingle(PaymentModeEnum.getKey("ignoredecimal"), "ocdbd_paymode");
			this.getModel().setValue("payway", payWay, index);
			DynamicObject payWayType = SaleOrderHelper.getPayWayType(payWay);
			this.getModel().setValue("paywaytype", payWayType, index);
			this.getModel().setValue("paytime", TimeServiceHelper.now(), index);
			this.getModel().setValue("showamount", wipeAmount, index);
			// The header currency must already be set, as setValueBySaleOrder does before calling
			// this; its primary key is written to the row.
			DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
			this.getModel().setValue("paycurrency", currency.getPkValue(), index);
			this.getModel().setValue("paybackamount", BigDecimal.ZERO, index);
		}
		
		// needpayamount is read from the entity the caller just filled, so the wipe is taken off
		// the amount computed in setPayRecordOfSaleOrder.
		BigDecimal needPayAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "needpayamount");
		dataEntity.set("needpayamount", needPayAmount.subtract(wipeAmount));
	}
	
	/**
	 * 增加赊销支付流水
	 */
	private void addCreditRecordEntry() {
		// The credit amount comes from the form parameters. After updateCreditPayRecord has
		// updated that parameter this call sees the new value, and a zero amount adds no row.
		BigDecimal creditAmount = this.getCreditAmount();// 赊销金额
		if(creditAmount.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		
		int index = this.getModel().createNewEntryRow("payrecords");
		
		// 赊销类型支付方式
		DynamicObject payWay = BusinessDataServiceHelper.loadSingle(PaymentModeEnum.getKey("tosettleaccounts"), "ocdbd_paymode");
		this.getModel().setValue("payway", payWay, index);
		DynamicObject payWayType = SaleOrderHelper.getPayWayType(payWay);
		this.getModel().setValue("paywaytype", payWayType, index);
		this.getModel().setValue("paytime", TimeServiceHelper.now(), index);
		this.getModel().setValue("showamount", creditAmount, index);
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		this.getModel().setValue("paycurrency", currency.getPkValue(), index);
		this.getModel().setValue("paybackamount", BigDecimal.ZERO, index);
		
		//赊销收款账户
		long creditAccountId = CommonUtil.formatObejctToLong(this.getView().getFormShowParameter().getCustomParam("creditaccountid"));
		this.getModel().setValue("creditaccountid", creditAccountId, index);
		this.getModel().setValue("iscandel", Boolean.FALSE, index);
	}

	/**
	 * 更新优惠券支付信息
	 * 
	 * @param showNeedAmount 需要展示的金额
	 * @param docTicketEntry 优惠列表
	 */
	private void addPaymentRecordEntry(BigDecimal showNeedAmount, DynamicObjectCollection docTicketEntry) {
		// Adds one voucher row per selected ticket, using the ticket's "payamount". needpayamount
		// becomes the passed amount minus their total. Example: 100.00 with tickets of 20.00 and
		// 30.00 gives 50.00.
		BigDecimal paymentAmount = BigDecimal.ZERO;
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object saleOrderId = formShowParameter.getCustomParam("Id");
		DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId,
				this.getView().getParentView().getEntityId());
		// If the order is missing or no ticket was selected, neither rows nor needpayamount
		// change.
		if (saleOrder != null && !CollectionUtils.isEmpty(docTicketEntry)) {
			// 兑换券支付方式
			DynamicObject payWay = BusinessDataServiceHelper.loadSingle(PaymentModeEnum.getKey("giftvoucherpay"),
					"ocdbd_paymode");
			DynamicObject payWayType = SaleOrderHelper.getPayWayType(payWay);
			for (DynamicObject doTicketEntry : docTicketEntry) {
				paymentAmount = paymentAmount.add(CommonUtil.formatObjectToDecimal(doTicketEntry.get("payamount")));
				int index = this.getModel().createNewEntryRow("payrecords");
				this.getModel().setValue("payway", payWay, index);
				this.getModel().setValue("paywaytype", payWayType, index);
				this.getModel().setValue("paytime", TimeServiceHelper.now(), index);
				this.getModel().setValue("showamount", doTicketEntry.get("payamount"), index);
				this.getModel().setValue("paycurrency",
						DynamicObjectUtils.getDynamicObject(saleOrder, "currencyid"), index);
				this.getModel().setValue("cardno", doTicketEntry.get("ticketnumber"), index);
				this.getModel().setValue("paytickettypeid", doTicketEntry.get("tickettypeid"), index);
				// "payticketinfoid" links the row to its ticket entry, so beforeDeleteRow can
				// remove both together.
				this.getModel().setValue("payticketinfoid", doTicketEntry.get("eticketid"), index);
			}
			this.getModel().setValue("needpayamount", showNeedAmount.subtract(paymentAmount));
		}
	}

	/**
	 * 调出现金收款入账
	 * 
	 * @param paymentFormId 界面标识ID
	 * @param closeCallBackId 关闭回调标识
	 * @param payWayId 支付方式ID
	 * @param caption 标题
	 */
	private void openCashCustomPayView(String paymentFormId, String closeCallBackId, String payWayId,String caption) {
		// The offered amount includes any existing editable row of the same pay way, because
		// cashCustomPayBackClosedBack overwrites that row instead of adding a new one.
		// Long.parseLong requires a numeric id.
		BigDecimal needPayAmount = this.getNeedPayAmount(Long.parseLong(payWayId));
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object pkId = formShowParameter.getCustomParam("Id");// 销售单号ID
		// Only "billno" is loaded, and it is used only in the log line.
		DynamicObject dataEntry = BusinessDataServiceHelper.loadSingle(pkId, this.getView().getParentView().getEntityId(),"billno");
		String billNo = DynamicObjectUtils.getString(dataEntry,"billno");
		LOG.info(String.format("零售单号%s点击支付方式%s金额%.2f元",billNo,payWayId,needPayAmount));
		// 调起现金支付界面
		Map<String, Object> customParams = new HashMap<>(6);
		customParams.put("saleoption", "1");
		customParams.put("needpayamount", needPayAmount);
		customParams.put("bizorgid", this.getModel().getValue("bizorgid"));
		customParams.put("salebranchid", this.getView().getFormShowParameter().getCustomParam("salebranchid"));
		// "currency_id" reads the primary key of the header currency field, not the currency
		// object.
		customParams.put("paycurrencyid", this.getModel().getValue("currency_id"));
		customParams.put("paywayid", payWayId);// 支付方式
		FormShowParameter parameter = FormShowUtils.openNewForm(caption,paymentFormId, ShowType.Modal,
				OperationStatus.ADDNEW, customParams);
		parameter.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
		this.getView().showForm(parameter);
	}

	/**
	 * 电子支付调出界面
	 * 
	 * @param paymentFormId       支付界面
	 * @param closeCallBackId 关闭事件标识
	 * @param payWayId     支付方式ID
	 */
	private void openScanPaymentPayView(String paymentFormId, String closeCallBackId, String payWayId) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = new HashMap<>(6);
		Object saleOrderId = formShowParameter.getCustomParam("Id");// 销售单号ID
		String entityId = this.getView().getParentView().getEntityId();
		Object needPayAmount = this.getModel().getValue("needpayamount");
		DynamicObjectCollection payRecords = this.getModel().getEntryEntity("payrecords");
		BigDecimal hasPayAmount = BigDecimal.ZERO;
		if (!CollectionUtils.isEmpty(payRecords)) {
			for (Object record : payRecords) {
				DynamicObject payRecord = (DynamicObject) record;
				DynamicObject payWay = payRecord.getDynamicObject("payway");
				if (!payWay.getBoolean("iselectronicpay")) {
					hasPayAmount = hasPayAmount.add(payRecord.getBigDecimal("showamount"));
				}
			}
		}

		customParams.put("saleoption", "1");    // 销售单
		customParams.put("entityid", entityId);    // 对应的实体
		// The child receives the current needpayamount under "haspayamount", together with the
		// order id and the parent entity id, so it can record the payment on the order.
		customParams.put("haspayamount", needPayAmount);
		customParams.put("paywayid", payWayId);// 支付方式
		customParams.put("Id", saleOrderId);// 销售单ID
		FormShowParameter parameter = FormShowUtils.openNewForm("",paymentFormId, ShowType.Modal,
				OperationStatus.ADDNEW, customParams);
		parameter.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
		this.getView().showForm(parameter);
	}

	/**
	 * 调起优惠券入账
	 * 
	 * @param paymentFormId       支付界面
	 * @param closeCallBackId 关闭事件标识
	 * @param payWayId     支付方式ID
	 */
	private void openCouponPayView(String paymentFormId, String closeCallBackId, String payWayId) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = new HashMap<>(6);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		BigDecimal needPayAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "needpayamount");
		customParams.put("needpayamount", needPayAmount);
		customParams.put("entityid", this.getView().getParentView().getEntityId());
		// For id "15" the credit account is taken from the page cache; for "4" the current ticket
		// entry is passed so the child can show tickets already chosen.
		if (StringUtils.equals(payWayId, "15")) {
			// 调出应收账款相关页面
			customParams.put("creditaccountid", this.getView().getPageCache().get("creditaccountid"));
		} else if(StringUtils.equals(payWayId, "4")){
			// 调出优惠券
			DynamicObjectCollection docTicketEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			customParams.put("ticketid", docTicketEntry);
		}
		Object saleOrderId = formShowParameter.getCustomParam("Id");
		Object memberId = formShowParameter.getCustomParam("member");
		Object branchId = formShowParameter.getCustomParam("salebranchid");
		Object currencyId = formShowParameter.getCustomParam("currencyid");
		// The goods entry from the opener's parameters is passed on so the coupon form can check
		// tickets against the goods sold.
		Object goodsData = formShowParameter.getCustomParam("goodsentryentity");// 商品信息
		customParams.put("saleoption", "1");
		customParams.put("Id", saleOrderId);
		customParams.put("payway", payWayId);
		customParams.put("member", memberId);
		customParams.put("salebranchid", branchId);
		customParams.put("currencyid", currencyId);
		customParams.put("goodsentryentity", goodsData);
		
		FormShowParameter parameter = FormShowUtils.openNewForm("",paymentFormId, ShowType.Modal,
				OperationStatus.ADDNEW, customParams);
		parameter.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
		this.getView().showForm(parameter);
	}

	/**
	 * 打开其它支付方式
	 * 
	 * @param payWayId：支付方式ID
	 */
	private void openOtherPayView(String payWayId) {
		List<String> mainOverPayModeIds = new ArrayList<>(20);
		String strMainOverPayModeIds = getPageCache().get("mainOverPayModeIds");
		// Starts from the "main" modes that did not fit on a button, as cached by
		// loadUsedMainPayMode.
		if (!StringUtils.isEmpty(strMainOverPayModeIds)) {
			mainOverPayModeIds.addAll(JSONObject.parseArray(strMainOverPayModeIds, String.class));
		}
		boolean isSaleFinalBill = false;// 是否处理终态销售单
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		long baseBillTypeId = CommonUtil.formatObejctToLong(formShowParameter.getCustomParam("basebilltype"));// 终态单据类型
		// 判断此销售单是否是终态销售单
		if (baseBillTypeId == 1041369866768349184L || baseBillTypeId == 1041370234709475328L
				|| baseBillTypeId == 1041370619880798208L) {
			isSaleFinalBill = true;
		}
		// 调起其它支付方式列表界面
		Map<String, Object> customParams = new HashMap<>(6);
		customParams.put("entityid", this.getView().getParentView().getEntityId());
		long cashierRoleId = CommonUtil.formatObejctToLong(formShowParameter.getCustomParam("cashierid"));// 收银员
		long posId = CommonUtil.formatObejctToLong(formShowParameter.getCustomParam("pos"));// POS机
		List<JSONObject> payModeLst = PayUtil.getDisplayPayModeData(cashierRoleId, posId, "more", "1");
		// For final-state bills, the overflow ids are limited to the allowed ones, and from the
		// "more" list only modes with the allow-final flag are added. For other bills every "more"
		// mode is added.
		if (isSaleFinalBill) {
			String strAllowFinalPayModeIds = getPageCache().get("allowFinalPayModeIds");
			if (!StringUtils.isEmpty(strAllowFinalPayModeIds)) {
				@SuppressWarnings("unchecked")
				List<String> allowFinalPayModeIds = (List<String>) JSONObject.parseObject(strAllowFinalPayModeIds,
						List.class);
				if(!CollectionUtils.isEmpty(allowFinalPayModeIds)) {
					//因为更多支付方式字段是个范围，所以需要取两个集合的交集.
					mainOverPayModeIds.retainAll(allowFinalPayModeIds);
				}
			}
			payModeLst.forEach(payMode->{
				boolean isAllowFinalPay = payMode.getBoolean("isallowfinalpay");
				if(isAllowFinalPay) {
					mainOverPayModeIds.add(payMode.getString("id"));
				}
			});
		} else {
			payModeLst.forEach(payMode->{
				mainOverPayModeIds.add(payMode.getString("id"));
			});
		}

		// 没有可用的支付方式时传入无效ID
		if (CollectionUtils.isEmpty(mainOverPayModeIds)) {
			mainOverPayModeIds.add("-1");
		}
		// Ids are turned into Long for the child form; every id must be numeric or Long.valueOf
		// throws.
		List<Long> lMainOverPayModeIds = new ArrayList<>(mainOverPayModeIds.size());
		for (String mainOverPayModeId : mainOverPayModeIds) {
			lMainOverPayModeIds.add(Long.valueOf(mainOverPayModeId));
		}
		
		Object saleOrderId = formShowParameter.getCustomParam("Id");
		customParams.put("saleoption", "1"); 
		customParams.put("Id", saleOrderId);
		customParams.put("payway", lMainOverPayModeIds); 
		FormShowParameter parameter = FormShowUtils.openNewForm("","ocpos_otherpaylist", ShowType.Modal,
				OperationStatus.ADDNEW, customParams);
		// The chosen mode returns through the "custompay" callback, which calls openPayViewById
		// with it.
		parameter.setCloseCallBack(new CloseCallBack(this, "custompay"));
		this.getView().showForm(parameter);
	}

	/**
	 * 打开分期支付
	 * 
	 * @param payWayId 支付方式ID
	 */
	private void openStagePayView(String payWayId) {
		BigDecimal needPayAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("needpayamount"));
		
		// Instalment payment needs at least 1000 still to pay. Example: 999.99 is refused, 1000.00
		// is accepted. On refusal the method unlocks the container itself, because the stage
		// branch in openPayViewById keeps the lock.
		if(needPayAmount.compareTo(new BigDecimal(1000)) < 0) {
			this.getView().setEnable(Boolean.TRUE, PAYMODEBTNFLEX);
			NotificationUtil.showDefaultTipNotify("还需支付金额不足1000元，不允许分期支付"
					, this.getView());
			return;
		}
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 调起分期支付界面
		Map<String, Object> customParams = new HashMap<>(6);

		customParams.put("saleoption", "1");    // 销售单
		customParams.put("entityid", this.getView().getParentView().getEntityId());    // 对应的实体
		customParams.put("haspayamount", needPayAmount);
		customParams.put("paywayid", payWayId);// 支付方式
		//取销售单上的商品分录
		DynamicObject parentEntity = this.getView().getParentView().getModel().getDataEntity(true);
		DynamicObjectCollection goodsList = DynamicObjectUtils.getDynamicObjectCollection(parentEntity, "goodsentryentity");
		customParams.put("goodsList", goodsList);
		long branchId = DynamicObjectUtils.getPkValue(parentEntity,"salebranchid");
		customParams.put("branchId", branchId);
		customParams.put("Id", formShowParameter.getCustomParam("Id"));// 销售单ID
		FormShowParameter parameter = FormShowUtils.openNewForm("","ocpos_stagepay", ShowType.Modal,
				OperationStatus.ADDNEW, customParams);
		parameter.setCloseCallBack(new CloseCallBack(this, "stageClose"));
		this.getView().showForm(parameter);
	}

	/**
	 * 打开POS支付界面
	 * 
	 * @param payWayId 支付方式ID
	 * @param payFormId 支付界面
	 * @param closeCallBackFormId 关闭回调标识
	 */
	private void openPosPayView(String payWayId, String payFormId, String closeCallBackFormId) {
		// Shared by the bank POS and scan forms. The callback id passed in decides the handler;
		// pay way 32 uses "elec_paymentclose", so its result goes through elecPayBackClosedBack
		// instead of posCloseCallback.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 调起POS支付界面
		Map<String, Object> customParams = new HashMap<>(6);

		customParams.put("saleoption", "1");    // 销售单
		customParams.put("entityid", this.getView().getParentView().getEntityId());    // 对应的实体
		Object needPayAmount = this.getModel().getValue("needpayamount");
		customParams.put("haspayamount", needPayAmount);
		customParams.put("paywayid", payWayId);// 对应支付渠道
		customParams.put("Id", formShowParameter.getCustomParam("Id"));// 销售单ID
		FormShowParameter parameter = FormShowUtils.openNewForm("",payFormId, ShowType.Modal,
				OperationStatus.ADDNEW, customParams);
		parameter.setCloseCallBack(new CloseCallBack(this, closeCallBackFormId));
		this.getView().showForm(parameter);
	}

	/**
	 * 兑换券回调
	 * 
	 * @param data 兑换券对象
	 */
	private void ticketCloseCallBack(Map<String, Object> data) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection payList = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "payrecords");
		DynamicObjectCollection docTicketEntry = (DynamicObjectCollection) data.get("ticketid");
		// A missing or empty ticket selection leaves the existing voucher rows and ticket entry
		// untouched.
		if (docTicketEntry == null || docTicketEntry.getRowCount() == 0) {
			return;
		}
		// Existing voucher rows are deleted from last to first so the indexes still to visit stay
		// valid; the new selection replaces the old one.
		for (int i = payList.getRowCount() - 1; i >= 0; i--) {
			DynamicObject payItem = payList.get(i);
			if (PaymentModeEnum.getKey("giftvoucherpay") == DynamicObjectUtils.getPkValue(payItem, "payway")) {
				this.getModel().deleteEntryRow("payrecords", i);
			}
		}

		// needpayamount is read after the deletions and passed to addPaymentRecordEntry, which
		// subtracts the new ticket total from it.
		BigDecimal showNeedAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("needpayamount"));

		// 填充付款明细分录
		this.addPaymentRecordEntry(showNeedAmount, docTicketEntry);

		// The selection is also stored as a form parameter alongside the rebuilt ticket entry.
		this.getView().getFormShowParameter().setCustomParam("ticketid", docTicketEntry);
		//填充使用兑换券表头
		DynamicObjectCollection ticketEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
		// The ticket entry is cleared and rebuilt from the child's rows, so it always matches the
		// latest selection.
		ticketEntities.clear();
		for (DynamicObject doTicketEntry : docTicketEntry) {
			DynamicObject ticketEntity = ticketEntities.addNew();
			ticketEntity.set("eticketid", doTicketEntry.get("eticketid"));
			ticketEntity.set("ticketnumber", doTicketEntry.get("ticketnumber"));
			ticketEntity.set("ticketvalue", doTicketEntry.get("ticketvalue"));
			ticketEntity.set("useamount", doTicketEntry.get("useamount"));
			ticketEntity.set("payamount", doTicketEntry.get("payamount"));
			ticketEntity.set("tickettype", doTicketEntry.get("tickettype"));
			ticketEntity.set("tickettypeid", doTicketEntry.get("tickettypeid"));
			ticketEntity.set("usagemode", doTicketEntry.get("usagemode"));
			ticketEntity.set("discountrate", doTicketEntry.get("discountrate"));
		}
	}

	/**
	 * POS支付关闭回调函数
	 * 
	 * @param data 回调数据
	 * @param actionId：回调函数名
	 */
	private void posCloseCallback(Map<String, Object> data, String actionId) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object saleOrderId = formShowParameter.getCustomParam("Id");//销售单
		DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId,
				this.getView().getParentView().getEntityId());
		// 错误码 00 代表支付成功 其它情况代表失败
		String callBackCode = data.get("code").toString();
		JSONObject callBackData = (JSONObject) JSON.toJSON(data.get("data"));
		// Only code "00" adds a pay row; any other code only shows a message built from the
		// callback fields.
		if (StringUtils.equals(callBackCode, "00")) {
			int index = this.getModel().createNewEntryRow("payrecords");
			// 应付 = 需付
			BigDecimal showNeedAmount = callBackData.getBigDecimal("needpayamount");
			// 分变元
			BigDecimal amount = callBackData.getBigDecimal("amount").divide(new BigDecimal(100), 2,
					RoundingMode.DOWN);
			this.getModel().setValue("payway", callBackData.get("payway"), index);
			this.getModel().setValue("showamount", amount, index);
			this.getModel().setValue("paycurrency", Integer.valueOf(1), index);
			// 支付方式
			this.getModel().setValue("paywaytype",
					this.getPayWayType(callBackData), index);
			// 需支付金额
			this.getModel().setValue("needpayamount", showNeedAmount.subtract(amount));
			this.getModel().setValue("iscandel", Boolean.FALSE, index);
			this.getModel().setValue("paytime", new Date(), index);
			String cardNo = "";
			String orderNo = "";
			String bankExchangeNo = "";
			// Card, trace and bank reference fields differ by action. ccbClose covers pay ways 24
			// and 28, and abcClose covers 22 and 31; other pay ways leave the bank reference
			// empty.
			switch (actionId) {
			case "ccbClose":
				cardNo = callBackData.getString("cardNo");
				orderNo = callBackData.getString("trace");
				if (callBackData.getLong("payway") == 24L) {
					bankExchangeNo = callBackData.getString("refer");
				}
				if (callBackData.getLong("payway") == 28L) {
					bankExchangeNo = callBackData.getString("rsv");
				}
				break;
			case "abcClose":
				cardNo = callBackData.getString("cardNo");
				orderNo = callBackData.getString("traceNum");
				if (callBackData.getLong("payway") == 22L) {
					bankExchangeNo = callBackData.getString("referNum");
				}
				if (callBackData.getLong("payway") == 31L) {
					bankExchangeNo = callBackData.getString("codeOrderNum");
				}
				break;
			case "umsClose":
				cardNo = callBackData.getString("cardNo");
				orderNo = callBackData.getString("voucherNum");
				break;
			case "bocClose":
				cardNo = callBackData.getString("cardNo");
				if (callBackData.getLong("payway") == 23L) {
					orderNo = callBackData.getString("invoiceNo");
				} else if (callBackData.getLong("payway") == 33L) {
					// For pay way 33, payCh 2 or 3 takes "orderNo" as the order number; any other
					// channel takes "payNo".
					Integer payCh = callBackData.getInteger("payCh");
					if (payCh == 2 || payCh == 3) {
						orderNo = callBackData.getString("orderNo");
					} else {
						orderNo = callBackData.getString("payNo");
					}
				}
				break;
			default:
				break;
			}
			this.getModel().setValue("cardno", cardNo, index);
			this.getModel().setValue("orderno", orderNo, index);

			// The new row is read back from the data entity so the record carries the values the
			// model stored, such as the payway and currency objects.
			DynamicObject pay = this.getView().getModel().getDataEntity(true)
					.getDynamicObjectCollection("payrecords").get(index);
			PaymentRecord paymentRecord = new PaymentRecord();
			paymentRecord.setBillId(DynamicObjectUtil.getPkValue(saleOrder));
			paymentRecord.setBillNo(saleOrder.getString("billno"));
			paymentRecord.setPayWay(pay.getDynamicObject("payway"));
			paymentRecord.setPayWayType(pay.getDynamicObject("paywaytype"));
			paymentRecord.setCardNo(pay.getString("cardno"));
			paymentRecord.setOrderNo(pay.getString("orderno"));
			paymentRecord.setPayCurrency(pay.getDynamicObject("paycurrency"));
			// The record's pay time is the current server time, not the time written on the row.
			paymentRecord.setPaytime(TimeServiceHelper.now());
			paymentRecord.setAmount(pay.getBigDecimal("showamount"));
			paymentRecord.setBankExchangeNo(bankExchangeNo);
			paymentRecord.setPayStatus("A");

			// 更新销售单 支付明细中的支付记录
			DynamicObjectCollection finEntryEntity = saleOrder.getDynamicObjectCollection("finentity");
			DynamicObject newFinEntity = finEntryEntity.addNew();
			// The helper fills the new settlement row from the record, and the order is saved at
			// once, so the payment is stored before settlement.
			SaleOrderHelper.updateSaleOrderAfterPayment(saleOrder, newFinEntity, paymentRecord, data);
			SaveServiceHelper.save(new DynamicObject[] { saleOrder });

			NotificationUtil.showDefaultSuccessNotification("支付成功", this.getView());

		} else {
			// 支付失败
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append(callBackCode).append(" ");
			switch (actionId) {
			case "ccbClose":
			case "umsClose":
				if (StringUtils.isNotBlank(callBackData.getString("errorDesc"))) {
					errorMsg.append(callBackData.getString("errorDesc"));
				}
				break;
			case "abcClose":
			case "bocClose":
				if (StringUtils.isNotBlank(callBackData.getString("retMsg"))) {
					errorMsg.append(callBackData.getString("retMsg"));
				}
				break;
			default:
				break;
			}
			this.getView().showTipNotification(errorMsg.toString());
		}
	}

	/**
	 * 自定义支付回调处理
	 * 
	 * @param payResultData 支付回调数据
	 */
	private void cashCustomPayBackClosedBack(Map<String, Object> payResultData) {
		if (payResultData == null || payResultData.size() == 0) {
			this.getView().showErrorNotification("退款回调数据为空。");
			return;
		}
		DynamicObject backPayWay = (DynamicObject) payResultData.get("payway");
		long backPayWayId = DynamicObjectUtils.getPkValue(backPayWay);
		int payRecordIndex = -1;
		DynamicObjectCollection payRecords = this.getModel().getDataEntity(true).getDynamicObjectCollection("payrecords");
		if(!CollectionUtils.isEmpty(payRecords)) {
			// Looks for a row with the same pay way, an empty card number and no electronic flag.
			// The last match is kept; that row is overwritten, otherwise a new row is created.
			for (DynamicObject payRecord : payRecords) {
				DynamicObject payWay = payRecord.getDynamicObject("payway");
				long payWayId = payWay.getLong("id");
				String cardno = payRecord.getString("cardno");
				if (backPayWayId == payWayId && StringUtils.isEmpty(cardno) && !payWay.getBoolean("iselectronicpay")) {
					payRecordIndex = payRecords.indexOf(payRecord);
				}
			}
		}
		if (payRecordIndex < 0) {
			payRecordIndex = this.getModel().createNewEntryRow("payrecords");
		}
		this.getModel().setValue("payway", backPayWay, payRecordIndex);
		
		DynamicObject payWayType = SaleOrderHelper.getPayWayType(backPayWay);
		this.getModel().setValue("paywaytype", payWayType, payRecordIndex);
		this.getModel().setValue("paytime", payResultData.get("paytime"), payRecordIndex);
		this.getModel().setValue("showamount", payResultData.get("showamount"), payRecordIndex);
		this.getModel().setValue("paycurrency", payResultData.get("paycurrency"), payRecordIndex);
		this.getModel().setValue("paybackamount", payResultData.get("paybackamount"), payRecordIndex);
		//添加抹零流水
		BigDecimal wipeAmount = CommonUtil.formatObjectToDecimal(payResultData.get("wipeamount"));
		if (wipeAmount.abs().compareTo(BigDecimal.ZERO) > 0) {
			int index = this.getModel().createNewEntryRow("payrecords");
			// 零抹支付方式
			this.getModel().setValue("payway", PaymentModeEnum.getKey("ignoredecimal"), index);
			this.getModel().setValue("paytime", TimeServiceHelper.now(), index);
			this.getModel().setValue("showamount", wipeAmount, index);
			DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
			this.getModel().setValue("paycurrency", currency.getPkValue(), index);
			this.getModel().setValue("paybackamount", BigDecimal.ZERO, index);
		}
		
		//更新整单金额和需付金额
		BigDecimal receivableAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("receivableamount"));
		// needpayamount is recomputed from receivable and all rows instead of subtracted, because
		// a reused row replaces its old amount rather than adding to it.
		BigDecimal newNeedPayAmount = SaleAmountHelper.calculateSalePayNeedPayAmount(receivableAmount, payRecords);
		this.getModel().setValue("needpayamount", newNeedPayAmount);
		// For pay way 3, cash in the openPayViewById branches, returncashamount is copied from the
		// form; clickPayBtnExecuteSettle checks it and beforeDeleteRow resets it.
		if (backPayWayId == 3L) {
			this.getModel().setValue("returncashamount", payResultData.get("returncashamount"));
		}
	}

	/**
	 * 电子支付回调结果处理
	 * 
	 * @param payResultData 支付回调数据
	 */
	private void elecPayBackClosedBack(Map<String, Object> payResultData) {
		if (payResultData == null || payResultData.size() == 0) {
			this.getView().showErrorNotification("退款回调数据为空。");
			return;
		}
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject payWay = (DynamicObject) payResultData.get("payway");
		DynamicObject payWayType = (DynamicObject) payResultData.get("paywaytype");
		if (payWayType == null) {
			payWayType = SaleOrderHelper.getPayWayType(payWay);
		}
		// Each electronic result always adds a new row; existing rows are never reused.
		int payRecordIndex = this.getModel().createNewEntryRow("payrecords");
		this.getModel().setValue("payway", payWay, payRecordIndex);
		this.getModel().setValue("paywaytype", payWayType, payRecordIndex);
		this.getModel().setValue("paytime", payResultData.get("paytime"), payRecordIndex);
		BigDecimal amount = new BigDecimal(payResultData.get("showamount").toString());
		this.getModel().setValue("showamount", payResultData.get("showamount"), payRecordIndex);
		this.getModel().setValue("paycurrency", payResultData.get("paycurrency"), payRecordIndex);
		this.getModel().setValue("paybackamount", payResultData.get("paybackamount"), payRecordIndex);
		// 抹零金额记为抹零流水，不再需付
		BigDecimal wipeAmount = CommonUtil.formatObjectToDecimal(payResultData.get("wipeamount"));
		// A non-zero wipe gets its own row with the payment's time and currency.
		if (wipeAmount.signum() != 0) {
			int index = this.getModel().createNewEntryRow("payrecords");
			this.getModel().setValue("payway", PaymentModeEnum.getKey("ignoredecimal"), index);
			this.getModel().setValue("paytime", payResultData.get("paytime"), index);
			this.getModel().setValue("showamount", wipeAmount, index);
			this.getModel().setValue("paycurrency", payResultData.get("paycurrency"), index);
		}
		BigDecimal showNeedAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "needpayamount");
		// The payment and the wipe are both taken off the remaining amount. Example: 100.00 owed,
		// 99.50 paid and 0.50 wiped leaves 0.00.
		this.getModel().setValue("needpayamount", showNeedAmount.subtract(amount).subtract(wipeAmount));
	}

	/**
	 * 获取指定支付方式可支付的还需支付金额
	 * 
	 * @param backPayWayId：支付方式ID
	 * @return 还需支付金额
	 */
	private BigDecimal getNeedPayAmount(long backPayWayId) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		BigDecimal needPayAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "needpayamount");
		DynamicObjectCollection payRecords = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,
				"payrecords");
		// The first editable row of the same pay way is added back, because the cash form's result
		// replaces that row. Example: 20.00 still owed and a 30.00 cash row give an offer of
		// 50.00.
		for (Object record : payRecords) {
			DynamicObject payRecord = (DynamicObject) record;
			DynamicObject payWay = payRecord.getDynamicObject("payway");
			long payWayId = payWay.getLong("id");
			String cardno = payRecord.getString("cardno");
			BigDecimal showAmount = payRecord.getBigDecimal("showamount");
			if (backPayWayId == payWayId && StringUtils.isEmpty(cardno) && !payWay.getBoolean("iselectronicpay")) {
				needPayAmount = needPayAmount.add(showAmount);
				break;
			}
		}

		// Overpayment is not offered as a negative amount: -5.00 becomes 0.00.
		if (needPayAmount.compareTo(BigDecimal.ZERO) < 0) {
			needPayAmount = BigDecimal.ZERO;
		}
		return needPayAmount;
	}
	
	/**
	 * 获取传入的赊销金额
	 * @return 赊销金额
	 */
	private BigDecimal getCreditAmount() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// A missing "creditamount" parameter counts as zero.
		return CommonUtil.formatObjectToDecimal(customParams.getOrDefault("creditamount", BigDecimal.ZERO));
	}

	/**
	 * 检查确认支付是否可确定
	 * 
	 * @param saleOrderId 销售单ID
	 * @param payList     支付列表
	 * @return 错误信息，为空表示通过
	 */
	private String checkBeforePayConfirm(Object saleOrderId, DynamicObjectCollection payList) {
		// Duplicates are checked only with two or more rows. The key is pay way id, amount and pay
		// time, without the card number used in confirmCallBack.
		if (!CollectionUtils.isEmpty(payList) && payList.size() > 1) {
			List<String> payRecordKeys = new ArrayList<>(payList.size());
			boolean isExistRepeat = false;
			for (DynamicObject payrecord : payList) {
				String paywayidstr = DynamicObjectUtils.getStrPkValue(payrecord, "payway");
				String showamountstr = payrecord.getString("showamount");
				String paytimestr = payrecord.getString("paytime");
				String payrecordKey = paywayidstr + "-" + showamountstr + "-" + paytimestr;
				if (payRecordKeys.contains(payrecordKey)) {
					isExistRepeat = true;
					break;
				}
				payRecordKeys.add(payrecordKey);
			}

			// A duplicate raises a Yes/No confirm with callback id "paybill" and returns a
			// message, so afterDoOperation stops; settlement then continues in confirmCallBack.
			if (isExistRepeat) {
				// 如果存在重复项，提示支付流水删除操作
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("paybill", this);
				this.getView().showConfirm("存在重复的支付记录，是否删除重复记录？", MessageBoxOptions.YesNo,
						ConfirmTypes.Default, confirmCallBacks);
				return "存在重复的支付记录。";
			}
		}
		DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId,
				this.getView().getParentView().getEntityId());
		String mergeBillType = DynamicObjectUtils.getString(saleOrder, "ismergebill");
		String bizType = DynamicObjectUtils.getString(saleOrder, "biztype");
 		BigDecimal stillNeedToPay = DynamicObjectUtils.getBigDecimal(saleOrder, "stillneedtopay"); // 还需支付
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// For orders whose ismergebill is not "0", an empty pay list with a positive receivable is
		// refused. Business type "C" orders with nothing left to pay are exempt.
		if(
				!StringUtils.equalsIgnoreCase(mergeBillType, "0")
				&& !(StringUtils.equalsIgnoreCase(bizType, "C") && stillNeedToPay.compareTo(BigDecimal.ZERO) == 0) //销售订单金额已经全款支付
				&& payList.size() == 0 // 支付方式未添加
			) {	
			BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "receivableamount"); // 应收账款
			if(receivableAmount.compareTo(BigDecimal.ZERO) > 0) {
				return "请选择一种支付方式并支付。";
			}
		}
		BigDecimal needPayAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "needpayamount");
		// Only a positive remaining amount fails; zero or negative, meaning change is due, passes.
		// An empty string means the checks passed.
		if (needPayAmount.compareTo(BigDecimal.ZERO) > 0) {
			return "付款金额不足，无法结算。";
		}

		return "";
	}

	/**
	 * 分期支付回调参数处理
	 * 
	 * @param data -返回参数
	 */
	private void stageCloseCallback(Map<String, Object> data) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object saleOrderId = formShowParameter.getCustomParam("Id");
		DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId,
				this.getView().getParentView().getEntityId());
        // 错误码 00 代表支付成功 其它情况代表失败
        String callBackCode = data.get("code").toString();
        JSONObject callBackData = (JSONObject) JSON.toJSON(data.get("data"));
        Integer payWayId = callBackData.getInteger("payway");
        Date payTime = new Date();
        // Only code "00" adds a pay row and saves the order; any other code builds an error
        // message.
        if (StringUtils.equals(callBackCode, "00")) {
            int index = getModel().createNewEntryRow("payrecords");
			String bankExchangeNo = "";
        	String cardNo;
        	String orderNo;
            // Pay ways 34, 35 and 36 each read their own date, card, trace and reference fields.
            // Any other id ends the method at the default branch.
            switch (payWayId) {
                case 34:
                    try {
                        // If the callback date cannot be parsed, the error is logged and payTime
                        // keeps the current time.
                        payTime = DateUtil.stringDateFormat(callBackData.getString("date"));
                    } catch (ParseException e) {
                        LOG.info(StringUtil.getErrorMsg(e));
                    }
                    cardNo = callBackData.getString("cardNo");
                    orderNo = callBackData.getString("trace");
					bankExchangeNo = callBackData.getString("refer");
                    break;
                case 35:
                    try {
                        payTime = DateUtil.stringDateFormat(callBackData.getString("actualTime"));
                    } catch (ParseException e) {
                        LOG.info(StringUtil.getErrorMsg(e));
                    }
                    cardNo = callBackData.getString("cardNo");
                    orderNo = callBackData.getString("traceNum");
					bankExchangeNo = callBackData.getString("referNum");
                    break;
                case 36:
                    try {
                        if (StringUtils.isNotEmpty(callBackData.getString("tranDate")) && StringUtils.isNotEmpty(callBackData.getString("tranTime"))) {
                            // Date and time are joined before parsing, and only when both are
                            // present.
                            payTime = DateUtil.stringDateFormat(callBackData.getString("tranDate") + callBackData.getString("tranTime"));
                        }
                    } catch (ParseException e) {
                        LOG.info(StringUtil.getErrorMsg(e));
                    }
                    cardNo = callBackData.getString("cardNo");
                    orderNo = callBackData.getString("traceNo");
                    break;
                default:
                    return;
            }
            BigDecimal showNeedAmount = callBackData.getBigDecimal("needpayamount");
            // 分变元
            BigDecimal amount = callBackData.getBigDecimal("amount").divide(new BigDecimal(100), 2,
                    RoundingMode.DOWN);

            getModel().setValue("payway", payWayId, index);
            getModel().setValue("paytime", payTime, index);
            getModel().setValue("cardno", cardNo, index);
            getModel().setValue("orderno", orderNo, index);
            getModel().setValue("showamount", amount, index);
            getModel().setValue("paycurrency", Integer.valueOf(1), index);
            getModel().setValue("stageid", callBackData.getLong("stageid"), index);
            getModel().setValue("stagenum", callBackData.getInteger("stagenum"), index);
            getModel().setValue("stagefee", callBackData.getBigDecimal("stagefee"), index);
            // 保存支付流水
            showNeedAmount = SaleOrderStagePayPlugin.savePaymentFlow(this.getView(),
                    saleOrder, data, showNeedAmount);
            // The pay way type comes from the loaded pay-mode record, unlike posCloseCallback,
            // which uses getPayWayType.
            DynamicObject payWay = BusinessDataServiceHelper.loadSingle(payWayId, "ocdbd_paymode");
            // 支付方式
            getModel().setValue("paywaytype", SaleOrderHelper.getPayWayType(payWay), index);
            // 需支付金额
            getModel().setValue("needpayamount", showNeedAmount.subtract(amount));
			getModel().setValue("iscandel", Boolean.FALSE, index);

			DynamicObject pay = this.getView().getModel().getDataEntity(true)
			.getDynamicObjectCollection("payrecords").get(index);
			PaymentRecord paymentRecord = new PaymentRecord();
			paymentRecord.setBillId(DynamicObjectUtil.getPkValue(saleOrder));
			paymentRecord.setBillNo(saleOrder.getString("billno"));
			paymentRecord.setPayWay(pay.getDynamicObject("payway"));
			paymentRecord.setPayWayType(pay.getDynamicObject("paywaytype"));
			paymentRecord.setCardNo(pay.getString("cardno"));
			paymentRecord.setOrderNo(pay.getString("orderno"));
			paymentRecord.setPayCurrency(pay.getDynamicObject("paycurrency"));
			// Unlike posCloseCallback, the record keeps the pay time taken from the callback.
			paymentRecord.setPaytime(payTime);
			paymentRecord.setAmount(pay.getBigDecimal("showamount"));
			paymentRecord.setBankExchangeNo(bankExchangeNo);
			// Instalment activity, count and fee are copied from the row into the record before
			// the order is updated and saved.
			paymentRecord.setBankStageActId(pay.getLong("stageid"));
			paymentRecord.setStageNums(pay.getInt("stagenum"));
			paymentRecord.setStageFee(pay.getBigDecimal("stagefee"));
			paymentRecord.setPayStatus("A");

			// 更新销售单 支付明细中的支付记录
			DynamicObjectCollection finEntryEntity = saleOrder.getDynamicObjectCollection("finentity");
			DynamicObject newFinEntity = finEntryEntity.addNew();
			SaleOrderHelper.updateSaleOrderAfterPayment(saleOrder, newFinEntity, paymentRecord, data);
			SaveServiceHelper.save(new DynamicObject[] { saleOrder });
			NotificationUtil.showDefaultSuccessNotification("支付成功", this.getView());

        } else {
            // 支付失败
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(callBackCode).append(" ");
            // 分期错误信息
            switch (payWayId) {
                case 34:
                    if (StringUtils.isNotBlank(callBackData.getString("errorDesc"))) {
                        errorMsg.append(callBackData.getString("errorDesc"));
                    }
                    break;
                case 35:
                case 36:
                    if (StringUtils.isNotBlank(callBackData.getString("retMsg"))) {
                        errorMsg.append(callBackData.getString("retMsg"));
                    }
                    break;
                default:
                    break;
            }
            this.getView().showTipNotification(errorMsg.toString());
        }
    }

	/**
	 * 获取支付类型
	 * @param callBackData 回调数据
	 * @return 支付类型
	 */
	public static DynamicObject getPayWayType(JSONObject callBackData) {
		// Maps a callback's pay way and channel code to one of a few fixed "ocdbd_paywaytype"
		// records. Pay way 28 switches on channelType, 31 on settleType, and 33 on payCh; 22 to 25
		// share one record. Null comes back for any other pay way, and for codes outside 0-3 with
		// 28 or 31.
		Integer payWayId = callBackData.getInteger("payway");
		List<Integer> bankCardList = Arrays.asList(22, 23, 24, 25);
		if (payWayId == 28) {
			Integer channelType = callBackData.getInteger("channelType");
			if (channelType == 0) {
				return BusinessDataServiceHelper.loadSingle(1117388809705865216L, "ocdbd_paywaytype");
			} else if (channelType == 1) {
				return BusinessDataServiceHelper.loadSingle(960797054941170688L, "ocdbd_paywaytype");
			} else if (channelType == 2) {
				return BusinessDataServiceHelper.loadSingle(960797923925358592L, "ocdbd_paywaytype");
			} else if (channelType == 3) {
				return BusinessDataServiceHelper.loadSingle(1117388809705865216L, "ocdbd_paywaytype");
			}
		} else if (payWayId == 31) {
			Integer settleType = callBackData.getInteger("settleType");
			if (settleType == 0) {
				return BusinessDataServiceHelper.loadSingle(960800111724760064L, "ocdbd_paywaytype");
			} else if (settleType == 1) {
				return BusinessDataServiceHelper.loadSingle(960797054941170688L, "ocdbd_paywaytype");
			} else if (settleType == 2) {
				return BusinessDataServiceHelper.loadSingle(960797923925358592L, "ocdbd_paywaytype");
			} else if (settleType == 3) {
				return BusinessDataServiceHelper.loadSingle(1117388809705865216L, "ocdbd_paywaytype");
			}
		} else if (payWayId == 33) {
			Integer payCh = callBackData.getInteger("payCh");
			// For pay way 33, any payCh other than 2 or 3 falls to the last record.
			if (payCh == 2) {
				return BusinessDataServiceHelper.loadSingle(960797054941170688L, "ocdbd_paywaytype");
			} else if (payCh == 3) {
				return BusinessDataServiceHelper.loadSingle(960797923925358592L, "ocdbd_paywaytype");
			} else {
				return BusinessDataServiceHelper.loadSingle(1117388809705865216L, "ocdbd_paywaytype");
			}
		} else if (bankCardList.contains(payWayId)) {
			return BusinessDataServiceHelper.loadSingle(960800111724760064L, "ocdbd_paywaytype");
		}
		return null;
	}

	/**
	 * 校验赊销金额
	 * @param dataEntity 对象
	 * @return 校验结果
	 */
	private Map<String,Object> checkCreditAmount(DynamicObject dataEntity){
		Map<String,Object> result = new HashMap<>(0);
		DynamicObjectCollection payRecordList = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "payrecords");
		if (payRecordList != null && payRecordList.size() > 0) {
			// Only the first row with the credit pay way is checked; without such a row the check
			// passes.
			DynamicObject payRecord = payRecordList.stream().filter(x->
			DynamicObjectUtils.getPkValue(x, "payway") == PaymentModeEnum.creditpay.getKey()).findFirst().orElse(null);
			if(payRecord == null) {
				result.put("result", true);
				result.put("msg", "success");
				return result;
			}
			long settlementId = DynamicObjectUtils.getPkValue(payRecord, "payway");
			if(settlementId == PaymentModeEnum.creditpay.getKey()) {
				BigDecimal creditAmount = DynamicObjectUtils.getBigDecimal(payRecord, "showamount");
				long creditAccountId = DynamicObjectUtils.getLong(payRecord, "creditaccountid");
				// That row's amount is checked against the account stored on it in
				// "creditaccountid".
				return checkCreditAmount(creditAccountId,creditAmount);
			}
		}
		result.put("result", true);
		result.put("msg", "success");
		return result;
	}
	
	/**
	 * 赊销相关业务校验
	 * @param creditAccountId 信用账户id
	 * @param creditAmount 赊销金额
	 * @return 校验结果
	 */
	private Map<String,Object> checkCreditAmount(Long creditAccountId, BigDecimal creditAmount) {
		Map<String,Object> result = new HashMap<>(0);
		// A missing account, an empty rule entry, or no rule row for bill "ocpos_saleorder" each
		// fails with its own message.
		DynamicObject creditAccount = BusinessDataServiceHelper.loadSingle(creditAccountId,"ocdbd_credit_accountinfo");
		if(creditAccount == null) {
			result.put("result", false);
			result.put("msg", "未查询到信用账户");
			return result;
		}
		DynamicObject creditRule = DynamicObjectUtils.getDynamicObject(creditAccount,"creditruleid");
		String accountName = DynamicObjectUtils.getString(creditAccount,"name");
		
		DynamicObjectCollection ruleEntity = DynamicObjectUtils.getDynamicObjectCollection(creditRule, "entity");
		if(CollectionUtils.isEmpty(ruleEntity)) {
			result.put("result", false);
			result.put("msg", String.format("当前门店信用账户%s信用检查规则明细异常，无法进行赊销收款。",accountName));
			return result;
		}
		DynamicObject ruleEntityRow = ruleEntity.stream().filter(x -> 
		StringUtils.equals(DynamicObjectUtils.getStrPkValue(x, "billid"),"ocpos_saleorder")).findFirst().orElse(null);
		if(ObjectUtils.isEmpty(ruleEntityRow)) {
			result.put("result", false);
			result.put("msg", String.format("当前门店信用账户%s信用检查规则异常，无法进行赊销收款。",accountName));
			return result;
		}
		
		BigDecimal overDueDays = DynamicObjectUtils.getBigDecimal(creditAccount, "overduedays");
		BigDecimal overDueAmount = DynamicObjectUtils.getBigDecimal(creditAccount, "overdueamount");
		BigDecimal limitBalance = DynamicObjectUtils.getBigDecimal(creditAccount, "limitbalance");
		boolean isCheckOverDays = DynamicObjectUtils.getBoolean(ruleEntityRow,"isckoverdays");
		boolean isCheckOverLimit = DynamicObjectUtils.getBoolean(ruleEntityRow,"isckoverlimit");
		
		// Days and overdue amount count only when the rule enables them; a zero or negative limit
		// balance always counts.
		boolean daysIsOverDue = isCheckOverDays && overDueDays.compareTo(BigDecimal.ZERO) > 0;
		boolean limitIsOver = isCheckOverLimit && overDueAmount.compareTo(BigDecimal.ZERO) > 0;
		boolean balanceIsNull = limitBalance.compareTo(BigDecimal.ZERO) <= 0;
		
		boolean isOverDue = daysIsOverDue || limitIsOver || balanceIsNull;
		boolean isAllOverDue = daysIsOverDue && limitIsOver && balanceIsNull;
		
		String overProOfGist = DynamicObjectUtils.getString(ruleEntityRow, "overproofgist");
		// Rule basis "A" trips on any one condition and "B" only on all three; either trip blocks
		// only when control grade is "B". Example: overdue days, no overdue amount and zero
		// balance trip "A" but not "B".
		boolean overDue = isOverDue && StringUtils.equals("A", overProOfGist);
		boolean allOverDue = isAllOverDue && StringUtils.equals("B", overProOfGist);
		
		String ctrlGrade = DynamicObjectUtils.getString(ruleEntityRow,"controlgrade");
		if((overDue || allOverDue) && StringUtils.equals(ctrlGrade, "B")) {
			result.put("result", false);
			result.put("msg", "赊销信用余额不足，或存在逾期应收账款，不允许赊销收款");
			return result;
		}
		
		// Then the amount must fit the balance. Example: balance 500.00 and credit 800.00 fail.
		if(limitBalance.compareTo(creditAmount) < 0) {
			result.put("result", false);
			result.put("msg", String.format("信用余额不足，目前信用余额%.2f，本次结算金额%.2f", limitBalance,creditAmount));
			return result;
		}

		result.put("result", true);
		result.put("msg", "success");
		return result;
	}
	
	/**
	 * 显示赊销收款
	 * @param saleOrder 销售单
	 */
	private void showCreditPayForm(DynamicObject saleOrder) {
		Map<String,Object> customParams = new HashMap<>(2);
		// 传入应收金额
		BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "receivableamount");
		customParams.put("receivableamount", receivableAmount);
		long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
		DynamicObject creditAccount = CreditMangageHelper.getCreditAccountInfo(branchId);
		customParams.put("creditaccountid", DynamicObjectUtils.getPkValue(creditAccount));
		long currencyId = DynamicObjectUtils.getPkValue(saleOrder, "currencyid");
		customParams.put("settlecurrid", currencyId);
		
		FormShowParameter parameter = FormShowUtils.openNewForm(
				"赊销收款",
				"ocpos_creditpayment", 
				ShowType.Modal,
				OperationStatus.ADDNEW, 
				customParams);
		// The result comes back through closedCallBack to creditPayClose.
		parameter.setCloseCallBack(new CloseCallBack(this, ACTION_CREDITPAYCLOSE));
		this.getView().showForm(parameter);
	}

	/**
	 * 赊销收款关闭回调
	 * @param returnData 返回值
	 */
	private void creditPayClose(Object returnData) {
		if(returnData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String,Object> data = (Map<String, Object>) returnData;
			// An empty map means the credit form returned nothing to apply.
			if(ObjectUtils.isEmpty(data)) {
				return;
			}
			this.updateCreditPayRecord(data);
		}
	}
	
	/**
	 * 更新赊销支付记录
	 * @param data 赊销收款返回数据
	 */
	private void updateCreditPayRecord(Map<String, Object> data) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object saleOrderId = formShowParameter.getCustomParam("Id");
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId,
				getView().getParentView().getEntityId());
		
		// 更新赊销金额
		BigDecimal creditAmount = CommonUtil.formatObjectToDecimal(data.getOrDefault("settleamount", BigDecimal.ZERO));
		saleOrder.set("creditamount", creditAmount);
		
		// The order is saved before the view changes, so the stored credit amount is already
		// updated if the view update fails.
		SaveServiceHelper.save(new DynamicObject[] {saleOrder});
		
		// 更新界面参数
		formShowParameter.getCustomParams().put("creditamount", creditAmount);
		
		DynamicObjectCollection payRecordList = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "payrecords");
		if(payRecordList != null) {
			BigDecimal needPayAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "needpayamount");
			DynamicObject payRecord = payRecordList.stream().filter(x -> DynamicObjectUtils.getPkValue(x, "payway") 
					== PaymentModeEnum.creditpay.getKey()).findFirst().orElse(null);
			if(payRecord != null) {
				BigDecimal showAmount = DynamicObjectUtils.getBigDecimal(payRecord, "showamount");
				// The old credit amount is given back and the new one taken. Example: 0.00 owed,
				// old 200.00 and new 150.00 give 50.00 owed.
				needPayAmount = needPayAmount.add(showAmount).subtract(creditAmount);
				// 将赊销金额加上去
				payRecord.set("paytime", TimeServiceHelper.now());
				payRecord.set("showamount", creditAmount);
				// 删除实收为零的赊销行
				payRecordList.removeIf(x -> DynamicObjectUtils.getPkValue(x, "payway") == PaymentModeEnum.creditpay.getKey()
						&& DynamicObjectUtils.getBigDecimal(x, "showamount").compareTo(BigDecimal.ZERO) == 0
						);
			} else {
				// With no credit row yet, a row is added for the new amount (none when it is
				// zero), and that amount is subtracted.
				addCreditRecordEntry();
				needPayAmount = needPayAmount.subtract(creditAmount);
			}
			dataEntity.set("needpayamount", needPayAmount);
			getView().updateView("payrecords");
			getView().updateView("needpayamount");
		}
		
		// 更新父界面显示
		this.getView().getParentView().updateView("creditamount");
	}

}
