/*
 * Builds the online store home page and handles its taps and location events. afterBindData first
 * settles the current store, falling back to the default store and saving it, and writes that
 * store's id into the customerid field. It then fills the member recommendations, search
 * visibility, the carousel and up to five item windows. It may also open an item detail view when
 * the page was entered from a share scene. Later handlers depend on what binding wrote: addCart
 * reads customerid, goWindowItemList reads windowkeyN, and the click handlers read recomitemlist
 * rows. onLocation can switch the current store to the nearest one, and initPageTitle takes the
 * title from the store config.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.LocationEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocpos.business.olstore.OlstoreCartHelper;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.business.olstore.OlstoreItemHelper;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.common.enums.RecomItemTypeEnum;
import kd.occ.ocpos.common.util.DistanceUitl;
import kd.occ.ocpos.common.util.OlstoreUtil;

public class PosIndexPlugin extends ExtBillViewPlugin{
	
	/**
	 * Entry id prefix for the item windows. onRowSelected treats any id containing it as a window
	 * list and parses the rest as the window index, so "windowlist2" gives 2.
	 */
	private static final String itemlist = "windowlist";
	
	private static final String cid_storename = "storename";
	
	/**
	 * A window shows at most this many items on the home page; a window with more items also shows
	 * its "more" button.
	 */
	private static final int window_item_num = 4;
	
	protected static Log logger = LogFactory.getLog(PosIndexPlugin.class);
    private static String joinShareUrl = "";

    private static final double NEAR_STORE_DISTANCE = 5000;
	
	@Override
	public void afterBindData(LoadDataEvent event) {
		
		// Despite the variable names, these hold the id and name of the current store, starting at
		// 0 and empty.
		long customerId = 0;
		String customerName = "";
		//默认仓库
		DynamicObject defaultStore = OlstoreStoreInfoHelper.getDefaultStore(); 
		//当前选择仓库
		JSONObject storeJson = OlstoreUtil.getCurrentStore(event);
		// When no current store is set, the default store is used and saved as the current store,
		// so later calls to getCurrentStore find it.
		if(storeJson != null) {
			customerId = storeJson.getLong("id");
			customerName = storeJson.getString("name");
		}else {
			//如果不存在当前仓库则设置为默认仓库
			storeJson = new JSONObject();
			storeJson.put("id", defaultStore.getLong("id"));
			storeJson.put("name", defaultStore.getString("name"));
			OlstoreUtil.setCurrentStore((ExtDynamicView) view, storeJson.toJSONString());
			customerId = storeJson.getLong("id");
			customerName = storeJson.getString("name");
		}
		
		((BillFormData)billData).updateValue("customerid", customerId);
		((ExtBillView) view).updateFrontValue(cid_storename, customerName);
		//会员
    	long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
		
		//初始化商品推荐
    	if(memberId > 0) {
    		// Only logged-in members (member id above 0) get recommendations; for anyone else the
    		// panel is hidden.
    		initItemRecom(customerId);
    	}else{
    		((ExtBillView) view).hide("recompanel", true);
    	}
    	
    	//如果前台没有配置搜索则隐藏搜索
    	DynamicObject olstoreConfig = OlstoreConfigHelper.getOlstoreConfig();
    	// The store config's issearch flag alone decides whether the search panel is visible.
    	if(olstoreConfig.getBoolean("issearch")) {
    		((ExtBillView) view).hide("searchpanel", false);
    	}else {
    		((ExtBillView) view).hide("searchpanel", true);
    	}
		//初始化轮播图
		initScrollImage(customerId);
		//初始化卖场区(商品主题分类)
		initItemWindow(customerId);
		
		// A share entry is detected when customparam is present, isshare_storage in local storage
		// is empty and a scene value exists. The scene is then opened as an item id in the detail
		// view with from_item_share set to 1, and the event's custom parameters are cleared
		// afterwards.
		boolean isHasScene = event.getEventParam().containsKey("customparam");
		if(isHasScene){
			Map customparam = (Map)event.getEventParam().get("customparam");
			String isShareStorage = event.getLocalStorage().getString("isshare_storage");
			//是否是分享进入首页
			if(StringUtils.isEmpty(isShareStorage)){
                Object scene = customparam.get("scene");
                if(scene!=null){
                    logger.info("PosIndexLogger_scene:"+ scene);
                    OpenParam op = new OpenParam();
                    op.setViewId("ocpos_itemdetails");
                    op.addCustomParam("itemid", String.valueOf(scene));
                    op.addCustomParam("from_item_share", "1");
                    op.setTarget(OpenParam.OpenTarget.NewWindow);
                    ((ExtBillView)this.getView()).showView(op);

                    event.getCustomParam().clear();
                }
            }
		}
		
		// The base binding runs after all fields and entries have been filled.
		super.afterBindData(event);
	}
	
	/**
	 * Loads the index-type recommendations for the store. A null result or an empty itemRecomList
	 * hides the panel. Otherwise the panel title comes from operatingsubject, and one
	 * recomitemlist row is added per item; addCart and onClick later read these rows back.
	 */
	private void initItemRecom(long customerId) {
		//商品推荐
    	JSONObject result = OlstoreConfigHelper.getItemRecomList(customerId, RecomItemTypeEnum.RECOMITEM_INDEX.getValue());
    	if(result != null) {
    		JSONArray itemRecomList = result.getJSONArray("itemRecomList");
    		if(itemRecomList != null && itemRecomList.size() > 0) {
    			((BillFormData)billData).updateValue("recompanelname", result.getString("operatingsubject"));
    			for (int i = 0; i < itemRecomList.size(); i++) {
    				JSONObject itemRecom = itemRecomList.getJSONObject(i);
    				DynamicObject dataObject = ((BillFormData)getBillData()).createNewEntryDynamicObject("recomitemlist");
    				dataObject.set("recomitemid", itemRecom.getLong("itemid"));
    				dataObject.set("recomauxptyid", itemRecom.getLong("auxptyid"));
    				dataObject.set("recomspuid", itemRecom.getLong("spuid"));
    				dataObject.set("recomunitid", itemRecom.getLong("unitid"));
    				dataObject.set("recombarcodeid", itemRecom.getLong("barcodeid"));
    				dataObject.set("recomitemname", itemRecom.getString("itemname"));
    				// The stored thumbnail path is turned into a server picture URL, and the price
    				// shown is the minimum member price.
    				dataObject.set("recomitemthumbnail", PictureUtil.getServerPictureUrl(itemRecom.getString("thumbnail")));
    				dataObject.set("recomitemprice", itemRecom.getBigDecimal("minmemberprice"));
    				((BillFormData)getBillData()).addEntryRow("recomitemlist", dataObject);
				}
    			//显示推荐商品区
    			((ExtBillView) view).hide("recompanel", false);
    		}else {
    			((ExtBillView) view).hide("recompanel", true);
    		}
    	}else {
    		((ExtBillView) view).hide("recompanel", true);
    	}
	}
	
	/**
	 * Adds one unit of a recommended row's item to the cart for the current store and member.
	 * Success is judged by comparing the count returned by getOlstoreCartCount for that item and
	 * auxiliary property before and after the add. For example, 2 then 3 updates cartcount to 3
	 * and shows the success toast; an unchanged count shows the failure toast.
	 */
	private void addCart(DynamicObject data) {
		//会员
    	long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
    	long customerId = ((BillFormData)billData).getLong("customerid");
		long itemId = data.getLong("recomitemid");
		long auxptyId = data.getLong("recomauxptyid");
		long unitId = data.getLong("recomunitid");
		long barcodeId = data.getLong("recombarcodeid");
		BigDecimal qty = BigDecimal.ONE;
		int preCartSumCount = OlstoreCartHelper.getOlstoreCartCount(customerId, memberId, itemId,auxptyId, 0).intValue();
		OlstoreCartHelper.addCart(customerId, memberId, itemId,unitId,auxptyId, barcodeId, qty,0);
		int cartSumCount = OlstoreCartHelper.getOlstoreCartCount(customerId, memberId, itemId,auxptyId, 0).intValue();
		if(preCartSumCount != cartSumCount) {
			((BillFormData)billData).updateValue("cartcount", cartSumCount);
			((ExtBillView) view).showMessage("加入购物车成功。", MessageBoxType.Toast);
		}else {
			((ExtBillView) view).showMessage("加入购物车失败。", MessageBoxType.Toast);
		}
	}
	
	private int getCartSumCount() {
		long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
		return OlstoreCartHelper.getOlstoreCartCount(((BillFormData)billData).getLong("customerid"), memberId, ((BillFormData)billData).getLong("itemid"), ((BillFormData)billData).getLong("auxptyid"), 0).intValue();
	}
	
	/**
	 * Fills at most five item windows from the map of window key to items. Each non-empty window
	 * takes the next index, starting at 1, and empty windows are skipped without using up an
	 * index.
	 */
	private void initItemWindow(long customerId) {	
		//获取所有的卖场分类
		Map<String, List<JSONObject>> itemWindowMap = OlstoreConfigHelper.getOlsWindowList(customerId,0,5);
		if(itemWindowMap == null || itemWindowMap.size() == 0){
			return;
		}
		AtomicInteger autoIndex = new AtomicInteger(1);
    	for (Map.Entry<String, List<JSONObject>> entryset : itemWindowMap.entrySet()) {
    		String key = entryset.getKey();
    		List<JSONObject> values = entryset.getValue();
    		if(values == null || values.size() <= 0) {
    			continue;
    		}else {
    			int index = autoIndex.getAndIncrement();
    			// A sixth non-empty window stops the loop, because the click handlers and field
    			// names only cover window1 to window5.
    			if(index > 5){
					break;
				}
    			((BillFormData)getBillData()).updateValue("windowname" + index, key.split("_")[1]);
    			((BillFormData)getBillData()).updateValue("windowkey" + index, key);
				int size ;
    			// With more than four items, only the first four are shown and the "more" button
    			// appears; for example, 7 items give 4 rows. With 3 items, all 3 are shown and the
    			// button stays hidden.
    			if(values.size() > window_item_num) {
					size = window_item_num;
					((ExtBillView) view).hide("more" + index, false);
				}else {
					size = values.size();
					((ExtBillView) view).hide("more" + index, true);
				}
    			for (int i = 0; i < size ; i++) {
    				JSONObject itemInfo = values.get(i);
    				DynamicObject dataObject = ((BillFormData)getBillData()).createNewEntryDynamicObject("windowlist" + index);
    				// Field names carry the window index as a suffix, so window 2 writes itemid_2,
    				// thumbnail_2 and so on into the windowlist2 entry.
    				dataObject.set("id", itemInfo.getLong("itemid"));
    				dataObject.set("itemid_" + index, itemInfo.getLong("itemid"));
    				dataObject.set("thumbnail_" + index, PictureUtil.getServerPictureUrl(itemInfo.getString("thumbnail")));
    				dataObject.set("itemname_" + index, itemInfo.getString("itemname"));
    				dataObject.set("barcodeid_" + index, itemInfo.getString("barcodeid"));
					dataObject.set("taxprice_" + index, itemInfo.getBigDecimal("memberprice"));
    				((BillFormData)getBillData()).addEntryRow("windowlist" + index, dataObject);
				}
    			//显示当前卖场
    			((ExtBillView) view).hide("window" + index, false);
    		}
		}
	}
	
	
	/**
	 * Uses only the first scroll-image record. Its entries are sorted in place by ascending sort
	 * value and turned into images with ids scrollimage0, scrollimage1 and so on.
	 */
	private void initScrollImage(long customerId) {
		//获取轮播图数据
		DynamicObject[] data = OlstoreConfigHelper.getOlsScrollImage(customerId);
		if(data == null || data.length == 0) {
			return;
		}
		DynamicObject scrollImageInfo = data[0];
		DynamicObjectCollection scrollImageList = scrollImageInfo.getDynamicObjectCollection("entryentity");
    	Collections.sort(scrollImageList, new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				return Integer.compare(o1.getInt("sort"), o2.getInt("sort"));
			}
		});
    	List<ImgObject> scrollImgList = new ArrayList<>(scrollImageList.size());
    	AtomicInteger index = new AtomicInteger();
    	for (DynamicObject imageInfo : scrollImageList) {
    		int rowid = index.getAndIncrement();
			ImgObject i = new ImgObject();
			i.setId("scrollimage" + rowid);
			i.setSrc(PictureUtil.getServerPictureUrl(imageInfo.getString("picture")));
			// A link is attached only when isAllowShowUrl passes and jumpurl is not blank;
			// otherwise the image is shown without a link.
			boolean allowShowUrl = isAllowShowUrl(imageInfo, customerId);
			if(allowShowUrl && org.apache.commons.lang.StringUtils.isNotBlank(imageInfo.getString("jumpurl"))){
				i.setHref(imageInfo.getString("jumpurl"));
			}
			scrollImgList.add(i);
		}
    	((BillFormData)billData).updateValue("scrollImg", scrollImgList);
	}

	/**
	 * A jump URL without "view:" is rejected, and one without "?" is accepted as is. When a query
	 * is present, the jump type decides the check. Promotions and invitation activities must match
	 * an id under getListFilter, gift sets an id under getGiftFilter, and items must return detail
	 * data. An unlisted jump type stays allowed.
	 */
	public boolean isAllowShowUrl(DynamicObject imageInfo, long customerId){
		boolean result = true;
		String jumpUrl = imageInfo.getString("jumpurl");
		if (!jumpUrl.contains("view:")){
			return false;
		}
		if(jumpUrl.contains("?")){
			// The -1 limit keeps trailing empty parts, so "view:x?" still yields a second element,
			// and split[1] is the text between the first and second "?".
			String[] split = jumpUrl.split("\\?", -1);
			JSONObject jsonObject = OlstoreUtil.transUrltoJSONObject(split[1]);
			String jumpType = imageInfo.getString("jumptype");
			// A fresh filter is built on each call; the id condition below is then added onto it.
			QFilter listFilter = getListFilter();
			switch (jumpType){
				//营销活动
				case "ocdbd_market_promote":
					Long promotionId = jsonObject.getLong("promotionid");
					listFilter.and("id", "=", promotionId);
					DynamicObjectCollection collection = QueryServiceHelper.query("ocdbd_market_promote", "id", new QFilter[]{listFilter});
					if(collection == null || collection.size() == 0){
						result = false;
					}
					break;
				//有礼活动
				case "ocdbd_olinvitate":
					Long olinvitationId = jsonObject.getLong("olinvitationid");
					listFilter.and("id", "=", olinvitationId);
					collection = QueryServiceHelper.query("ocdbd_olinvitate", "id", new QFilter[]{listFilter});
					if(collection == null || collection.size() == 0){
						result = false;
					}
					break;
				//赠品活动
				case "ocdbd_giftset":
					Long giftId = jsonObject.getLong("giftId");
					QFilter giftFilter = getGiftFilter();
					giftFilter.and("id", "=", giftId);
					collection = QueryServiceHelper.query("ocdbd_giftset", "id", new QFilter[]{giftFilter});
					if(collection == null || collection.size() == 0){
						result = false;
					}
					break;
				//商品ID
				case "ocdbd_iteminfo":
					JSONObject returnData = OlstoreItemHelper.getItemDetail(String.valueOf(customerId),"0",jsonObject.getString("itemid"),OlstoreUtil.buildItemParamAppendStr());
					// The item check runs only when the code is "0000". Any other code leaves the
					// link allowed, and so does a "0000" reply that returns data.
					if("0000".equals(returnData.get("code").toString())){
						JSONArray data = returnData.getJSONArray("data");
						if(data == null || data.size() == 0){
							result = false;
						}
					}
					break;
			}
		}
		return result;
	}

	/**
	 * Matches audited, enabled records whose run window contains the current server time, with
	 * both bounds strict.
	 */
	protected QFilter getListFilter(){
		Date currentTime = TimeServiceHelper.now();
		QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
		filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
		filter.and("starttime","<",currentTime);
		filter.and("endtime", ">", currentTime);
		return filter;
	}

	/**
	 * Same rule as getListFilter, but it checks gift sets' startdate and enddate fields instead of
	 * starttime and endtime.
	 */
	protected QFilter getGiftFilter(){
		Date currentTime = TimeServiceHelper.now();
		QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
		filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
		filter.and("startdate","<",currentTime);
		filter.and("enddate", ">", currentTime);
		return filter;
	}
	
	@Override
	protected void onClick(ClickEvent event) {
		String eventId = event.getId();
		switch (eventId) {
		// The store icon, store name and change button all open store selection.
		case "store_icon":
		case cid_storename:
		case "store_change":{
			//切换仓库
			OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setViewId("ocpos_selectstore");
			((ExtBillView) getView()).showView(openParam);
			break;
		}
		case "search_icon":
		case "searcharea":
		case "searchpanel":{
			//搜索
			OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setViewId("ocpos_search");
			((ExtBillView) getView()).showView(openParam);
			break;
		}
		// Each window's "more" button opens that window's full item list.
		case "more1":
		case "more2":
		case "more3":
		case "more4":
		case "more5":{
			//更多商品
			goWindowItemList(eventId);
			break;
		}
		case "recomitemthumbnail":
		case "recomitemname":{
			//查看推荐商品
			DynamicObject data = ((BillFormData)getBillData()).getEntryRowData("recomitemlist", event.getCurrentRow());
			OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setViewId("ocpos_itemdetails");
			openParam.addCustomParam("itemid", data.getString("recomitemid"));
			openParam.addCustomParam("auxptyid", data.getString("recomauxptyid"));
			openParam.addCustomParam("spuid", data.getString("recomspuid"));

			((ExtBillView) getView()).showView(openParam);
			break;
		}
		case "addcart":{
			//推荐商品加入购物车
			DynamicObject data = ((BillFormData)getBillData()).getEntryRowData("recomitemlist", event.getCurrentRow());
			addCart(data);
			break;
		}
		case "getcoupons":{
			//领券
			OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setViewId("ocpos_receiveticket_list");
			((ExtBillView) getView()).showView(openParam);
			break;
		}
		default:
			break;
		}
		super.onClick(event);
	}
	
	/**
	 * Opens the full item list for the window whose "more" button was tapped. For example, "more3"
	 * splits into "" and "3", so the key stored in windowkey3 is passed as windowname.
	 */
	private void goWindowItemList(String eventId) {
		OpenParam openParam = new OpenParam();
		openParam.setTarget(OpenParam.OpenTarget.NewWindow);
		//获取点击的更多按钮对应的卖场
		String[] index = eventId.split("more");
		String windowname = ((BillFormData)getBillData()).getString("windowkey" + index[1]);
		openParam.addCustomParam("windowname", windowname);
		openParam.setViewId("ocpos_windowitemlist");
		((ExtBillView) getView()).showView(openParam);
	}
	
	@Override
	protected void onRowSelected(SelectAllEvent event) {
		String eventId = event.getId();
		// Only selections in the window lists open item details, using the suffixed item and
		// barcode fields of the selected row.
		if(eventId != null && eventId.contains(itemlist)) {
			int entryIndex = Integer.parseInt(eventId.replace(itemlist, ""));
			DynamicObject data = ((BillFormData)getBillData()).getEntryRowData(eventId, event.getCurrentRow(eventId).getRow());
			OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setViewId("ocpos_itemdetails");
			openParam.addCustomParam("itemid",  data.getString("itemid_" + entryIndex));
			openParam.addCustomParam("barcodeid",  data.getString("barcodeid_" + entryIndex));
			openParam.addCustomParam("sourceviewid", "ocpos_index");
			((ExtBillView) getView()).showView(openParam);
		}
		super.onRowSelected(event);
	}
	
	/**
	 * With location allowed, the coordinates are saved to local storage and the nearest store is
	 * looked up. That store becomes the current store when its distance is within the configured
	 * distancestore scaled by 1000, so 2.5 becomes 2500. Without location, the authorisation view
	 * opens unless istriggeronLocation is "0"; a missing value also opens it.
	 */
	@Override
	public void onLocation(LocationEvent event) {
		if(event.isAllow()) {
			// The coordinates are converted through String.valueOf so that each BigDecimal holds
			// the double's short decimal text rather than its exact binary expansion.
			BigDecimal latitude =  new BigDecimal(String.valueOf(event.getLatitude()));
			BigDecimal longitude =  new BigDecimal(String.valueOf(event.getLongitude()));

            ((ExtBillView) view).putLocalStorage("latitude", String.valueOf(event.getLatitude()));
            ((ExtBillView) view).putLocalStorage("longitude", String.valueOf(event.getLongitude()));
            logger.info("首页插件-获取本地缓存所有数据："+event.getLatitude()+","+event.getLongitude());
			// getNearestStore takes longitude first, while GetDistance takes the store's latitude
			// and longitude first and then the user's.
			DynamicObject nearStore = OlstoreStoreInfoHelper.getNearestStore(longitude, latitude);
			if (nearStore != null) {
				double distance = DistanceUitl.GetDistance(nearStore.getBigDecimal("latitude"), nearStore.getBigDecimal("longitude"), latitude, longitude);
				DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
				BigDecimal distancestore = olstoreCogInfo.getBigDecimal("distancestore");
				double nearStoreDistance = distancestore.multiply(new BigDecimal("1000")).doubleValue();
				// 如果大于距离认为不是在该仓库
				if (distance <= nearStoreDistance) {
					JSONObject storeJson = new JSONObject();
					storeJson.put("id", nearStore.getLong("id"));
					storeJson.put("name", nearStore.getString("name"));
					OlstoreUtil.setCurrentStore((ExtDynamicView) view, storeJson.toJSONString());
				}
			}
		}else {
			SimpleMap<String, Object> localStorage = event.getLocalStorage();

			if(!"0".equals(localStorage.getString("istriggeronLocation"))){
				OpenParam openParam = new OpenParam();
				openParam.setTarget(OpenParam.OpenTarget.NewWindow);
				openParam.setViewId("ocpos_authorized_location");
				((ExtBillView) getView()).showView(openParam);
			}
		}
		super.onLocation(event);
	}

	/**
	 * The page title is the store config's name, with the base title used when no config is found.
	 */
	@Override
	public String initPageTitle(InitViewEvent initViewEvent) {
		DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
		if(olstoreCogInfo != null){
			return olstoreCogInfo.getString("name");
		} else {
			return super.initPageTitle(initViewEvent);
		}
	}
}
