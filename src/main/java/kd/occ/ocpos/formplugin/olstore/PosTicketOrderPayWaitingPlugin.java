/*
 * Shows the waiting page after a pre-order ticket payment returns, then turns the payment into
 * tickets, a ticket sales bill and a payment flow. onDataLoad copies the invitation id, activity
 * type, member id and guide id from the open parameters into the bill data and the page cache,
 * then registers the "asynInventory" custom event. onCustomEvent reads the payment results from
 * the distributed cache and hands them to afterTicketPaySuccess. That method calls the
 * ticket-making builder, the publishing builder and the payment-flow builder in turn, then opens
 * the success view. The builders read back the page cache and bill data written in onDataLoad, so
 * they rely on it having run for the same page.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.OlinvitationHelper;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocdbd.business.helper.ticket.TicketPayHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.CustomEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.business.olstore.OlstoreTicketHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc 认筹邀约后台支付,返回后，展示信息
 */
public class PosTicketOrderPayWaitingPlugin extends ExtBillViewPlugin {
	
	/**
	 * Distributed cache holding the payment results; onCustomEvent reads it with keys made of the
	 * logged-in member id plus a suffix, e.g. member 123 reads "123outTradeNo".
	 */
	private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ocpos-olstore-cache");
	
	private static Log logger = LogFactory.getLog(PosTicketOrderPayWaitingPlugin.class);
	
	private static final String cid_activitytype = "activitytype";
	private static final String cid_invitationtype = "invitationtype";
	private static final String cid_olinvitationid = "olinvitationid";
	
	@Override
	public DynamicObject onDataLoad(LoadDataEvent event) {
		// The invitation id and activity type come from the open parameters; they are kept both in
		// bill data and in the page cache below.
		String olinvitationId = event.getCustomParam().getString("olinvitationid");
		String activityType = event.getCustomParam().getString("activitytype");
		billData.updateValue("memberid", event.getCustomParam().getString("memberid"));
		billData.updateValue("guideid",  event.getCustomParam().getString("guideid"));
		billData.updateValue(cid_olinvitationid, olinvitationId);
		billData.updateValue(cid_invitationtype, activityType);
		// The total amount always starts at zero here.
		billData.updateValue("totalamount", BigDecimal.ZERO);
		
		logger.info("预存券下单等待onDataLoad："+"olinvitationId："+olinvitationId+", activityType:"+activityType);

        // The page cache outlives this request. buildTicketInfoParam reads olinvitationid and
        // memberid back from it, and buildPublicParam reads memberid and guideid.
        PageCache pageCache = new PageCache(view.getPageId());
        pageCache.put(cid_olinvitationid, olinvitationId);
        pageCache.put(cid_invitationtype, activityType);
        pageCache.put("memberid", event.getCustomParam().getString("memberid"));//缓存当前SU的会员id
		pageCache.put("guideid", event.getCustomParam().getString("guideid"));//缓存当前导购的id
        //添加自定义事件
		view.addCustomEvent(new CustomEvent("asynInventory"));
		return super.onDataLoad(event);
	}

	/**
	 * 支付完成后的自定义事件：读取缓存的支付信息并处理
	 */
	@Override
	protected void onCustomEvent(CustomEvent event) {

		// The cache keys use the logged-in member id, not the proxy member id, so the results must
		// be stored under the payer's own id.
		long memberId = view.getExtCtx().getMemberId();
		JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
		String customerId = currentStore.getString("id");
		String outTradeNoKey = memberId + "outTradeNo";
		String tradeNoKey = memberId + "tradeNo";
		String selectionStrKey = memberId + "ticketypeids";
		String totalrealamountKey = memberId + "totalrealamount";
		String payWayKey = memberId + "payWay";
		String outTradeNo = CACHE.get(outTradeNoKey);
		String tradeNo = CACHE.get(tradeNoKey);
		String tickeTypeIds = CACHE.get(selectionStrKey);
		String totalrealamount = CACHE.get(totalrealamountKey);
		String payWay = CACHE.get(payWayKey);
		logger.info("预存券下单等待：" + "outTradeNoKey："+outTradeNoKey+", customerId:" + customerId + ","
				+ "outTradeNo:" + outTradeNo + ",tradeNo:" + tradeNo + ",tickeTypeIds:" + tickeTypeIds + ","
				+ "totalrealamount:" + totalrealamount + ",payWay:" + payWay);
		// The current store's id is used as the store id, and the cached payWay string is parsed
		// as the id of a payment mode record.
		afterTicketPaySuccess(Long.parseLong(customerId), outTradeNo, tradeNo, tickeTypeIds, totalrealamount, Long.parseLong(payWay));
		super.onCustomEvent(event);
	}

	/**
	 * 支付成功之后进行制券、创建发货单、生成流水
	 * 
	 * @param storeId
	 * @param outTradeNo
	 * @param tradeNo
	 * @param tickeTypeIdsStr
	 * @param totalrealamount
	 */
	protected void afterTicketPaySuccess(long storeId, String outTradeNo, String tradeNo, String tickeTypeIdsStr,
			String totalrealamount, long payWayId) {
		// The ids are comma-separated, e.g. "101,102" gives two types and so two tickets.
		List<String> tickeTypeIds = Arrays.asList(tickeTypeIdsStr.split(","));
		DynamicObject payWay = BusinessDataServiceHelper.loadSingle(payWayId, "ocdbd_paymode");
		HashMap hashMap = buildTicketInfoParam(storeId, tickeTypeIds);
		logger.info("制券OlstoreTicketHelper.buildTicketInfo参数："+hashMap);
		//测试耗时
		long start = System.currentTimeMillis();
		JSONObject jsonObject = OlstoreTicketHelper.buildTicketInfo(hashMap);
		logger.info("认筹邀约下单耗时统计  制券 OlstoreTicketHelper.buildTicketInfo consumes " + (System.currentTimeMillis() - start) +" 毫秒。");

		logger.info("制券OlstoreTicketHelper.buildTicketInfo ticketInfos结果："+ JSONObject.toJSONString(jsonObject));
		// Publishing only happens after tickets are made; a failure shows the returned message and
		// stops.
		if (jsonObject.getBoolean("success")) {
			JSONArray ticketInfos = jsonObject.getJSONArray("data");
			// The primary key of the loaded payment mode is passed as a Long for the payment line
			// of the sales bill.
			JSONObject publicParam = buildPublicParam(storeId, ticketInfos, (Long) payWay.getPkValue(), outTradeNo, tradeNo, totalrealamount);
			logger.info("创建礼券发售单OlstoreTicketHelper.buildPublicParam参数："+publicParam);
			//测试耗时
			start = System.currentTimeMillis();
			JSONObject ticketResult = OlstoreTicketHelper.publish(publicParam);
			logger.info("认筹邀约下单耗时统计  创建发货单 OlstoreTicketHelper.publish consumes " + (System.currentTimeMillis() - start) +" 毫秒。");
			logger.info("创建礼券发售单OlstoreTicketHelper.publish结果："+JSONObject.toJSONString(ticketResult));
			// The publish result counts as successful only when its "code" field is the text
			// "success".
			if (ticketResult.get("code").toString().equals("success")) {
				JSONArray array = ticketResult.getJSONArray("data");
				// Only the first entry of the result's data array supplies the bill id.
				String billId = array.getJSONObject(0).getString("publishBillID");
				logger.info("认筹邀约下单页面,礼券发售单 billId:" + billId);
				//创建支付流水参数
				List<JSONObject> params = buildPaySuccessParam(totalrealamount, outTradeNo, tradeNo, storeId, payWay);
				//根据ID获取发售单对象
				DynamicObject ticketOrder = BusinessDataServiceHelper.loadSingle(billId, "ocgcm_ticketspublish");
				start = System.currentTimeMillis();
				// The loaded sales bill and the payment rows are passed on to produce the
				// follow-up documents after payment.
				TicketPayHelper.afterPayTicketSuccess(ticketOrder, params, "1");
				logger.info("认筹邀约下单耗时统计  支付后生成正向流程 TicketPayHelper.afterPayTicketSuccess consumes " + (System.currentTimeMillis() - start) +" 毫秒。");
				// The success view receives the bill id and the id of the first ticket made.
				openPaySuccessView(billId, ticketInfos.getJSONObject(0).getString("id"));
			}else{
				((ExtBillView) view).showMessage("创建礼券发售单失败，原因：" + ticketResult.getString("message"));
			}
		} else {
			logger.info("制券OlstoreTicketHelper.buildTicketInfo结果是失败，原因："+jsonObject.get("message"));
			((ExtBillView) view).showMessage("制作礼券失败，原因：" + jsonObject.get("message"));
		}
	}
	
	/**
	 * 发售单服务流程支付生成参数
	 * @return
	 */
	private List<JSONObject> buildPaySuccessParam(String totalrealamount, String outTradeNo, String TradeNo, long storeId, DynamicObject payWay) {
		// Returns at most one payment row, built from the cached trade numbers.
		logger.info("生成认筹邀约支付流水参数, storeId："+storeId);
		List<JSONObject> result = new ArrayList<>();
		// With a null or empty outTradeNo, the list stays empty and no payment row is passed on.
		if (StringUtil.isNotNull(outTradeNo)) {
			// The pay way type is a fixed record loaded by its id, the same for every payment.
			DynamicObject payWayType = BusinessDataServiceHelper.loadSingle(960797054941170688L, "ocdbd_paywaytype");
			JSONObject params = new JSONObject();
			// The amount is passed as the cached string, without conversion.
			params.put("amount", totalrealamount);
			params.put("payWay", payWay);
			// 上送自定义订单号
			params.put("orderNo", outTradeNo);
			params.put("payWayType", payWayType);
			params.put("bankExchangeNo", TradeNo);
			// 支付分部
			params.put("salebranchid", storeId);
			result.add(params);
		}
		return result;
	}

	/**
	 * 构建礼券发售单的公共参数
	 * @return
	 */
	private JSONObject buildPublicParam(long customerId, JSONArray ticketInfos, Long payModeId, String outTradeNo, String tradeNo, String totalrealamount) {
		// The buyer defaults to the logged-in member; a proxy member from the page cache replaces
		// it below.
		long memberId = view.getExtCtx().getMemberId();
		// 是否存在代认筹,如果有,给su进行认筹,导购id
		PageCache pageCache = ((ExtBillView) view).getPageCache();
		String suMemberId = pageCache.get("memberid");//代认筹SU的会员id
		String guideId = pageCache.get("guideid");
		JSONObject object = new JSONObject();
		logger.info("buildPublicParam代认筹suMemberId："+suMemberId+",guideId:"+guideId);
		//如果是SU代认筹,会员ID为SU的ID,单据类型为代认筹订单
		if(StringUtils.isNoneBlank(suMemberId)){
			memberId = Long.parseLong(suMemberId);
			object.put("billtypeid", "1150528958178174976");//线上门店-认筹发售单（代认筹）
		}else{
			object.put("billtypeid", "1150524802763761664");//线上门店-认筹发售单（自助认筹）
		}
		//公共参数
		DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(customerId);
		String orgId = storeInfo.getString("saleorg");
		// The invitation id is read from bill data, where onDataLoad stored it.
		long olinvitationId = ((BillFormData) billData).getLong(cid_olinvitationid);
		logger.info("buildPublicPaoram olinvitationId:"+olinvitationId);

		object.put("org", orgId);
		object.put("localcurrencyid", 1);// 本位币
		object.put("settlecurrencyid", 1);// 结算币别
		object.put("settleorgid", orgId);// 收款组织
		object.put("branchid", customerId);// 销售分部
		object.put("olinvitateid", olinvitationId);// 认筹邀约id
		object.put("salesmanid", guideId);// 营销员
		List<JSONObject> ticketInfoList;
		if(!CollectionUtils.isEmpty(ticketInfos)){// 实付金额按券数均分
			ticketInfoList = new ArrayList<>(ticketInfos.size());
			// The paid total is split evenly with 34 significant digits, e.g. 100 over 3 tickets
			// gives 33.33333333333333333333333333333333 each, so line amounts may not add up
			// exactly to the total.
			BigDecimal realsaleamount = new BigDecimal(totalrealamount).divide(new BigDecimal(ticketInfos.size()), MathContext.DECIMAL128);
			for (int i = 0; i < ticketInfos.size(); i++) {
				JSONObject ticketInfo = new JSONObject();
				ticketInfo.put("ticketid", ticketInfos.getJSONObject(i).getString("id"));
				ticketInfo.put("vipid", memberId);
				ticketInfo.put("realsaleamount", realsaleamount);
				ticketInfo.put("tickettypeid", ticketInfos.getJSONObject(i).getString("ticketTypeID"));
				ticketInfoList.add(ticketInfo);
			}
		}else{
			// With no tickets, the list is left empty and no division is done.
			ticketInfoList = new ArrayList<>();
		}
		object.put("ticketInfoList", ticketInfoList);

		// A single payment line carries the full paid amount and both trade numbers.
		List<JSONObject> payinfolist = new ArrayList<JSONObject>();
		JSONObject pay = new JSONObject();
		pay.put("paymodeid", payModeId);
		pay.put("payamount", new BigDecimal(totalrealamount));
		pay.put("outorderno", outTradeNo);
		pay.put("tradereferenceno", tradeNo);
		payinfolist.add(pay);
		object.put("payinfolist", payinfolist);
		return object;
	}
	
	/**
	 * 调用制券接口所需要的参数
	 * 
	 * @param customerId
	 * @param tickeTypeIds
	 * @return
	 */
	private HashMap buildTicketInfoParam(long customerId, List<String> tickeTypeIds) {
		// Entries are keyed by "ticketinfo_" plus the type id, so a type id given twice yields
		// only one entry.
		HashMap<String, HashMap<String, Object>> resultMap = new HashMap<>();
		// 是否存在代认筹,如果有,给su进行认筹
		PageCache pageCache = ((ExtBillView) view).getPageCache();
		String olinvitationId = pageCache.get(cid_olinvitationid);
		String suMemberId = pageCache.get("memberid");
		logger.info("buildTicketInfoParam代认筹suMemberId："+suMemberId+", olinvitationId:"+olinvitationId);
		long memberId = view.getExtCtx().getMemberId();
		// As in buildPublicParam, a proxy member id in the page cache becomes the owner of the
		// tickets.
		if(StringUtils.isNoneBlank(suMemberId)){
			memberId = Long.parseLong(suMemberId);
		}
		// 通过id获取认筹邀约
		DynamicObject olinvitation = OlinvitationHelper.getOlinvitationById(Long.parseLong(olinvitationId));
		DynamicObjectCollection tickettypeentry = olinvitation.getDynamicObjectCollection("tickettypeentry");

		// 获取认筹邀约中各券类型的发售金额:saleamount
		HashMap<String, BigDecimal> saleAmountMap = new HashMap();
		// Maps each ticket type id, as text, to its sale amount in the invitation, so it can be
		// matched with the ids from the cache.
		for (int i = 0; i < tickettypeentry.size(); i++) {
			DynamicObject ticketType = tickettypeentry.get(i);
			saleAmountMap.put(ticketType.getString("tickettypeid.id"), ticketType.getBigDecimal("saleamount"));
		}

		DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(customerId);
		String orgId = storeInfo.getString("saleorg");
		// Each selected type asks for one ticket in the not-made status, priced at the
		// invitation's sale amount for that type.
		for (String ticketTypeID : tickeTypeIds) {
			HashMap<String, Object> hashMap = new HashMap<>();
			hashMap.put("tickettypeid", Long.parseLong(ticketTypeID));
			hashMap.put("qty", BigDecimal.ONE);
			hashMap.put("ticketstatus", TicketStatusEnum.NO_MAKE.getName());

			hashMap.put("realsaleamount", saleAmountMap.get(ticketTypeID));
			hashMap.put("vipid", memberId);
			hashMap.put("bizorgid", orgId);
			hashMap.put("comment", "线上门店-认筹邀约");

			hashMap.put("olinvitateid", olinvitationId);// 认筹邀约id
			// 此处随意增加一个key,避免重复
			resultMap.put("ticketinfo_" + ticketTypeID, hashMap);
		}
		return resultMap;
	}
	
	/**
	 * 等待支付成功,跳转到支付成功页面
	 */
	protected void openPaySuccessView(String billId, String ticketid){
    	// Opens the success view in a new window with the bill and ticket ids; history is turned
    	// off for it.
    	OpenParam openParam = new OpenParam();
    	openParam.setTarget(OpenParam.OpenTarget.NewWindow);
    	openParam.setShowTitle(Boolean.TRUE);
    	openParam.setViewId("ocpos_ticketorder_filpay");
		openParam.addCustomParam("billId", billId);
		openParam.addCustomParam("ticketId", ticketid);

		openParam.setEnabelHistory(false);
		((ExtBillView)this.getView()).showView(openParam);
    }
}
