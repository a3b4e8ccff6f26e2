/*
 * Fills the online store's gift promotion list with the current store's gift sets, one page at a
 * time, and opens a gift's detail view when its name panel is tapped. onDataLoad asks
 * getGiftPromotionList for the requested page. That method copies each gift set's id, name and
 * image into new giftlist entry rows. onClick later reads those rows back by the clicked row
 * index.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocpos.business.olstore.PosGiftSetHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

public class PosGiftPromotionListPlugin extends ExtListViewPlugin {

	@Override
	public ListDataSet<?> onDataLoad(LoadDataEvent event) {
		ListDataSet<DynamicObjectCollection> listDataSet =  super.onDataLoad(event);
		long vipID = ((ExtListView) getView()).getExtCtx().getMemberId();
		long storeId = OlstoreUtil.getStoreId(event);
		DynamicObjectCollection giftList = getGiftPromotionList(vipID,storeId,event.getPage(),event.getPageSize());
		// Rows replace the default page only when this page has gifts. Otherwise the base rows are
		// kept, and on the first page the list is hidden and the empty panel is shown.
		boolean isExistList = giftList.size() > 0;
		if(isExistList) {
			listDataSet.setRows(giftList);
		}	
		if(isExistList || event.getPage() <= 1) {
			((ExtListView) view).hide("giftlist", !isExistList);
			((ExtListView) view).hide("gift_none_panel", isExistList);
		}
		return listDataSet;
	}
	
	/**
	 * Builds giftlist entry rows from the store's gift sets for one page. When the helper returns
	 * nothing, the result is an empty collection, so the caller's size check covers that case.
	 */
	private DynamicObjectCollection getGiftPromotionList(long vipID, long storeId,int page,int pageSize) {
		DynamicObjectCollection entryDynList = new DynamicObjectCollection();
		DynamicObjectCollection giftList =PosGiftSetHelper.getPosGiftSetList(storeId, page, pageSize);
		if(!CollectionUtils.isEmpty(giftList)) {
			for (DynamicObject giftObj : giftList) {
	    		DynamicObject entryDyn = ((ListFormData)getBillData()).createNewEntryDynamicObject("giftlist");
	    		entryDyn.set("id", giftObj.getLong("id"));
	    		entryDyn.set("name", giftObj.getString("name"));
	    		entryDyn.set("schemeimg", giftObj.getString("schemeimg"));
	    		entryDynList.add(entryDyn);
			}
			// The sort runs after paging, so it orders only this page's rows by id, highest first.
			// For example, ids 3, 9 and 5 become 9, 5 and 3.
			entryDynList.sort(Comparator.comparing(r -> DynamicObjectUtils.getLong((DynamicObject) r, "id")).reversed());
		}
		return entryDynList;
	}
	
	
	@Override
	protected void onClick(ClickEvent event) {
		String eventId = event.getId();
		// The row is read before the switch, for any click id, at the event's current row index.
		DynamicObject entryRowData = ((ListFormData) getBillData()).getEntryRowData("giftlist", event.getCurrentRow());
		switch (eventId) {
		case "namepanel":{
			OpenParam giftMarketingDetailView = OlstoreUtil.createOpenParam("ocpos_gift_marketing_list", "ocpos_gift_marketing_detail");
			// The row id is passed as a string under giftId, which is how the detail view receives
			// the chosen gift.
			giftMarketingDetailView.addCustomParam("giftId", entryRowData.getString("id"));
			((ExtListView) getView()).showView(giftMarketingDetailView);
			break;
		}
		default:
			break;
		}
		// The base handler runs after this plugin has handled the click.
		super.onClick(event);
	}
	
	
}
