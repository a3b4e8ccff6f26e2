/*
 * Collects gift-voucher rows for a refund and returns them to the calling form. afterCreateNewData
 * turns the ticketarray parameter into rows of entryentity and stores needpayamount in both the
 * model and the page cache. afterDeleteRow recalculates needpayamount from the cached starting
 * value minus the rows that are left. The btnok click, whose listener registerListener adds, sums
 * the rows, returns a map to the parent and closes the view.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 礼券退款
 */
public class SaleOrderTicketRefundPlugin extends AbstractBillPlugIn {

	@Override
	public void registerListener(final EventObject evt) {
		super.registerListener(evt);
		Button btnOk = this.getView().getControl("btnok");
		// Without this listener the click handler below never receives the confirm button.
		btnOk.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(final EventObject evt) {
		super.afterCreateNewData(evt);

		FormShowParameter frmShowParameter = this.getView().getFormShowParameter();

		// Each element maps cardno to ticketnumber, refundamount to payamount, and payflowid and
		// srcreplacepaywayid as they are; a null or empty array leaves the entry with no rows.
		JSONArray ticketArray = (JSONArray) frmShowParameter.getCustomParam("ticketarray");

		DynamicObject doModel = this.getModel().getDataEntity(true);
		DynamicObjectCollection docTicketEntry = doModel.getDynamicObjectCollection("entryentity");

		if (ticketArray != null && ticketArray.size() > 0) {
			for (int i = 0; i < ticketArray.size(); i++) {
				final DynamicObject doEntry = docTicketEntry.addNew();
				doEntry.set("ticketnumber", ticketArray.getJSONObject(i).get("cardno"));
				doEntry.set("payamount", ticketArray.getJSONObject(i).get("refundamount"));
				doEntry.set("payflowid", ticketArray.getJSONObject(i).get("payflowid"));
				doEntry.set("srcreplacepaywayid", ticketArray.getJSONObject(i).get("srcreplacepaywayid"));
			}
		}
		final String NEEDPAYAMOUNT = "needpayamount";
		BigDecimal needPayAmount = CommonUtil.formatObjectToDecimal(frmShowParameter.getCustomParam(NEEDPAYAMOUNT));
		// The starting amount is cached as a string so afterDeleteRow can always start from it and
		// not from the edited field.
		this.getPageCache().put(NEEDPAYAMOUNT, needPayAmount.toString());
		this.getView().getModel().setValue(NEEDPAYAMOUNT, needPayAmount);
	}

	@Override
	public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		if (StringUtils.equals("entryentity", e.getEntryProp().getName())) {
			DynamicObject docData = this.getView().getModel().getDataEntity(true);
			DynamicObjectCollection docEntry = docData.getDynamicObjectCollection("entryentity");

			final String NEEDPAYAMOUNT = "needpayamount";

			// Example: with 100 cached and rows of 30 and 20 left, the field goes 70 then 50 and
			// ends at 50; with no rows left it returns to 100.
			BigDecimal needPayAmount = new BigDecimal(this.getPageCache().get(NEEDPAYAMOUNT));
			if (!ObjectUtils.isEmpty(docEntry)) {
				for (DynamicObject doEntry : docEntry) {
					final BigDecimal payAmount = DynamicObjectUtil.getBigDecimal(doEntry, "payamount");
					needPayAmount = needPayAmount.subtract(payAmount);
					this.getView().getModel().setValue(NEEDPAYAMOUNT, needPayAmount);
				}
			} else {
				this.getView().getModel().setValue(NEEDPAYAMOUNT, needPayAmount);
			}
		}
	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		final String key = source.getKey();
		if (StringUtils.equals(key, "btnok")) {
			final String ENTRYENTITY = "entryentity";
			DynamicObject amuseMent = this.getView().getModel().getDataEntity(true);
			DynamicObjectCollection docTicketEntry = amuseMent.getDynamicObjectCollection(ENTRYENTITY);
			// Confirming with no rows shows an error and returns nothing to the parent.
			if (docTicketEntry == null || docTicketEntry.getRowCount() == 0) {
				this.getView().showErrorNotification("未选择支付礼券。");
				return;
			}

			BigDecimal payAmount = BigDecimal.ZERO;
			for (DynamicObject doTicketEntry : docTicketEntry) {
				payAmount = payAmount.add(doTicketEntry.getBigDecimal("payamount"));
			}
			// The parent receives showamount as the sum of the row amounts, payway as the
			// PaymentModeEnum key for giftvoucherpay, paytime as the current server time, and
			// ticketid as the entry collection itself.
			HashMap<String, Object> map = new HashMap<String, Object>(0);

			final String SHOWAMOUNT = "showamount";
			map.put(SHOWAMOUNT, payAmount);
			map.put("payway", PaymentModeEnum.getKey("giftvoucherpay"));
			map.put("paytime", TimeServiceHelper.now());

			final String TICKETID = "ticketid";
			map.put(TICKETID, docTicketEntry);
			this.getView().returnDataToParent(map);
			getView().close();
		}
	}
}
