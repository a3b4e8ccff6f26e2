/*
 * Backs the page shown after a ticket or gift voucher order has been paid, and passes the order's
 * bill and ticket ids on to the pages it links to. onDataLoad copies billId and ticketId from the
 * opening parameters into the bill fields billid and ticketid. goPage later reads them back from
 * those fields, so the buttons rely on the load having run first. Going back in history opens the
 * ticket order list in a new window.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.GoHistoryEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;

/**
 * 次卡/礼券类交易订单支付完成Plugin
 *
 */
public class OcposTicketOrderPayCompletePlugin extends ExtBillViewPlugin {

	private static final DistributeSessionlessCache CACHE =
			CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ocpos-olstore-cache");
	private static Log logger = LogFactory.getLog(OcposTicketOrderPayCompletePlugin.class);

	@Override
	public DynamicObject onDataLoad(LoadDataEvent event) {
		DynamicObject data = super.onDataLoad(event);
		((ExtBillView) this.getView()).getExtCtx().getMemberId();
		String billId = event.getCustomParam().getString("billId");
		String ticketId = event.getCustomParam().getString("ticketId");
		logger.info("认筹邀约支付完成页面,礼券发售单billId: " + billId);
		((BillFormData) this.getBillData()).updateValue("billid", billId);
		((BillFormData) this.getBillData()).updateValue("ticketid", ticketId);
		return data;
	}

	@Override
	protected void onClick(ClickEvent event) {
		String eventId = event.getId();
		// Only goorder and usenow open pages, and both pass the same stored ids; they differ only
		// in the target view.
		switch (eventId) {
		case "goorder":
			goPage("ocpos_ticketorder_info");
			break;
		case "usenow":
			goPage("ocpos_ticketitem_search");
			break;
		default:

		}
		super.onClick(event);
	}

	public void onGoHistory(GoHistoryEvent event) {
		OpenParam openParam = new OpenParam();
		openParam.setTarget(OpenParam.OpenTarget.NewWindow);
		openParam.setShowTitle(true);
		openParam.setViewId("ocpos_ticketorder_list");
		((ExtBillView) this.getView()).showView(openParam);
	}

	/**
	 * Each page opened here receives billId and ticketId under the same names this page read them
	 * from, so the target view gets the same order.
	 */
	private void goPage(String pageName) {
		OpenParam openParam = new OpenParam();
		openParam.setViewId(pageName);
		openParam.setTarget(OpenParam.OpenTarget.NewWindow);
		openParam.addCustomParam("billId", ((BillFormData) this.getBillData()).getString("billid"));
		openParam.addCustomParam("ticketId", ((BillFormData) this.getBillData()).getString("ticketid"));
		((ExtBillView) this.getView()).showView(openParam);
	}

}
