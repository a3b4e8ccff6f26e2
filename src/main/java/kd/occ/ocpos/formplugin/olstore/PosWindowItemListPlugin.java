/*
 * Lists the goods of one online-store window page by page and runs its countdown. The windowname
 * parameter has the form "<key>_<title>": the part before the underscore looks up the window end
 * time, the second part is shown as the title, and the whole name selects the goods list from the
 * configuration map. Clicking an item panel opens its detail view using the id and barcode stored
 * in the row. Clicking the search panel shows the search history and hides the goods list.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

/**
 * @desc 线上门店打开橱窗插件
 *
 */
public class PosWindowItemListPlugin extends ExtListViewPlugin {

	private static final String itementrys = "goodslist";

	@Override
	public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
		ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);

		//获取下单的门店
		Long customerId = OlstoreUtil.getCurrentStore(event).getLong("id");
		
		//获取前端传过来的橱窗信息
		String windowName = event.getCustomParam().getString("windowname");
        String[] split = windowName.split("_");
        Date olsWindowEndTime = OlstoreConfigHelper.getOlsWindowEndTime(split[0]);
        getBillData().updateValue( "windowname", split[1]);
        // A past end time gives a zero countdown. Otherwise the remaining milliseconds are cut
        // down to whole seconds, e.g. 90,500 ms gives 90.
        if (olsWindowEndTime.getTime() < new Date().getTime()) {
            view.startCountDown("countdowntime", 0L);
        } else {
            long reTime = olsWindowEndTime.getTime() - new Date().getTime();
            view.startCountDown("countdowntime", reTime/1000L);
        }
		
		//1、获取橱窗商品列表
	    Map<String, List<JSONObject>> itemWindowMap = OlstoreConfigHelper.getOlsWindowList(customerId,event.getPage()-1, event.getPageSize());
		
		// The map is keyed by the full window name, including the part before the underscore.
		List<JSONObject> itemlist = itemWindowMap.get(windowName);
		
		DynamicObjectCollection entryList = new DynamicObjectCollection();
		for (JSONObject jsonObject : itemlist) {
			DynamicObject dataObject = getBillData().createNewEntryDynamicObject(itementrys);
			dataObject.set("id", jsonObject.getLong("itemid"));
			// The stored thumbnail path is relative, so the file server address is put in front of
			// it.
			dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + jsonObject.get("thumbnail"));
			dataObject.set("itemname", jsonObject.get("itemname"));
			dataObject.set("barcodeid", jsonObject.get("barcodeid"));
			// The tax price column shows the member price.
			dataObject.set("taxprice", jsonObject.getBigDecimal("memberprice"));
			entryList.add(dataObject);
		}
        // The rows are replaced only when the window has goods; otherwise the rows loaded by the
        // base class stay.
        if(entryList!=null && entryList.size()>0){
                listDataSet.setRows(entryList);
        }
		
		return listDataSet;
	}

	@Override
	protected void onClick(ClickEvent event) {
        switch (event.getId()) {
	        case "itempanel":
	        	// The row carries the id and barcodeid set in onDataLoad, which are passed to the
	        	// detail view.
	        	DynamicObject entryRowData = this.getBillData().getEntryRowData(itementrys, event.getCurrentRow());
	        	OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocpos_itemdetails");
                openParam.addCustomParam("itemid", String.valueOf((Object) entryRowData.get("id")));
                openParam.addCustomParam("barcodeid", String.valueOf((Object) entryRowData.get("barcodeid")));
                ((ExtListView)this.getView()).showView(openParam);
                break;
            case "searchpanel":
            	view.hide("searchhistory", false);
            	view.hide("goodslist", true);
            	break;
		}
		super.onClick(event);
	}
	
}
