/*
 * Drives a mobile product-detail page for an online store. On load it works out which item, store
 * and SKU row to show, then fills in the prices, images, specs, attributes, recommendations and
 * the delivery or pick-up mode. It then stores the chosen row in the page cache and registers an
 * "asynInventory" custom event. onCustomEvent reads that cached row, together with the bill's
 * store and ticket, to check stock and load promotions, and toggles the no-stock panel and the
 * add-to-cart and quick-order buttons. Handlers share state through bill fields such as
 * customerid, itemid, auxptyid, storename and isinventory, so the load must write them before the
 * later handlers read them.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.ButtonFastClickUtil;
import kd.occ.ocbase.common.util.CalendarUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.ItemClassUtil;
import kd.occ.ocepfp.common.entity.CallBackArgu;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.CustomEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocepfp.core.service.admindivision.AdminDivisionHelper;
import kd.occ.ocpos.business.olstore.OlsActivityCfyHelper;
import kd.occ.ocpos.business.olstore.OlstoreCartHelper;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.business.olstore.OlstoreInventoryHelper;
import kd.occ.ocpos.business.olstore.OlstoreItemHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.business.olstore.OlstoreTicketHelper;
import kd.occ.ocpos.business.promotion.OlstorePromotionHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.common.entity.request.CxPromotionRequestEntity;
import kd.occ.ocpos.common.entity.request.CxPromotionResultEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.enums.RecomItemTypeEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.StringUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * Bill plugin behind the item-detail view; every handler casts the inherited view and billData to
 * the extended bill types before using them.
 */
public class PosItemDetailsMobileBillPlugin extends ExtBillViewPlugin {

    private static final String ADMINDIVISION = "bd_admindivision";

    /**
     * getImgObjects loops from 1 up to this value exclusive, so it reads at most nine picture
     * fields, picture1 to picture9.
     */
    public final static int PICTURE_NUM = 10;//最大允许图片数量
	/**
	 * Window in milliseconds passed to the fast-click check on the add-to-cart button; a second
	 * click inside it is ignored.
	 */
	private static final int MIN_CLICK_DELAY_TIME = 2000;
	private static Log logger = LogFactory.getLog(PosItemDetailsMobileBillPlugin.class);
	/**
	 * Entry list that receives one row per item model key and value in updateAttributeAndDetail.
	 */
	private static final String modellist="modellist";
	/**
	 * Panel hidden when the item has no model rows.
	 */
	private static final String modelpanel="modelpanel";
	/**
	 * Panel hidden when the item has no description text.
	 */
	private static final String detailpanel="detailpanel";
	/**
	 * Panel shown only while no member is logged in.
	 */
	private static final String loginpanel = "loginpanel";

	/**
	 * Resolves item, SPU, auxiliary property and store from either guide parameters or plain
	 * custom parameters, then loads the item's SKU rows and fills the page. Returns early with a
	 * message when the item cannot be found, leaving the rest of the page unfilled.
	 */
	@Override
	public void afterDataLoad(LoadDataEvent event) {
		// Start time for the total-duration log at the end of the method.
		long startTime = System.currentTimeMillis();
		logger.info("PosItemDetailsMobileBillPlugin_afterDataLoad_Sourceviewid="
				+ JSON.toJSONString(((ExtBillView) view).getExtCtx().getForm()));
		// 商品id
		String itemId;
		// 商品条码id
		String barcodeId;
		// 商品spuid
		String spuId;
		// 商品辅助属性id
		String auxptyId;
		// 当前会员
		long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
		// 门店id
		Long customerId;
		//判断是否来自商品分享页面
		boolean isFromItemShare = event.getCustomParam().containsKey("from_item_share");
		// The ticket id is written to the bill even when absent; onCustomEvent later uses it to
		// pick the inventory type and to disable add-to-cart.
		String ticketId = event.getCustomParam().getString("ticketid");
		((BillFormData) this.billData).updateValue("ticketid",ticketId);
		// Pages opened from a share link leave a flag in local storage.
		if (isFromItemShare){
			((ExtBillView) view).putLocalStorage("isshare_storage","1");
		}

		// 获取指引页参数
		String paramId = StringUtils.isNotBlank(event.getCustomParam().getString("paramid"))
				? event.getCustomParam().getString("paramid")
				: event.getCustomParam().getString("id");

		// A non-blank "paramid" wins over "id"; either one selects the guide branch below.
		logger.info("PosItemDetailsMobileBillPlugin afterDataLoad 导购助手参数paramId："+paramId);
		if (StringUtils.isNotBlank(paramId)) {
			// Guide branch: item, SPU, auxiliary property, store and guide data all come from the
			// stored guide parameters, not from the request.
			JSONObject guideParam = OlstoreUtil.getGuideParamJSONObject(paramId);
			// 商品id
			itemId = guideParam.getString("itemid");
			spuId = guideParam.getString("spuid");
			// With an empty barcode id, the later lookups match on item id and auxiliary property
			// only.
			barcodeId = "";
			auxptyId = guideParam.getString("auxptyid");
			String sourceviewId = guideParam.getString("sourceviewid");
			String guideId = guideParam.getString("guideid");
			String billno = guideParam.getString("billno");
			String role = guideParam.getString("role");
			customerId = guideParam.getLong("storeid");
			String storeName = guideParam.getString("storename");
			// The current store is set here only when both id and name are present; updateCurStore
			// below sets it again unconditionally and also records the guide id.
			if (customerId != null && StringUtils.isNotBlank(storeName)) {
				JSONObject storeJson = new JSONObject();
				storeJson.put("id", customerId);
				storeJson.put("name", storeName);
				OlstoreUtil.setCurrentStore((ExtDynamicView) view, storeJson.toJSONString());
			}
			String sourcetype = guideParam.getString("sourcetype");
			logger.info("PosItemDetailsMobileBillPlugin afterDataLoad 导购助手参数："+ guideParam +"会员信息:" + memberId);
			// A marketing click is recorded only for a logged-in member who arrived through the
			// mini program.
			if (memberId != 0 && ((ExtBillView) view).getExtCtx().isFromMiniProgram()){
				// 营销点击事件
				OlstoreUtil.regularMarketClick(billno, guideId, String.valueOf(memberId),
						String.valueOf(customerId),role,sourcetype);
			}
			updateCurStore(customerId, storeName, guideId);
		} else {
			// 商品id
			itemId = event.getCustomParam().getString("itemid");
			// 商品条码id
			barcodeId = event.getCustomParam().getString("barcodeid");
			// 商品spuid，未传入时为0
			spuId = event.getCustomParam().getString("spuid") == null ? "0" : event.getCustomParam().getString("spuid");
			// A missing spuid or auxptyid becomes "0"; the one-character check below treats such
			// an SPU as unknown and resolves it from the item.
			auxptyId = event.getCustomParam().getString("auxptyid") == null ? "0" : event.getCustomParam().getString("auxptyid");
			String sourceviewId = event.getCustomParam().getString("sourceviewid");
			// The store comes from the current-store data on the event, falling back to the
			// default store when none is set.
			JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
			if (currentStore != null) {
				customerId = currentStore.getLong("id");
			} else {
				DynamicObject defaultStore = OlstoreStoreInfoHelper.getDefaultStore();
				customerId = defaultStore.getLong("id");
			}
		}
		// 未登录时显示登录面板，隐藏推荐面板
		if (memberId == 0) {
			((ExtBillView) view).hide("noinventorypanel", true);
			((ExtBillView) view).disable("addcart", false);
			((ExtBillView) view).disable("quickorder", false);
			((ExtBillView) view).hide(loginpanel, false);
			((ExtBillView) view).hide("recompanel", true);
		} else {
			((ExtBillView) view).hide(loginpanel, true);
			// 初始化推荐商品
			initItemRecom(customerId);
		}
		long start = System.currentTimeMillis();

		logger.info("商品详情耗时统计  this.getCurDistrictId consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
		// spuid未知时，根据商品id获取spuid
		if (!StringUtils.isNotBlank(spuId) || spuId.length() == 1) {
			JSONObject itemInfo1;
			if (StringUtils.isNotBlank(barcodeId)) {
				itemInfo1 = JSONObject.parseArray(OlstoreItemHelper.getItemDetail(String.valueOf(customerId), spuId,
						itemId, OlstoreUtil.buildItemParamAppendStr()).getJSONArray("data").toJSONString(),
						JSONObject.class).stream().filter(p -> p.getString("itemid").equals(itemId)
						&& p.getString("barcodeid").equals(barcodeId)).findFirst().orElse(null);
			} else {
				itemInfo1 = JSONObject.parseArray(OlstoreItemHelper.getItemDetail(String.valueOf(customerId), spuId,
						itemId, OlstoreUtil.buildItemParamAppendStr()).getJSONArray("data").toJSONString(),
						JSONObject.class).stream().filter(p -> p.getString("itemid").equals(itemId))
						.findFirst().orElse(null);
			}
			// No matching row means the item cannot be shown; nothing else on the page is filled.
			if (itemInfo1 == null) {
				((ExtBillView) view).showMessage("商品不存在。");
				return;
			}
			spuId = itemInfo1.getString("spuid");
		}
		start = System.currentTimeMillis();
		HashSet<Long> hashSet = new HashSet<>();
		// Second fetch with the resolved SPU; its rows are the SKU rows offered on this page.
		JSONObject returnData = OlstoreItemHelper.getItemDetail(String.valueOf(customerId), spuId, itemId,
				OlstoreUtil.buildItemParamAppendStr());
		if (returnData == null) {
			((ExtBillView) view).showMessage("商品不存在。");
			return;
		}
		// Only a response with code "0000" and a non-empty data array is counted. Each row adds
		// the sum of its item id and barcode id to the set, so the set size counts distinct sums.
		// Example: rows (100, 5) and (100, 6) give {105, 106}, so productCount is 2.
		if (returnData != null && "0000".equals(returnData.get("code").toString())
				&& returnData.getJSONArray("data").size() > 0) {
			JSONArray products = returnData.getJSONArray("data");
			for (int i = 0; i < products.size(); i++) {
				hashSet.add(products.getJSONObject(i).getLong("itemid")+products.getJSONObject(i).getLong("barcodeid"));
			}
		}

		logger.info("商品详情耗时统计  OlstoreItemHelper.getItemDetail consumes " + (System.currentTimeMillis() - start) + " 毫秒。");

		logger.info("商品详情返回结果： " + returnData);
		if (returnData != null && "0000".equals(returnData.get("code").toString())
				&& returnData.getJSONArray("data").size() > 0) {
			JSONArray products = returnData.getJSONArray("data");
			// productCount above 1 makes add-to-cart and quick-order open the spec selector
			// instead of acting directly.
			int productCount = hashSet.size();
			((ExtBillView) view).hide("auxpty_flexpanel", false);
			if (products != null && products.size() > 0) {
				List<JSONObject> list = JSONObject.parseArray(products.toJSONString(), JSONObject.class);
				// 默认或选中的商品
				JSONObject itemInfo = null;
				// With several SKU rows, the row is chosen by item id plus barcode id when a
				// barcode was passed. Otherwise it is the row matching item id plus auxiliary
				// property, falling back to the first row with the item id. With a single row,
				// that row is used.
				if (productCount > 1) {
					if (StringUtils.isNotBlank(barcodeId)) {
						// 按商品id与条码id匹配
						itemInfo = list.stream().filter(p -> p.getString("itemid").equals(itemId)
								&& p.getString("barcodeid").equals(barcodeId)).findFirst().orElse(null);
					} else {
						// 默认取辅助属性匹配的第一个
						itemInfo = list.stream().filter(
								p -> p.getString("itemid").equals(itemId) && p.getString("auxptyid").equals(auxptyId)).findFirst()
								.orElse(list.stream().filter(p -> p.getString("itemid").equals(itemId)).findFirst().orElse(null));
					}
				} else {
					//默认选择
					itemInfo = list.get(0);
				}
				// 根据商品是否可配送修改单据配送方式
				changeDeliveryModeByItem(Long.parseLong(itemId),customerId,event);
				JSONObject finalItemInfo = itemInfo;
				// The auxiliary property and unit come from the selected row, not from the request
				// parameters.
				String auxptyid = finalItemInfo.getString("auxptyid");
				long unitId = finalItemInfo.getLong("unitid");
				// 修改已选规格
				updateSelectSpec(spuId, itemId, auxptyid, unitId, BigDecimal.ONE);
				// 属性与详情
				updateAttributeAndDetail(itemId);
				// 商品信息更新
				updateItemData(finalItemInfo, productCount, auxptyid, itemId, spuId);
				((BillFormData) this.billData).updateValue("memberid", memberId);
				((BillFormData) this.billData).updateValue("customerid", customerId);
				// onCustomEvent reads this cached row back to build the stock query, so it must be
				// stored before that handler runs.
				PageCache pageCache = new PageCache(((ExtBillView) view).getPageId());
				pageCache.put("itemInfo", itemInfo.toJSONString());
				// 添加自定义事件
				((ExtBillView) view).addCustomEvent(new CustomEvent("asynInventory"));
			} else {
				((ExtBillView) view).showMessage("商品不存在。");
			}
		} else {
			((ExtBillView) view).showMessage("商品不存在。");
		}
		logger.info("商品详情耗时统计-总耗时  consumes " + (System.currentTimeMillis() - startTime) + " 毫秒。");
	}

	/**
	 * Chooses the delivery mode from the item's isdelivery flag. Deliverable items get a district
	 * and delivery time through getCurDistrictId. Other items, including items with no record,
	 * switch to store pick-up: the store name is filled, the pick-up time is set to now, and the
	 * delivery fields are hidden. A non-blank storename later routes onCustomEvent to checkPickUp
	 * instead of checkInventory.
	 */
	private void changeDeliveryModeByItem(Long itemId, Long customerId, LoadDataEvent event) {
		QFilter contentFilter = new QFilter("id", "=", itemId);
		DynamicObject item = QueryServiceHelper.queryOne("ocdbd_iteminfo", "isdelivery", contentFilter.toArray());
		//是否可配送
		if(item!= null && item.getBoolean("isdelivery")){
			//商品可配送
			long curDistrictId = getCurDistrictId(event,customerId);
			((BillFormData) this.billData).updateValue("districtid",curDistrictId);
		}else{
			// The store name written below comes from this store record.
			DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(customerId);
			//商品不可配送，隐藏配送时间地址，展示到店自提时间&门店
			((ExtBillView) view).hide("deliverytime", true);
			((ExtBillView) view).hide("pickuptime", false);
			((ExtBillView) view).hide("address", true);
			((ExtBillView) view).hide("storename", false);
			((BillFormData) this.billData).updateValue("pickuptime", CalendarUtil.getNowTime());
			((BillFormData) this.billData).updateValue("storename", storeInfo.getString("name"));
		}
	}

	/**
	 * Fills the recomitemlist entry with one row per recommended item for this store, using the
	 * item-detail recommendation type. The panel title comes from operatingsubject. The panel is
	 * hidden when the result or its list is null or empty.
	 */
	private void initItemRecom(long customerId) {
		JSONObject result = OlstoreConfigHelper.getItemRecomList(customerId,
				RecomItemTypeEnum.RECOMITEM_ITEMDETAIL.getValue());
		if (result != null) {
			JSONArray itemRecomList = result.getJSONArray("itemRecomList");
			if (itemRecomList != null && itemRecomList.size() > 0) {
				((BillFormData) this.billData).updateValue("recompanelname", result.getString("operatingsubject"));
				// The recommended row keeps the ids that the click handlers later read: item,
				// auxiliary property and SPU to open its detail page; unit and barcode to add it
				// to the cart.
				for (int i = 0; i < itemRecomList.size(); i++) {
					JSONObject itemRecom = itemRecomList.getJSONObject(i);
					DynamicObject dataObject = ((BillFormData) getBillData())
							.createNewEntryDynamicObject("recomitemlist");
					dataObject.set("recomitemid", itemRecom.getLong("itemid"));
					dataObject.set("recomauxptyid", itemRecom.getLong("auxptyid"));
					dataObject.set("recomspuid", itemRecom.getLong("spuid"));
					dataObject.set("recomunitid", itemRecom.getLong("unitid"));
					dataObject.set("recombarcodeid", itemRecom.getLong("barcodeid"));
					dataObject.set("recomitemname", itemRecom.getString("itemname"));
					dataObject.set("recomitemthumbnail",
							PictureUtil.getServerPictureUrl(itemRecom.getString("thumbnail")));
					// The displayed price is the list's minimum member price for that item.
					dataObject.set("recomitemprice", itemRecom.getBigDecimal("minmemberprice"));
					((BillFormData) getBillData()).addEntryRow("recomitemlist", dataObject);
				}
				((ExtBillView) view).hide("recompanel", false);
			} else {
				((ExtBillView) view).hide("recompanel", true);
			}
		} else {
			((ExtBillView) view).hide("recompanel", true);
		}
	}

	/**
	 * Loads the item record and appends one modellist row per model entry; it shows the
	 * description panel only when description_tag is not blank.
	 */
	private void updateAttributeAndDetail(String itemId) {
		DynamicObject itemInfo = BusinessDataServiceHelper.loadSingle(itemId, "ocdbd_iteminfo");
		String description = itemInfo.getString("description_tag");
		DynamicObjectCollection itemModelList = itemInfo.getDynamicObjectCollection("itemmodelentry");
		if (itemModelList != null && itemModelList.size() > 0){
			for (DynamicObject itemModel : itemModelList) {
				DynamicObject model = ((BillFormData) getBillData())
						.createNewEntryDynamicObject(modellist);
				model.set("modelkey", itemModel.getString("modelkey"));
				model.set("modelvalue", itemModel.getString("modelvalue"));
				((BillFormData) getBillData()).addEntryRow(modellist, model);
			}
			((ExtBillView) view).hide(modelpanel, false);
		} else {
			((ExtBillView) view).hide(modelpanel, true);
		}

		if (StringUtils.isNotBlank(description)){
			((ExtBillView) view).hide(detailpanel, false);
			((BillFormData) this.billData).updateValue("description", itemInfo.getString("description_tag"));
		} else {
			((ExtBillView) view).hide(detailpanel, true);
		}
	}

	/**
	 * Runs the stock check and promotion lookup using the row cached on load and the bill fields
	 * written then. The inventory type comes from the ticket when the ticket gives a positive
	 * value; otherwise it comes from the sales-order default for the store's sales org.
	 */
	@Override
	protected void onCustomEvent(CustomEvent event) {
		long startTime = System.currentTimeMillis();
		PageCache pageCache = ((ExtBillView) view).getPageCache();
		long customerId = ((BillFormData) this.billData).getLong("customerid");
		long unitId = ((BillFormData) this.billData).getLong("unitid");
		long memberId = ((BillFormData) this.billData).getLong("memberid");
		String storename = ((BillFormData) this.billData).getString("storename");
		String itemId = ((BillFormData) this.billData).getString("itemid");
		String innerAuxptyId = ((BillFormData) this.billData).getString("auxptyid");
		String ticketId = ((BillFormData) this.billData).getString("ticketid");
		// Row cached by afterDataLoad under "itemInfo".
		JSONObject itemInfo = JSONObject.parseObject(pageCache.get("itemInfo"));
		DynamicObject branchDyn = BusinessDataServiceHelper.loadSingle(customerId, "ocdbd_channel",
				"saleorg");
		// The store's sales org is needed for both the inventory type and the stock query.
		long saleOrgId = DynamicObjectUtils.getPkValue(branchDyn, "saleorg");
		long invTypeId;
		if(StringUtils.isNotBlank(ticketId)){
			Long inventoryTypeByTicket = OlstoreTicketHelper.getInventoryTypeByTicket(Long.parseLong(ticketId));
			if(inventoryTypeByTicket != null && inventoryTypeByTicket >0){
				invTypeId = inventoryTypeByTicket;
			}else{
				invTypeId = SystemParamUtil.getSaleOrderDefInvTypeId(saleOrgId, customerId);
			}
		}else{
			invTypeId = SystemParamUtil.getSaleOrderDefInvTypeId(saleOrgId, customerId);
		}
		long start = System.currentTimeMillis();
		// A non-blank store name means pick-up mode was chosen on load, so stock is checked at the
		// store's warehouse. Otherwise it is checked for delivery to the bill's district, after
		// mapping the district through getNewListrictId.
		if(StringUtil.isNotNull(storename)){
			checkPickUp(itemInfo,customerId,saleOrgId,invTypeId);
		}else{
			long curDistrictId = ((BillFormData) this.billData).getLong("districtid");
			//查询新地址ID
			curDistrictId = OlstoreStoreInfoHelper.getNewListrictId(curDistrictId);
			checkInventory(itemInfo, saleOrgId, customerId,curDistrictId, invTypeId);
		}
		logger.info("商品详情耗时统计  this.inventoryCheckInItemDetail consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
		// Promotions are looked up only for a logged-in member.
		if (memberId != 0) {
			start = System.currentTimeMillis();
			// 设置优惠信息
			this.loadDiscount(memberId, customerId, itemId, unitId, innerAuxptyId);
			logger.info("商品详情耗时统计  this.loadDiscount consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
		}
		logger.info("商品详情耗时统计-异步总耗时 this.loadDiscount consumes " + (System.currentTimeMillis() - startTime) + " 毫秒。");
		//若订单中用券,则添加到购物车按钮不能点击
		if(StringUtils.isNotBlank(ticketId)){
			((ExtBillView) view).disable("addcart", true);
		}else if(Boolean.TRUE.equals(((BillFormData) this.billData).getBoolean("isinventory"))){
			((ExtBillView) view).disable("addcart", false);
		}
		super.onCustomEvent(event);
	}


	/**
	 * Checks pick-up stock through the store's channel warehouse mapping. Without that mapping it
	 * shows a message and returns, leaving isinventory and the buttons as they were. Otherwise
	 * only the first result row decides: invstatus "1" marks the item in stock; any other value,
	 * or no rows, marks it out of stock and disables both buttons.
	 */
	private void checkPickUp(JSONObject itemInfo,long customerId, long saleOrgId, long invTypeId) {
		DynamicObject wareHouse = OlstoreInventoryHelper.getIdsFromOcocicWareHouse(customerId);
		if(wareHouse == null){
			((ExtBillView) view).showMessage("当前门店未配置渠道仓库对应的默认发货仓库，无法查询库存");
			return;
		}
		long erpStockOrgid = wareHouse.getLong("erpstockorgid.id");
		long erpWarehouseId = wareHouse.getLong("erpwarehouseid.id");
		List<JSONObject> param = OlstoreInventoryHelper.buildInventoryParam(itemInfo,saleOrgId,customerId,erpStockOrgid,erpWarehouseId,invTypeId,BigDecimal.ONE);
		logger.info("扫码购库存查询参数 param ："+param);
		List<JSONObject> result = SaleOrderDeliveryInfoHelper.getInventoryInfo(param);
		logger.info("扫码购库存查询结果 result ："+result);
		((ExtBillView) view).updateFrontValue("noinventorypanel", "该商品在当前门店暂无库存"); // 暂时无货
		if (CollectionUtils.isEmpty(result)) {
			((ExtBillView) view).hide("noinventorypanel", false);
			((ExtBillView) view).disable("addcart", true);
			((ExtBillView) view).disable("quickorder", true);
			((BillFormData) this.billData).updateValue("isinventory", false);
		}else{
			JSONObject inventoryItem = result.get(0);
			String invStatus = inventoryItem.getString("invstatus");
			if (!StringUtils.equals(invStatus,"1")){
				((ExtBillView) view).hide("noinventorypanel", false);
				((ExtBillView) view).disable("addcart", true);
				((ExtBillView) view).disable("quickorder", true);
				((BillFormData) this.billData).updateValue("isinventory", false);
			} else {
				((ExtBillView) view).hide("noinventorypanel", true);
				((ExtBillView) view).disable("addcart", false);
				((ExtBillView) view).disable("quickorder", false);
				((BillFormData) this.billData).updateValue("isinventory", true);
			}
		}
	}

	/**
	 * Delivery stock check for the cached row. It queries for a quantity of one and the next day's
	 * time, records whether the material uses serial numbers, and hands the result to
	 * updateDeliveryShow.
	 */
	private void checkInventory(JSONObject itemInfo, long saleOrgId, long customerId, long curDistrictId, long invTypeId) {
		Map<String, Object> param = OlstoreInventoryHelper.getDeliveryParams(itemInfo,
				saleOrgId, customerId, curDistrictId, BigDecimal.ONE, CalendarUtil.getNextDayTime(),invTypeId);
		Boolean enableSerial = OlstoreInventoryHelper.getEnableSerial(itemInfo.getLong("materielid"));
		((BillFormData) this.billData).updateValue("enableserial", enableSerial);
		logger.info("商品详情库存查询参数 param ："+param);
		Map<String, Object> dataMap = SaleOrderDeliveryInfoHelper.getDeliveryInfo(param, false);
		logger.info("商品详情库存查询结果 result ："+dataMap);
		updateDeliveryShow(dataMap);
	}

	/**
	 * Same delivery check, but rebuilt from the current bill fields; onDataChange calls it when
	 * the district or address changes.
	 */
	private void checkInventory() {
		Map<String, Object> param = this.getDeliveryParams();
		logger.info("商品详情库存查询参数 param ："+param);
		Map<String, Object> dataMap = SaleOrderDeliveryInfoHelper.getDeliveryInfo(param, false);
		logger.info("商品详情库存查询结果 result ："+dataMap);
		updateDeliveryShow(dataMap);
	}

	/**
	 * An empty result map, or an isSuccess value that formats to false, shows the no-stock panel,
	 * disables both buttons and clears isinventory. Otherwise it does the reverse.
	 */
	private void updateDeliveryShow(Map<String, Object> dataMap) {
		if (CollectionUtils.isEmpty(dataMap)) {
			((ExtBillView) view).hide("noinventorypanel", false);
			((ExtBillView) view).disable("addcart", true);
			((ExtBillView) view).disable("quickorder", true);
			((BillFormData) this.billData).updateValue("isinventory", false);
		} else {
			boolean isSuccess = CommonUtil.formatObjectToBoolean(dataMap.get("isSuccess"));
			if (!isSuccess){
				((ExtBillView) view).hide("noinventorypanel", false);
				((ExtBillView) view).disable("addcart", true);
				((ExtBillView) view).disable("quickorder", true);
				((BillFormData) this.billData).updateValue("isinventory", false);
			} else {
				((ExtBillView) view).hide("noinventorypanel", true);
				((ExtBillView) view).disable("addcart", false);
				((ExtBillView) view).disable("quickorder", false);
				((BillFormData) this.billData).updateValue("isinventory", true);
			}
		}
	}
	
	/**
	 * Builds the delivery-info request from bill fields, for one unit in both the base and the
	 * sales unit. The district is mapped through getNewListrictId, and the inventory type is the
	 * sales-order default for the store's sales org.
	 */
	private Map<String, Object> getDeliveryParams() {
		long itemId = ((BillFormData) this.billData).getLong("itemid");
		long auxptyId = ((BillFormData) this.billData).getLong("auxptyid");
		long unitId = ((BillFormData) this.billData).getLong("unitid");
		long baseunitId = ((BillFormData) this.billData).getLong("baseunitid");
		long materielId = ((BillFormData) this.billData).getLong("materialid");
		Long branchId = ((BillFormData) this.billData).getLong("customerid");
		Date deliveryTime = ((BillFormData) this.billData).getDate("deliverytime");
		long districtId = ((BillFormData) this.billData).getLong("districtid");
		districtId = OlstoreStoreInfoHelper.getNewListrictId(districtId);
		DynamicObject branchDyn = BusinessDataServiceHelper.loadSingle(branchId, "ocdbd_channel",
				"saleorg");
		long saleOrgId = DynamicObjectUtils.getPkValue(branchDyn, "saleorg");

		Map<String, Object> params = new HashMap<String, Object>(16);
		params.put("index", 0);// 行序号入参
		params.put("saleOrgId", saleOrgId); // 销售组织
		params.put("saleChannelID", branchId); // 销售渠道
		params.put("itemId", itemId); // 商品
		params.put("adminDivisionId", districtId); // 配送行政区划
		params.put("materialId", materielId); // 物料
		params.put("baseUnitID", baseunitId); // 基本单位ID
		params.put("baseUnitQty", new BigDecimal(1)); // 基本单位数量
		params.put("unitId", unitId);
		params.put("unitQty", new BigDecimal(1));
		params.put("deliveryDate", deliveryTime); // 要求配送时间
		params.put("auxPtyID", auxptyId); // 辅助属性ID
		params.put("bizdate", new Date()); //业务日期
		params.put("invtypeid", SystemParamUtil.getSaleOrderDefInvTypeId(saleOrgId, branchId));
		return params;
	}

	/**
	 * Copies the selected row into bill fields and builds the image group. The cart count is read
	 * after itemid and auxptyid are written, because getCartSumCount reads them from the bill.
	 */
	private void updateItemData(JSONObject itemInfo, int productCount, String innerAuxptyId, String itemId, String spuId) {
		List<ImgObject> imgObjects = getImgObjects(itemInfo);
		long unitId = itemInfo.getLong("unitid");
		long baseunitId = itemInfo.getLong("baseunitid");
		long materielId = itemInfo.getLong("materielid");
		long customerId = ((BillFormData) this.billData).getLong("customerid");
		((BillFormData) this.billData).updateValue("productcount", productCount);
		((BillFormData) this.billData).updateImgGroup("itemimgs", imgObjects);
		((BillFormData) this.billData).updateValue("auxptyid", innerAuxptyId);
		((BillFormData) this.billData).updateValue("itemid", itemId);
		((BillFormData) this.billData).updateValue("unitid", unitId);
		((BillFormData) this.billData).updateValue("baseunitid", baseunitId);
		((BillFormData) this.billData).updateValue("shorttitle", itemInfo.getString("shorttitle"));
		((BillFormData) this.billData).updateValue("materialid", materielId);
		((BillFormData) this.billData).updateValue("memberprice", itemInfo.getBigDecimal("memberprice"));
		((BillFormData) this.billData).updateValue("retailprice", itemInfo.getBigDecimal("retailprice"));
		((BillFormData) this.billData).updateValue("itemname", itemInfo.getString("itemname"));
		((BillFormData) this.billData).updateValue("cartcount",getCartSumCount()); // 购物车数量
		((BillFormData) this.billData).updateValue("barcodeid", itemInfo.getLong("barcodeid"));
		((BillFormData) this.billData).updateValue("spuid", spuId);
		((BillFormData) this.billData).updateValue("thumbnail", itemInfo.getString("thumbnail"));
		// An activity picture for this store and item shows the bottom image, prefixed with the
		// file server URL; otherwise the image is hidden.
		String activityPic = OlsActivityCfyHelper.getActivityPic(customerId, Long.parseLong(itemId));
		if(StringUtil.isNotNull(activityPic)){
			((ExtBillView) view).hide("bottomimg", false);
			((BillFormData) this.billData).updateValue("bottomimg", PictureUtil.getFileServerUrl()+activityPic);
		}else {
			((ExtBillView) view).hide("bottomimg", true);
		}
	}

	/**
	 * Shows the delivery fields and resolves the delivery district in order: the current address
	 * on the event, then the member's default delivery address, then the latitude and longitude
	 * kept in local storage. The last two results are saved as the current address for later
	 * pages. The delivery time is set to the next day in every case.
	 */
	private long getCurDistrictId(LoadDataEvent event,Long customerId) {
		((BillFormData) this.billData).updateValue("customerid",customerId);
		long districtId = 0;
		((ExtBillView) view).hide("deliverytime", false);
		((ExtBillView) view).hide("pickuptime", true);
		((ExtBillView) view).hide("address", false);
		((ExtBillView) view).hide("storename", true);

		JSONObject currentAddress = OlstoreUtil.getCurrentAddress(event);
		if (currentAddress != null){
			((BillFormData) this.billData).updateValue("districtid", currentAddress.getString("districtid"));
			((BillFormData) this.billData).updateValue("address", currentAddress.getString("address"));
			((BillFormData) this.billData).updateValue("addressid",currentAddress.getString("addressid"));
			// The district id in the current address is a string and must parse as a long.
			districtId = Long.parseLong(currentAddress.getString("districtid"));
		} else {
			JSONObject addressObject = OlstoreMemberHelper.queryDefaultDeliveryAddress(
					((ExtBillView) view).getExtCtx().getMemberId());
			String address, addressId;
			if (addressObject != null) {
				// The default address's district is mapped through getNewListrictId; its text is
				// the division name followed by the detailed address.
				districtId = OlstoreStoreInfoHelper.getNewListrictId(addressObject.getLong("districtId"));
				String districtName = AdminDivisionHelper.getDivisionName(districtId);
				address = districtName + addressObject.getString("detailedAddress");
				addressId = addressObject.getString("id");
			} else {
				SimpleMap<String, Object> localStorage = event.getLocalStorage();
				String latitude = localStorage.getString("latitude");
				String longitude = localStorage.getString("longitude");
				logger.info("商品详情插件-获取本地缓存所有数据："+ JSONObject.toJSONString(localStorage));
				JSONObject division = OlstoreInventoryHelper.getDivisionIdByLatLng(latitude, longitude);
				districtId = division.getLong("districtId");
				((BillFormData) this.billData).updateValue("districtid", districtId);
				address = division.getString("address");
				// A location-derived address has no address id.
				addressId = null;
			}
			((BillFormData) this.billData).updateValue("districtid", districtId);
			((BillFormData) this.billData).updateValue("address", address);
			((BillFormData) this.billData).updateValue("addressid",addressId);
			JSONObject addressJson = new JSONObject();
			addressJson.put("districtid", String.valueOf(districtId));
			addressJson.put("address", address);
			addressJson.put("addressid",addressId);
			OlstoreUtil.setCurrentAddress((ExtDynamicView) view, addressJson.toJSONString());
		}
		((BillFormData) this.billData).updateValue("deliverytime", CalendarUtil.getNextDayTime());
		return districtId;
	}

	/**
	 * Saves the guide's store as the current store even when the name is null, and records the
	 * guide id that quickOrder passes on.
	 */
	private void updateCurStore(Long customerId, String storeName, String guideId) {
		logger.info("PosItemDetailsMobileBillPlugin afterDataLoad storeId："+ customerId);
		JSONObject storeJson = new JSONObject();
		storeJson.put("id", customerId);
		storeJson.put("name", storeName);
		logger.info("设置当前门店为导购员门店 id:" + customerId +",name:"+storeName);
		OlstoreUtil.setCurrentStore((ExtDynamicView) view, storeJson.toJSONString());
		((BillFormData) this.billData).updateValue("guideid", guideId);
	}

	/**
	 * Builds the "selected spec" label. An SPU longer than one character takes the spec-map name
	 * for item plus auxiliary property. Otherwise it takes the auxiliary property name with ASCII
	 * colons turned into full-width ones. The integer quantity and unit name are then appended.
	 * Example: name "Red", qty 1, unit "pc" gives "Red，1pc"; a blank name gives "1pc". A quantity
	 * of 1.5 is shown as 1.
	 */
	private void updateSelectSpec(String spuId, String itemId, String auxptyId, long unitId, BigDecimal qty) {
		String mapName;
		if(spuId.length()>1){
			DynamicObject spuMapName = OlstoreItemHelper.getSpuMapName(Long.parseLong(itemId), Long.parseLong(auxptyId));
			mapName = spuMapName.getString("entryentity_specmap.spumapname");
		}else{
			String auxptyName = ((BillFormData) this.billData).getAuxpty(Long.parseLong(auxptyId), false).getAuxptyName();
			mapName = auxptyName.replace(':', '：');
		}
		((BillFormData) this.billData).updateValue("qty", qty);
		DynamicObject unit = BusinessDataServiceHelper.loadSingle(unitId, "bd_measureunits");
		String unitName = unit.getString("name");
		if (StringUtils.isNotBlank(mapName)) {
			mapName = new StringBuilder(mapName).append("，").append(qty.intValue()).append(unitName).toString();
		} else {
			mapName = qty.intValue() + unitName;
		}
		((BillFormData) this.billData).updateValue("selectspec", mapName);
	}

	/**
	 * Collects picture1 to picture9 that are not empty, each prefixed with the file server URL.
	 * When none exist, it uses the thumbnail as the single image if the thumbnail is not null.
	 */
	private List<ImgObject> getImgObjects(JSONObject itemInfo) {
		List<ImgObject> imgObjects = new ArrayList<ImgObject>();
		int start = 1;
		int end = PICTURE_NUM;
		for (int i = start; i < end; i++) {
			String picture = "";
			if (itemInfo != null) {
				picture = itemInfo.getString("picture" + i);
			}
			if (StringUtil.isNotNull(picture)) {
				ImgObject img = new ImgObject();
				img.setSrc(PictureUtil.getFileServerUrl() + picture);
				imgObjects.add(img);
			}
		}
		if (imgObjects.size() == 0) {
			String thumbnail = "";
			if (itemInfo != null) {
				thumbnail = itemInfo.getString("thumbnail");
			}
			if (thumbnail != null) {
				ImgObject img = new ImgObject();
				img.setSrc(PictureUtil.getFileServerUrl() + thumbnail);
				imgObjects.add(img);
			}
		}
		return imgObjects;
	}

	/**
	 * Opens the named view in a new window, passing the bill's item, store and SPU ids.
	 */
	private void goPage(String pagename) {
		OpenParam openParam = new OpenParam();
		openParam.setViewId(pagename);
		openParam.addCustomParam("itemid", ((BillFormData) this.billData).getString("itemid"));
		openParam.addCustomParam("customerid", ((BillFormData) this.billData).getString("customerid"));
		openParam.addCustomParam("spuid", ((BillFormData) this.billData).getString("spuid"));
		openParam.setTarget(OpenParam.OpenTarget.NewWindow);
		((ExtBillView) view).showView(openParam);
	}

	/**
	 * Bundles the bill's selection and stock state for the spec-selector view. pkValue is the
	 * button that opened it, so the selector knows which action to continue.
	 */
	private Map<String, Object> getParam(String pkValue) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("itemid", ((BillFormData) this.billData).getString("itemid"));
		// 物料
		param.put("materielid", ((BillFormData) this.billData).getString("materialid"));
		// 商品spuid
		param.put("spuid", ((BillFormData) this.billData).getString("spuid"));
		// 辅助属性
		param.put("auxptyid", ((BillFormData) this.billData).getString("auxptyid"));
		// 商品sku
		param.put("spumapids", ((BillFormData) this.getBillData()).getString("spumapids"));
		// 规格数量
		param.put("qty", ((BillFormData) this.getBillData()).getBigDecimal("qty"));
		// 商品数量
		param.put("productcount", ((BillFormData) this.getBillData()).getInt("productcount"));
		// 门店名称
		param.put("storename",((BillFormData) this.getBillData()).getString("storename"));
		// 优惠券号
		param.put("ticketid", ((BillFormData) this.getBillData()).getString("ticketid"));
		// 触发的按钮标识
		param.put("btnname", pkValue);
		// 回填的控件标识
		param.put("updateControlId", "auxptyid");
		// 是否有库存
		param.put("isinventory", ((BillFormData) this.billData).getBoolean("isinventory"));
		// 配送行政区划
		param.put("districtid", ((BillFormData) this.billData).getString("districtid"));
		return param;
	}

	/**
	 * Parameters for the discounts popup: store, member, item, unit and auxiliary property. The
	 * org is taken from the store record, and billDate is the current server time.
	 */
	private Map<String, String> getPromoteParam(Long memberId, Long customerId) {
		//当前时间
		String billDate = CommonUtil.format(TimeServiceHelper.now(),TimeServiceHelper.getDateTimeFormatString());
		DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(customerId);

		Map<String, String> param = new HashMap<>();
		param.put("storeId",String.valueOf(customerId));
		param.put("memberId",String.valueOf(memberId));
		param.put("itemId",((BillFormData) this.billData).getString("itemid"));
		param.put("orgId",storeInfo.getString("saleorg"));
		param.put("billDate",billDate);
		param.put("unitId",((BillFormData) this.billData).getString("unitid"));
		param.put("auxId",((BillFormData) this.billData).getString("auxptyid"));

		return param;
	}
	
	/**
	 * A mini-program visitor with no member id only gets a login prompt, whose "login" answer is
	 * handled in onMessageCallBack; the base click handler is then not called. Every other case
	 * dispatches on the clicked control.
	 */
	@Override
	protected void onClick(ClickEvent event) {
		String eventId = event.getId();
		long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
		// The store comes from the current store on the event, or from the bill's customerid when none is set.
		JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
		Long customerId = currentStore != null ? currentStore.getLong("id")
				: Long.valueOf(((BillFormData) this.billData).getLong("customerid"));
		// 跳转页面参数
		OpenParam openParam = new OpenParam();
		// 商品id
		long itemId = ((BillFormData) this.getBillData()).getLong("itemid");
		long barcodeId = ((BillFormData) this.billData).getLong("barcodeid");
		// Outside the mini program, a zero member id does not block these actions.
		if(memberId == 0 && ((ExtBillView) view).getExtCtx().isFromMiniProgram()){
			CallBackArgu loginCallBack = new CallBackArgu();
			loginCallBack.setActionKey("login");
			((ExtBillView) view).showMessage("此操作需要登录，是否前往登录？",MessageBoxType.YesNO,loginCallBack);
		}else{
			// 商品规格数量
			int productCount = ((BillFormData) this.getBillData()).getInt("productcount");
			switch (eventId) {
			case "cartlist":
				goPage("ocpos_cartlistm");
				break;
			case "addcart":
				// Repeated taps within MIN_CLICK_DELAY_TIME are dropped before any cart call.
				if (ButtonFastClickUtil.isFastClickByTime(MIN_CLICK_DELAY_TIME)) {
					return;
				}

				//多规格
				if (productCount > 1) {
					Map<String, Object> param = getParam(eventId);
					((ExtBillView) view).showAuxptyView(event.getId(), "ocpos_selectspec", param);
				} else {
					boolean olstoreSale = OlstoreItemHelper.isOlstoreSale(customerId, barcodeId, itemId);
					if (olstoreSale) {
						addCart(memberId);
					} else {
						((ExtBillView) view).showMessage("该商品未上架，请到线下门店完成购买。", MessageBoxType.Toast);
					}
				}
				break;
			case "quickorder":
				// Follows the same spec and on-sale rules as add-to-cart, but continues to the
				// order confirmation page.
				if (productCount > 1) {
					Map<String, Object> param = getParam(eventId);
					((ExtBillView) view).showAuxptyView(event.getId(), "ocpos_selectspec", param);
				} else {
					boolean olstoreSale = OlstoreItemHelper.isOlstoreSale(customerId, barcodeId, itemId);
					if (olstoreSale) {
						quickOrder();
					} else {
						((ExtBillView) view).showMessage("该商品未上架，请到线下门店完成购买。", MessageBoxType.Toast);
					}
				}
				break;
			case "selectspec":
				Map<String, Object> param = getParam(eventId);
				((ExtBillView) view).showAuxptyView(event.getId(), "ocpos_selectspec", param);
				break;
			case "address":
				selectAddress();
				break;
			case "sharebutton":
				goToSharePage();
				// The custom parameters are cleared after the share popup is opened.
				event.getCustomParam().clear();
				break;
			case "discount_flexpanel":
				// The discounts popup receives the same promotion context that setProtomeInfo
				// matches against.
				Map<String, String> promoteMap = getPromoteParam(memberId,customerId);
				openParam.setTarget(OpenParam.OpenTarget.Pop);
				openParam.setViewId("ocpos_itemdiscounts");
				openParam.setShowTitle(Boolean.FALSE);
				openParam.addCustomParam("promoteMap",promoteMap);
				((ExtBillView) this.getView()).showView(openParam);
				break;
			case "recomitemthumbnail":
			case "recomitemname":
				// 点击推荐商品
				DynamicObject data = ((BillFormData) this.getBillData()).getEntryRowData("recomitemlist", event.getCurrentRow());
				openParam = new OpenParam();
				openParam.setTarget(OpenParam.OpenTarget.NewWindow);
				openParam.setViewId("ocpos_itemdetails");
				openParam.addCustomParam("itemid", data.getString("recomitemid"));
				openParam.addCustomParam("auxptyid", data.getString("recomauxptyid"));
				openParam.addCustomParam("spuid", data.getString("recomspuid"));
				((ExtBillView) this.getView()).showView(openParam);
				break;
			case "addrecomcart":
				// 推荐商品加入购物车
				data = ((BillFormData) this.getBillData()).getEntryRowData("recomitemlist", event.getCurrentRow());
				// Adds one unit of the recommended row to the cart without the on-sale or spec
				// checks used for the main item.
				addCart(data);
				break;
			default:
				break;
			}
			super.onClick(event);
		}
	}

	/**
	 * Opens the share popup with the item's identity, name, thumbnail and both prices. Prices are
	 * sent as plain strings without trailing zeros, for example 12.50 becomes "12.5".
	 */
	private void goToSharePage() {
		// 跳转页面参数
		OpenParam openParam = new OpenParam();
		openParam.setTarget(OpenParam.OpenTarget.Pop);
		openParam.setPostion(OpenParam.OpenPosition.Custom);
		openParam.setShowTitle(Boolean.FALSE);
		openParam.setViewId("ocpos_itemdetailsshare");
		openParam.addCustomParam("spuid",((BillFormData) this.getBillData()).getString("spuid"));
		openParam.addCustomParam("itemid", ((BillFormData) this.getBillData()).getString("itemid"));
		openParam.addCustomParam("auxptyid", ((BillFormData) this.getBillData()).getString("auxptyid"));
		openParam.addCustomParam("itemname", ((BillFormData) this.getBillData()).getString("itemname"));
		openParam.addCustomParam("thumbnail", ((BillFormData) this.getBillData()).getString("thumbnail"));
		openParam.addCustomParam("memberprice",((BillFormData) this.getBillData()).getBigDecimal("memberprice")
				.stripTrailingZeros().toPlainString());
		openParam.addCustomParam("retailprice", ((BillFormData) this.getBillData()).getBigDecimal("retailprice")
				.stripTrailingZeros().toPlainString());
		((ExtBillView) this.getView()).showView(openParam);
	}

	/**
	 * Reads the message-box answer, defaulting to 0. A result of 1 on "login" opens the grant
	 * page, and on "address" opens the address editor.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onMessageCallBack(MessageCallBackEvent event) {
		Map<String, Object> messageBackMap = (Map<String, Object>) event.getEventParam().get("messageback");
		int result = (int) messageBackMap.getOrDefault("result", 0);
		String actionKey = event.getActionKey();
		switch (actionKey) {
			case "login":
				if (result == 1) {
					goPage("ocpos_mpgrant");
				}
				break;
			case "address":
				if (result == 1) {
					goPage("ocpos_deliveryaddresseditm");
				}
				break;
			default:
				break;

		}
		super.onMessageCallBack(event);
	}

	/**
	 * Opens the member address popup, preselecting the bill's current address id.
	 */
	private void selectAddress() {
		OpenParam openParam = new OpenParam();
		openParam.setTarget(OpenParam.OpenTarget.Pop);
		openParam.setShowTitle(true);
		openParam.addCustomParam("addressid", ((BillFormData) this.billData).getString("addressid"));
		openParam.setViewId("ocpos_memberaddressm");
		((ExtBillView) this.getView()).showView(openParam);
	}

	/**
	 * Opens order confirmation with the chosen item, quantity, store, guide and ticket. It passes
	 * both the delivery and the pick-up fields, so the target page receives whichever one
	 * afterDataLoad filled.
	 */
	private void quickOrder() {
		OpenParam openParam = new OpenParam();
		openParam.setTarget(OpenParam.OpenTarget.NewWindow);
		openParam.setShowTitle(true);
		openParam.addCustomParam("itemid", ((BillFormData) this.billData).getString("itemid"));
		openParam.addCustomParam("spuid", ((BillFormData) this.billData).getString("spuid"));
		openParam.addCustomParam("guideid", ((BillFormData) this.billData).getString("guideid"));
		openParam.addCustomParam("qty", ((BillFormData) this.billData).getBigDecimal("qty"));
		openParam.addCustomParam("customerId", ((BillFormData) this.billData).getString("customerid"));
		openParam.addCustomParam("sourceviewid", "ocpos_itemdetails");
		openParam.addCustomParam("addressid", ((BillFormData) this.billData).getString("addressid"));
		openParam.addCustomParam("deliverytime", ((BillFormData) this.billData).getDate("deliverytime"));
		openParam.addCustomParam("storename", ((BillFormData) this.billData).getString("storename"));
		openParam.addCustomParam("pickuptime", ((BillFormData) this.billData).getDate("pickuptime"));
		openParam.addCustomParam("ticketid",((BillFormData) this.billData).getString("ticketid"));
		openParam.setViewId("ocpos_confirmorder");
		((ExtBillView) this.getView()).showView(openParam);
	}

	/**
	 * Adds the bill's selected item at the bill's quantity. Success is judged by the cart count
	 * for this store, member, item and auxiliary property changing across the call. Example: 2
	 * before and 3 after shows success and sets cartcount to 3; an unchanged count reports
	 * failure.
	 */
	private void addCart(long memberId) {
		long customerId = ((BillFormData) this.billData).getLong("customerid");
		long itemId = ((BillFormData) this.billData).getLong("itemid");
		long auxptyId = ((BillFormData) this.billData).getLong("auxptyid");
		long unitId = ((BillFormData) this.billData).getLong("unitid");
		long barcodeId = ((BillFormData) this.billData).getLong("barcodeid");
		BigDecimal qty = ((BillFormData) this.billData).getBigDecimal("qty");
		int preCartSumCount =getCartSumCount();
		OlstoreCartHelper.addCart(customerId,memberId, itemId, unitId, auxptyId, barcodeId, qty, 0);
		int cartSumCount = getCartSumCount();
		if (preCartSumCount != cartSumCount) {
			((BillFormData) this.billData).updateValue("cartcount", cartSumCount);
			((ExtBillView) view).showMessage("加入购物车成功。", MessageBoxType.Toast);
		} else {
			((ExtBillView) view).showMessage("加入购物车失败。", MessageBoxType.Toast);
		}
	}

	/**
	 * 推荐商品加入购物车
	 */
	private void addCart(DynamicObject data) {
		// Judges success the same way, but counts the recommended item's cart lines at a fixed
		// quantity of one.
		long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
		long customerId = ((BillFormData) this.billData).getLong("customerid");
		long itemId = data.getLong("recomitemid");
		long auxptyId = data.getLong("recomauxptyid");
		long unitId = data.getLong("recomunitid");
		long barcodeId = data.getLong("recombarcodeid");
		BigDecimal qty = BigDecimal.ONE;
		int preCartSumCount = OlstoreCartHelper.getOlstoreCartCount(customerId,memberId, itemId, auxptyId, 0).intValue();
		OlstoreCartHelper.addCart(customerId,memberId, itemId, unitId, auxptyId, barcodeId, qty, 0);
		int cartSumCount = OlstoreCartHelper.getOlstoreCartCount(customerId,memberId, itemId, auxptyId, 0).intValue();
		if (preCartSumCount != cartSumCount) {
			((BillFormData) this.billData).updateValue("cartcount", cartSumCount);
			((ExtBillView) view).showMessage("加入购物车成功。", MessageBoxType.Toast);
		} else {
			((ExtBillView) view).showMessage("加入购物车失败。", MessageBoxType.Toast);
		}
	}

	/**
	 * Cart count for the logged-in member, limited to the bill's store, item and auxiliary
	 * property.
	 */
	private int getCartSumCount() {
		long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
		return OlstoreCartHelper
				.getOlstoreCartCount(((BillFormData) this.billData).getLong("customerid"), memberId,
						((BillFormData) this.billData).getLong("itemid"),
						((BillFormData) this.billData).getLong("auxptyid"), 0)
				.intValue();
	}
	
	/**
	 * A district or address change re-checks delivery stock from bill fields and saves the new
	 * address as current. An isinventory change toggles the no-stock panel and both buttons to
	 * match.
	 */
	@Override
	protected void onDataChange(DataChangeEvent event) {
		String eventId = event.getId();
		switch (eventId) {
		case "districtid":
		case "address":
			this.checkInventory();
			JSONObject addressJson = new JSONObject();
			addressJson.put("districtid", ((BillFormData) this.billData).getString("districtid"));
			addressJson.put("address", ((BillFormData) this.billData).getString("address"));
			addressJson.put("addressid", ((BillFormData) this.billData).getString("addressid"));
			OlstoreUtil.setCurrentAddress((ExtDynamicView) view, addressJson.toJSONString());
			break;
		case "isinventory":
			Boolean isInventory = ((BillFormData) this.billData).getBoolean("isinventory");
			if (isInventory) {
				((ExtBillView) view).hide("noinventorypanel", true);
				((ExtBillView) view).disable("addcart", false);
				((ExtBillView) view).disable("quickorder", false);
			} else {
				((ExtBillView) view).hide("noinventorypanel", false);
				((ExtBillView) view).disable("addcart", true);
				((ExtBillView) view).disable("quickorder", true);
			}
			break;
		default:
			break;
		}
		super.onDataChange(event);
	}
	
	/**
	 * Hides both promotion panels when no promotion matched, and shows them otherwise.
	 */
	public void loadDiscount(long memberID, long customerId, String itemId, long unit, String innerAuxptyId) {
		int promoteNum = setProtomeInfo(memberID, customerId, itemId, unit, innerAuxptyId);
		if(promoteNum <1){
			((ExtBillView) view).hide("discount_flexpanel", true);
			((ExtBillView) view).hide("pomote_panel", true);
		}else{
			((ExtBillView) view).hide("discount_flexpanel", false);
			((ExtBillView) view).hide("pomote_panel", false);
		}
	}

	/**
	 * Matches promotions for one item, unit and auxiliary property at the current time and member
	 * level, and writes the promotion names, one per line, into "pomote". It returns the match
	 * count, and 0 when the store record is missing. With no match, the "pomote" field keeps its
	 * earlier value.
	 */
	public int setProtomeInfo(long memberID, long customerId, String itemId, long unit, String innerAuxptyId) {
		int pomoteNum = 0;
		DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(customerId);
		if (storeInfo != null) {
			String dbId = storeInfo.getString("saleorg");
			String storeId = String.valueOf(customerId);
			String memberId = String.valueOf(memberID);
			String unitId = String.valueOf(unit);
			//当前时间
			String billDate = CommonUtil.format(TimeServiceHelper.now(),TimeServiceHelper.getDateTimeFormatString());
			long start = System.currentTimeMillis();
			DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, "ocdbd_user");
			// A member without a VIP level is matched with an empty level id.
			String memberlevelid = member.getDynamicObject("viplevelid") != null ? member.getDynamicObject("viplevelid").getString("id") : "";
			logger.info("商品详情耗时统计 会员查询接口  member  " + (System.currentTimeMillis() - start) + " 毫秒。");
			CxPromotionRequestEntity cxRequestEntity = new CxPromotionRequestEntity(dbId, storeId, memberId, memberlevelid, billDate,false);
			buildMaterialEntry(cxRequestEntity,itemId,unitId,innerAuxptyId);
			start = System.currentTimeMillis();
			List<CxPromotionResultEntity> promotionList = OlstorePromotionHelper.matchPromotion(cxRequestEntity);
			logger.info("商品详情耗时统计 促销匹配接口  OlstorePromotionHelper.matchPromotion  " + (System.currentTimeMillis() - start) + " 毫秒。");
			pomoteNum = promotionList.size();
			if (pomoteNum>0){
				StringBuilder msg = new StringBuilder();
				for (CxPromotionResultEntity promotionInfo : promotionList){
					String promotionName = promotionInfo.getName();
					msg.append(promotionName);
					msg.append('\n');
				}
				((BillFormData) this.billData).updateValue("pomote", msg.toString());
			}

		}
		return pomoteNum;
	}

	/**
	 * Puts a single material line, with index 0, brand and class ids, on the request as both the
	 * match material and the entry list. A missing item record returns without setting them.
	 */
	private static void buildMaterialEntry(CxPromotionRequestEntity cxRequestEntity, String itemId, String unitId, String auxattrid) {
		List<MaterialEntryEntity> materialEntryEntityList = new ArrayList<>();
		DynamicObject item = BusinessDataServiceHelper.loadSingle(itemId, "ocdbd_iteminfo");
		if (item == null){
			return;
		}
		DynamicObject goodsBrand = DynamicObjectUtils.getDynamicObject(item, "itembrands");
		// A missing brand becomes an empty id, and class ids are converted to strings through
		// formatStringToEmpty.
		String brandId = goodsBrand != null ? goodsBrand.getString("id") : "";
		List<Object> classIds = ItemClassUtil.queryClassList(itemId);

		MaterialEntryEntity entryEntity =
				new MaterialEntryEntity(0, item.getString("id"), item.getString("name"), unitId, auxattrid, null, null,
										brandId, classIds.stream().map(CommonUtil::formatStringToEmpty).collect(Collectors.toList())
										, null, null, false);

		materialEntryEntityList.add(entryEntity);
		cxRequestEntity.setMatchMaterial(entryEntity);
		cxRequestEntity.setMaterialEntries(materialEntryEntityList);
	}
}
