/*
 * Shows one gift campaign to a member and lets them claim a gift. onDataLoad takes the gift id
 * either directly from the custom parameters or from a guide share parameter, which also stores
 * the guide in local storage, switches the current store and records a marketing click. It then
 * lists the campaign's goods by priority and disables a row's "receive" button when its stock is
 * used up, the member's limit is reached or the campaign is off. On "receive", onClick throttles
 * repeat clicks per member through a distributed cache, checks the limits again and hands off to
 * createGiftRecBill, which submits the receipt bill. "giftid", "giftsetid", "storeid" and
 * "limitqty" are written at load and read at click time.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserByIdVO;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocpos.business.olstore.OlsGiftRecBillHelper;
import kd.occ.ocpos.business.olstore.OlstoreInventoryHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.business.olstore.PosGiftSetHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

public class PosGiftPromotionDetailPlugin extends ExtBillViewPlugin {
	/**
	 * Shared cache that holds the short-lived per-member click keys used by onClick.
	 */
	private final static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("ocpos-olstore-cache");
	protected static Log logger = LogFactory.getLog(PosGiftPromotionDetailPlugin.class);

	@Override
	public DynamicObject onDataLoad(LoadDataEvent event) {
		DynamicObject data = super.onDataLoad(event);
		// A giftId of 0 means none was passed directly, so it is looked up from the share
		// parameter.
		long giftId = event.getCustomParam().getLong("giftId");
		long vipID = ((ExtBillView) getView()).getExtCtx().getMemberId();
		long storeId = OlstoreUtil.getStoreId(event);
		if (giftId == 0L) {
			String paramId = event.getCustomParam().getString("paramid");
			JSONObject paramInfo = OlstoreUtil.getGuideParamJSONObject(paramId);
			if (paramInfo != null) {
				giftId = paramInfo.getLong("giftId");

				String billNo = paramInfo.getString("billno");
				String guideId = paramInfo.getString("guideid");
				String guidePhone = paramInfo.getString("guidephone");
				((ExtBillView) this.view).putLocalStorage("guideid", guideId);
				((ExtBillView) this.view).putLocalStorage("guidephone", guidePhone);
				// 设置导购的所属门店
				storeId = paramInfo.getLong("storeid");
				// The store from the share parameter replaces the one taken from the event, and
				// becomes the current store only when its name is found and not blank.
				DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(storeId);
				if (storeInfo != null) {
					String storeName = storeInfo.getString("name");
					if (StringUtils.isNotBlank(storeId) && StringUtils.isNotBlank(storeName)) {
						JSONObject storeJson = new JSONObject();
						storeJson.put("id", storeId);
						storeJson.put("name", storeName);
						OlstoreUtil.setCurrentStore((ExtDynamicView) this.view, storeJson.toJSONString());
					}
				}
				// 营销直播落地-点击数据统计
				String sourceType = paramInfo.getString("sourcetype");
				String role = paramInfo.getString("role");
				// Counts the visit against the bill number, guide, member, store, role and source
				// type from the share parameter.
				OlstoreUtil.regularMarketClick(billNo, guideId, String.valueOf(vipID), String.valueOf(storeId), role,
						sourceType);
			}
		}
		((BillFormData) this.billData).updateValue("giftid", giftId);
		DynamicObject giftDetailInfo = PosGiftSetHelper.getGiftDetailByGiftId(giftId);
		if (giftDetailInfo != null) {
			// The gift set's own id, later sent as the activity and used when caching received
			// counts.
			data.set("giftsetid", giftDetailInfo.getLong("id"));
			data.set("storeid", storeId);
			data.set("activename", giftDetailInfo.getString("name"));
			data.set("giftpicwordinfo", giftDetailInfo.getString("description_tag"));
			int limitQty = giftDetailInfo.getInt("limitqty");
			data.set("limitqty", limitQty);
			String displayStyle = giftDetailInfo.getString("displaystyle");
			DynamicObjectCollection goodsList = giftDetailInfo.getDynamicObjectCollection("goodsentry");
			if (!CollectionUtils.isEmpty(goodsList)) {
				// Sorts ascending, so a lower priority value is shown first.
				Collections.sort(goodsList,(o1, o2) -> {
					int priority1 = o1.getInt("priority");
					int priority2 = o2.getInt("priority");
					if (priority1 > priority2) {
						return 1;
					}else if (priority1 < priority2) {
						return -1;
					}
					return 0;
				});
				boolean isEnable=giftDetailInfo.getBoolean("enable");
				String activeStatus=giftDetailInfo.getString("activestatus");
				for (int i = 0; i < goodsList.size(); i++) {
					DynamicObject goodsinfo = goodsList.get(i);
					DynamicObject goods = goodsinfo.getDynamicObject("goodsid");
					long goodsId = goods.getLong("id");
					DynamicObject giftObject = ((BillFormData) this.getBillData()).createNewEntryDynamicObject("giftlist");
					giftObject.set("id", goodsinfo.getPkValue());
					giftObject.set("thumbnail", PictureUtil.getFileServerUrl() + goods.getString("thumbnail"));
					giftObject.set("itemname", goods.getString("name"));
					giftObject.set("itemid", goodsId);
					giftObject.set("singgelimit", goodsinfo.getInt("singgelimit"));
					BigDecimal singleQty = BigDecimal.valueOf(goodsinfo.getInt("singleqty"));
					giftObject.set("singleqty", singleQty);
					// vip已领取数量
					BigDecimal vipHasRecQty = OlsGiftRecBillHelper.queryGiftsNum(storeId, giftId, goodsId, vipID);
					// Number this member has already received of this goods in this store and
					// campaign.
					giftObject.set("viphasreceiveqty", vipHasRecQty.setScale(0));
					// Passing member 0 gets the total received by all members, read from the map
					// by goods id.
					Map<Long, BigDecimal> queryAllGiftsNum = OlsGiftRecBillHelper.queryAllGiftsNum(storeId, giftId,
							goodsId, 0L);
					BigDecimal allGiftsNum = queryAllGiftsNum.get(goodsId);
					
					// singleqty acts as the goods' total stock: with singleqty 100 and 100 already
					// received, the row is sold out.
					boolean isExceedTotalQty = allGiftsNum.compareTo(singleQty) >= 0;
					int vipHasRecNum = OlsGiftRecBillHelper.queryVipRecNum(giftId, vipID);
					// The member limit counts receipts across the whole campaign, so with limitQty
					// 1 and one earlier receipt every row is disabled.
					boolean isExceedVipGetMaxQty = vipHasRecNum >= limitQty;
					boolean isExceedQty = isExceedTotalQty || isExceedVipGetMaxQty;
					// Button state is set by row index i, which matches the row that is added
					// next.
					if(isExceedQty) {
						((ExtBillView) this.view).updateControlName("receive", "已领完", i);
						((ExtBillView) this.view).disable("receive", true, i);
					}
					((BillFormData) this.getBillData()).addEntryRow("giftlist", giftObject);
					
					//判断活动是否过期
					if(!isEnable||"C".equals(activeStatus)) {
						((ExtBillView) this.view).updateControlName("receive", "活动已过期", i);
						((ExtBillView) this.view).disable("receive", true, i);
					}
					// 展示方式B：遇到仍可领取的礼品即停止加载后续礼品
					if (!isExceedQty && "B".equals(displayStyle)) {
						// Display style B stops at the first goods that can still be claimed, so
						// later goods are not loaded.
						return data;
					}
				}
			}
		}
		return data;

	}

	@Override
	protected void onClick(ClickEvent event) {
		String eventId = event.getId();
		switch (eventId) {
		    case "receive":
		    	// Throttling is keyed by member, so it spans all rows and campaigns on this page.
		    	long vipID = ((ExtBillView) getView()).getExtCtx().getMemberId();
		    	// 短时间内防止重复领取
		    	String memberIdKey="PosGiftPromotionDetailPlugin_receiveKey"+ vipID;
		    	// A click while the key is still in the cache is refused; otherwise the key is
		    	// stored with a timeout of 2 so later clicks are blocked until it expires.
		    	if (CACHE.contains(memberIdKey)) {
					((ExtBillView) this.view).showMessage("请勿频繁重复点击。",MessageBoxType.Toast);
					return;
				}else {
					CACHE.put(memberIdKey, memberIdKey, 2);
				}
		    	Long giftId = ((BillFormData) this.billData).getLong("giftid");
		    	// The limit check uses the store from the event, while the bill itself uses the
		    	// "storeid" saved at load.
		    	long storeId = OlstoreUtil.getStoreId(event);
		    	int limitQty = ((BillFormData) this.getBillData()).getInt("limitqty");
		    	// Limits are read again because other members or earlier clicks may have used them
		    	// up since the page loaded.
		    	int vipHasRecNum = OlsGiftRecBillHelper.queryVipRecNum(giftId, vipID);
				boolean isExceedVipGetMaxQty = vipHasRecNum >= limitQty;
				// The clicked button's row gives the goods and its stock.
				DynamicObject goodsinfo = ((BillFormData) this.getBillData()).getEntryRowData("giftlist", event.getCurrentRow().getRow());// 礼品所在分录行
				long goodsId = goodsinfo.getLong("itemid");
				BigDecimal singleQty = BigDecimal.valueOf(goodsinfo.getInt("singleqty"));
				Map<Long, BigDecimal> queryAllGiftsNum = OlsGiftRecBillHelper.queryAllGiftsNum(storeId, giftId,
						goodsId, 0L);
				BigDecimal allGiftsNum=queryAllGiftsNum.get(goodsId);
				boolean isExceedTotalQty = allGiftsNum.compareTo(singleQty) >= 0;
				logger.info("礼品营销活动点击领取：vipID:"+ vipID+",limitQty："+limitQty+",vipHasRecNum:"+vipHasRecNum+",singleQty:"+singleQty+",allGiftsNum:"+allGiftsNum);
				// On overflow the row's button is relabelled and disabled in place, and no bill is
				// created.
				if (isExceedTotalQty || isExceedVipGetMaxQty) {
					((ExtBillView) this.view).showMessage("领取数量超出限制！",MessageBoxType.Toast);
					((ExtBillView) this.view).updateControlName("receive", "已领完", event.getCurrentRow().getRow());
					((ExtBillView) this.view).disable("receive", true, event.getCurrentRow().getRow());
					return;
				}
				createGiftRecBill(event,singleQty);
		    	break;
		}
		super.onClick(event);
	}

	private void createGiftRecBill(ClickEvent event,BigDecimal singleQty) {
		long memberId = ((ExtBillView) getView()).getExtCtx().getMemberId();
		DynamicObject entryRowData = ((BillFormData) this.getBillData()).getEntryRowData("giftlist", event.getCurrentRow().getRow());
		long itemId = entryRowData.getLong("itemid");
		long storeId=((BillFormData) this.getBillData()).getLong("storeid");
		// The sale org is looked up from the store as a channel.
		long orgId=OlstoreInventoryHelper.getSaleOrgIdByChannelId(storeId);
		int singgelimit = entryRowData.getInt("singgelimit");
		String telephone = "";
		// Telephone stays empty unless the member service answers with code 0.
		JSONObject resultJson = OlstoreMemberHelper.getMemberInfoById(memberId);
		if(resultJson != null && resultJson.getInteger("code") == 0) {
			QueryUserByIdVO vo = JSON.parseObject(resultJson.getJSONObject("data").toString(), QueryUserByIdVO.class);
			telephone = vo.getMobile();
		}
		
		Map<String,Object> giftParams=new HashMap<>();
		long giftSetId=((BillFormData) billData).getLong("giftsetid");
		giftParams.put("memberid", memberId);
		giftParams.put("storeid", storeId);
		giftParams.put("orgid", orgId);
		giftParams.put("telephone", telephone);
		// The "activityname" parameter carries the gift set id, not a name.
		giftParams.put("activityname", giftSetId);
		giftParams.put("singleQty", singleQty);
		
		List<Map<String,Object>> giftsList=new ArrayList<>();
		Map<String,Object> goodsParams=new HashMap<>();
		goodsParams.put("item", itemId);
		// Quantity claimed per receipt is the row's "singgelimit".
		goodsParams.put("receivenum", singgelimit);
		
		SimpleMap<String,Object> localStorage=event.getLocalStorage();
		String guider = localStorage.getString("guideid");
		// The guide id comes from local storage written when the page was opened from a share
		// link; an empty value becomes 0.
		long guiderId = StringUtils.isEmpty(guider)?0l:Long.parseLong(guider);
		giftParams.put("guiderId", guiderId);
		goodsParams.put("guider", guiderId);
		goodsParams.put("guidephone", localStorage.getString("guidephone"));
		giftsList.add(goodsParams);
		giftParams.put("giftsList", giftsList);
		JSONObject result=OlsGiftRecBillHelper.createGiftRecBill(giftParams);
		logger.info("礼品营销活动点击领取结果： vipID:"+ memberId+ ",result:"+result.getString("message"));
		
		// The received count is saved whatever the bill result.
		OlsGiftRecBillHelper.saveRecGiftsNum(storeId, giftSetId, itemId);//缓存商品已领数量
		Boolean isSuccess = result.getBoolean("success");
		String code = result.getString("code");
		if (isSuccess) {
			((ExtBillView) this.view).showMessage("领取成功。");
	    	((ExtBillView) this.view).refresh();
		}else {
			// Code "102" is handled like a limit overflow: a toast plus a disabled button; any
			// other failure only shows a message.
			if(!isSuccess && "102".equals(code)) {
				((ExtBillView) this.view).showMessage("领取数量超出限制！",MessageBoxType.Toast);
				((ExtBillView) this.view).updateControlName("receive", "已领完", event.getCurrentRow().getRow());
				((ExtBillView) this.view).disable("receive", true, event.getCurrentRow().getRow());
			}else {
				((ExtBillView) this.view).showMessage("领取失败");
			}
		}
		
	}
}
