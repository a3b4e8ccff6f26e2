/*
 * Drives the online store's order confirmation form: loading fills in the store, the buyer and the
 * pickup or delivery fields. It then adds goods rows, either from one item-detail selection or
 * from cart records, applies any preselected coupon to the totals and shows each row's matching
 * promotions. Clicking create passes a debounce check, an optional gift-list popup, a time and
 * address check and the coupon checks. It then fills a parameter map step by step (goods rows,
 * base info, stock allocation, promotions, coupon) and passes it to the sale-order service. Bill
 * fields such as customerid, isselfpickup, isgift, ticketid and the goodslist grid are the state
 * every step reads and writes. Choosing or querying a coupon recomputes prices from fresh item
 * lookups and drops gift rows first.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocbase.common.enums.ticket.TicketUsageModeEnum;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressByIdDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserByIdVO;
import kd.occ.ocbase.common.util.ButtonFastClickUtil;
import kd.occ.ocbase.common.util.CalendarUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.service.admindivision.AdminDivisionHelper;
import kd.occ.ocpos.business.olstore.OlstoreCartHelper;
import kd.occ.ocpos.business.olstore.OlstoreInventoryHelper;
import kd.occ.ocpos.business.olstore.OlstoreItemHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.business.olstore.OlstorePromotionTransferHelper;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.business.olstore.OlstoreTicketHelper;
import kd.occ.ocpos.business.promotion.OlstorePromotionHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.common.consts.OlstoreDefaultValue;
import kd.occ.ocpos.common.entity.request.CxPromotionRequestEntity;
import kd.occ.ocpos.common.entity.request.CxPromotionResultEntity;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 *  @Description : 线上门店-确认订单
 */
public class PosConfirmOrderPlugin extends ExtBillViewPlugin {

	/**
	 * Flag on the coupon type record that onClick requires to be true before the coupon may be
	 * used on an online order.
	 */
	private static final String KEY_ISONLINESTORE = "isonlinestore";
	/**
	 * Key of the goods grid; every row loop, row lookup and row insert in this class goes through
	 * it.
	 */
	private static final String itementrys = "goodslist";     //表格
	/**
	 * pgiftpanel and pgiftname are prefixes; bindPromotion appends a 1-based slot number to them
	 * to reach each row's promotion panel and name field, e.g. pgiftpanel2 for the second slot.
	 */
	private static final String pgiftpanel = "pgiftpanel";           //满赠组合
	private static final String pgiftname = "pgiftname";           //促销方案名称
	/**
	 * Prefix of the per-row gift picker buttons; onClick splits the clicked id on it to get the
	 * slot, so selectgift3 yields "3".
	 */
	private static final String selectgift = "selectgift";          //选择满赠商品
	private static Log logger = LogFactory.getLog(PosConfirmOrderPlugin.class);

	/**
     * 购物车类型入参
     */
    private static final String cid_carttype = "carttype";
    /**
     * 自提方式
     */
    private static final String cid_picktypetab = "picktypetab";
    /**
     * 商城配送控件
     */
    private static final String cid_malldistribution = "malldistributionpanel";
    /**
     * 门店自提控件
     */
    private static final String cid_storepickup = "storepickuppanel";
    
    //按钮防抖事件间隔
    private static final int MIN_CLICK_DELAY_TIME = 2 * 1000;

	/**
	 * The order of the three steps matters: bindStoreAndShipping writes customerid, which bindItem
	 * reads, and bindItem adds the goodslist rows that bindPromotion walks. Each step is timed
	 * with wall-clock milliseconds and logged.
	 */
	@Override
    public void afterDataLoad(LoadDataEvent event) {
		long s = System.currentTimeMillis();
		//1、绑定门店和自提信息
        bindStoreAndShipping(event);
        long b1 = System.currentTimeMillis()-s;
        logger.info("订单确认耗时统计  1、绑定门店和自提信息-bindStoreAndShipping consumes " + b1 + " 毫秒。");
        //2、绑定要购买的商品
        s = System.currentTimeMillis();
        bindItem(event);
        long b2 = System.currentTimeMillis()-s;
        logger.info("订单确认耗时统计  2、绑定要购买的商品-bindItem consumes " + b2 + " 毫秒。");
        //3、绑定促销方案
        s = System.currentTimeMillis();
        bindPromotion(event);
        long b3 = System.currentTimeMillis()-s;
        logger.info("订单确认耗时统计  3、绑定促销方案-bindPromotion consumes " + b3 + " 毫秒。");
	}

    /**
     * 绑定门店和自提信息
     *
     * @param event
     */
    private void bindStoreAndShipping(LoadDataEvent event) {
        // Stays null unless an addressid param resolves to an address with response code 0;
        // whether it is set chooses the mall-delivery layout below.
        JSONObject deliveryAddress = null;
        //当前门店信息
        JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
        // The session store's name is shown as storename and also serves as the fallback pickup
        // address when the store record has no address.
        String customerName = currentStore.getString("name");
        // A non-blank storename param means the page was opened with a chosen store pickup; its
        // pickuptime then becomes the delivery time, otherwise the current time is used.
        String storeName = event.getCustomParam().getString("storename");

        if (StringUtils.isNotBlank(storeName)) {
            Date pickUpTime = event.getCustomParam().getDate("pickuptime");
            this.getBillData().updateValue("deliverytime", pickUpTime);
        } else {
            this.getBillData().updateValue("deliverytime", CalendarUtil.getNowTime());
        }
        //客户id
        long customerId = currentStore.getLong("id") == 0 ? Long.parseLong(event.getCustomParam().getString("customerId")) : currentStore.getLong("id");
        //门店信息
        DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(customerId);
        String address = storeInfo.getString("address");
        //会员id：从session里面拿到当前用户信息
        long memberId = ((ExtBillView) this.getView()).getExtCtx().getMemberId();
        //获取会员信息
        JSONObject resultJson = OlstoreMemberHelper.getMemberInfoById(memberId);
        // Code 0 marks a successful member lookup; deliveryman is stored as "name,mobile", the
        // form buildShipping later splits on the comma.
        if (resultJson != null && resultJson.getInteger("code") == 0) {
            JSONObject jsonData = resultJson.getJSONObject("data");
            QueryUserByIdVO vo = JSONObject.toJavaObject(jsonData, QueryUserByIdVO.class);
            this.getBillData().updateValue("deliveryman", vo.getName() + "," + vo.getMobile());
        }
        //线上下单，客户为session中的门店信息，销售组织与门店销售组织一致
        this.getBillData().updateValue("customerid", customerId);
        // The sale organization is taken from the store record, so the order's organization always
        // matches the store it is placed in.
        this.getBillData().updateValue("orgid", storeInfo.getLong("saleorg"));
        this.getBillData().updateValue("storename", customerName);
        this.getBillData().updateValue("deliveryaddress", StringUtil.isNotNull(address) ? address : customerName);
        // Defaults to delivery; the layout branches below switch to self pickup where needed.
        this.getBillData().updateValue("isselfpickup", "0");
        // isgift 0 lets the create button offer the gift-list popup first; updatePriceByTicket and
        // beforeQueryF7 set it back to 0 when they drop gift rows.
        this.getBillData().updateValue("isgift", 0);

        //预填收货地址
        String addressId = event.getCustomParam().getString("addressid");
        // The address is looked up by member id and address id; a null response or a non-zero code
        // leaves deliveryAddress null.
        if (StringUtils.isNotBlank(addressId)) {
            QueryAddressByIdDTO dto = new QueryAddressByIdDTO();
            dto.setUserId(memberId);
            dto.setAddressId(Long.parseLong(addressId));
            JSONObject deliveryAddressResult = OlstoreMemberHelper.getDeliveryAddressByIdDTO(dto);
            if (deliveryAddressResult != null && deliveryAddressResult.getInteger("code") == 0)
                deliveryAddress = deliveryAddressResult.getJSONObject("data");
        }

        // Cart pages with cart type A hide the pickup/delivery switch tab; both sourceviewid and
        // carttype are expected in the params here because equals is called on them.
        String sourceviewId = event.getCustomParam().getString("sourceviewid");
        String cartType = event.getCustomParam().getString("carttype");
        //购物车普通状态不显示自提方式切换
        if (sourceviewId.equals("ocpos_cartlistm") && cartType.equals("A")) {
            this.getView().hide(cid_picktypetab, true);
        }
        //有地址则商城配送；商品详情过来且无门店自提则只允许线上配送；否则门店自提
        if (deliveryAddress != null) {
            // Three layouts: a resolved address shows mall delivery with the address filled in; an
            // item-detail entry without a chosen store shows mall delivery with the add-address
            // panel; anything else shows store pickup and sets isselfpickup to "1".
            this.getView().hide(cid_malldistribution, false);
            this.getView().hide(cid_storepickup, true);
            this.getView().hide("deliverswitchpanel", false, true, -1);
            this.getBillData().updateValue("isselfpickup", "0");
            ((ExtBillView) this.getView()).setActiveByValue(cid_picktypetab, "malldistribution");
            //地址
            String districtName = AdminDivisionHelper.getDivisionName(deliveryAddress.getLong("districtId"));
            // The admin division name is put in front of the detailed address; the result is the
            // single address string that compareTimeDiff requires for delivery orders.
            this.getBillData().updateValue("address", districtName + deliveryAddress.getString("detailedAddress"));
            this.getBillData().updateValue("linkman", deliveryAddress.getString("contact"));
            this.getBillData().updateValue("linkphone", deliveryAddress.getString("phone"));
            this.getBillData().updateValue("districtid", deliveryAddress.getLong("districtId"));
            //已有地址时隐藏新增配送地址栏位
            this.getView().hide("addshippingpanel", true);
            this.getView().hide("distributionpanel", false);
        } else if (sourceviewId.equals("ocpos_itemdetails") && StringUtils.isBlank(storeName)) {
            ((ExtBillView) this.getView()).setActiveByValue(cid_picktypetab, "malldistribution");
            this.getView().hide(cid_malldistribution, false);
            this.getView().hide(cid_storepickup, true);
            // No address exists yet, so the add-address panel shows and the filled distribution
            // panel stays hidden.
            this.getView().hide("addshippingpanel", false);
            this.getView().hide("distributionpanel", true);
        } else {
            this.getView().hide(cid_malldistribution, true);
            this.getView().hide(cid_storepickup, false);
            this.getView().hide("deliverswitchpanel", true, true, -1);
            // buildStock and buildItemListOrder treat any isselfpickup value other than "0" as
            // self pickup, so "1" here routes rows to the store's channel warehouse.
            this.getBillData().updateValue("isselfpickup", "1");
            ((ExtBillView) this.getView()).setActiveByValue(cid_picktypetab, "selfpick");
        }
    }

    /**
     * 绑定商品
     *
     * @param event
     */
    protected void bindItem(LoadDataEvent event) {
        // A ticketid param preselects a coupon; it is stored on the bill so the totals below and
        // the create-button checks can read it.
        String ticketId = event.getCustomParam().getString("ticketid");
        this.getBillData().updateValue("ticketid", ticketId);
        String sourceviewId = event.getCustomParam().getString("sourceviewid");
        // sourceviewid is saved so updatePriceByTicket and beforeQueryF7 later know whether the
        // rows came from item details or from the cart.
        this.getBillData().updateValue("sourceviewid", sourceviewId);
        // Reads the customerid written by bindStoreAndShipping.
        long customerId = ((BillFormData) this.getBillData()).getLong("customerid");
        //如果是商品详情传入商品数据
        JSONObject jsonObject;
        // Collects item id to member unit price from whichever source fills the rows; it is only
        // consulted when an item-convert coupon picks the priciest item. Duplicate item ids keep
        // the last price put.
        Map<String, BigDecimal> itemMap = new HashMap<>(10);
        // A null sourceviewid falls into the cart branch.
        if (sourceviewId != null && sourceviewId.equals("ocpos_itemdetails")) {
            jsonObject = bindItemFromItemDetails(event,itemMap);
        } else {
            //如果是购物车传入购物车id，根据id一次性取出购物车所有商品信息
            jsonObject = bindItemFromCart(event,customerId,itemMap);
        }
        // 优惠金额
        BigDecimal disCountPrice = BigDecimal.ZERO;
        // 实际金额
        BigDecimal totalMemberPrice = jsonObject.getBigDecimal("totalMemberPrice");
        //单据总零售金额
        this.getBillData().updateValue("totalretailprice",totalMemberPrice);

        //传入优惠券
        if (StringUtils.isNotBlank(ticketId)) {
            // The coupon is loaded by id, and its type's fields are read through
            // tickettypeid-prefixed paths.
            DynamicObject ticketInfo = BusinessDataServiceHelper.loadSingle(Long.parseLong(ticketId), "ocdbd_ticketinfo");
            BigDecimal minconsumeamount = ticketInfo.getBigDecimal("tickettypeid.minconsumeamount");
            //优惠券使用方式
            String usagemode = ticketInfo.getString("tickettypeid.usagemode");
            // Cash coupons show "满X减Y" with both amounts rounded half up to two decimals, e.g. min
            // 100 and value 30 give 满100.00减30.00; every other mode shows the gift-coupon label.
            if (TicketUsageModeEnum.CASH.getName().equals(usagemode)){
                this.getBillData().updateValue("ticketcontent","满" + minconsumeamount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "减" + ticketInfo.getBigDecimal("tickettypeid.ticketvalue").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            }else{
                this.getBillData().updateValue("ticketcontent","礼品券");
            }
            // Below the minimum only a message is shown; the total stays undiscounted and the
            // discount stays zero, but the coupon remains on the bill.
            if (totalMemberPrice.compareTo(minconsumeamount) < 0) {
                this.getView().showMessage("该优惠券需满" + minconsumeamount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "元使用");
            } else {
                //现金券：直接减
                if (TicketUsageModeEnum.CASH.getName().equals(usagemode)) {
                    //优惠券值
                	BigDecimal ticketvalue = ticketInfo.getBigDecimal("tickettypeid.ticketvalue");
                	// Worked example: total 120, value 30 gives total 90 and discount 30. If the
                	// value exceeds the total, e.g. value 150, the total clamps to 0 and the
                	// discount becomes the whole totalretailprice of 120.
                	totalMemberPrice = totalMemberPrice.subtract(ticketvalue);
                	if (totalMemberPrice.compareTo(BigDecimal.ZERO) < 0) {
                		disCountPrice = this.getBillData().getBigDecimal("totalretailprice");
                		totalMemberPrice = BigDecimal.ZERO;
                	}else {
                		disCountPrice = ticketvalue;
                	}
                
                }else if(TicketUsageModeEnum.ITEM_CONVERT.getName().equals(usagemode)){
                    // 换商品券
                    DynamicObject ticketType = ticketInfo.getDynamicObject("tickettypeid");
                    // Stays zero when the coupon has no type, so nothing is deducted.
                    BigDecimal maxItemPrice = BigDecimal.ZERO;
                    if (ticketType != null) {
                        // All-goods coupons take the highest member unit price among all rows;
                        // otherwise only rows whose item is in the coupon's goods set count.
                        // Example: row prices 50, 80 and 30 with a coupon listing the 50 and 30
                        // items deduct 50.
                        boolean isAllGoods = DynamicObjectUtil.getBoolean(ticketType, "isallgoods");
                        //全场通用，计算出金额价格最大的商品进行抵扣
                        if (isAllGoods) {
                            maxItemPrice = getMaxValue(itemMap);
                        }else{
                            maxItemPrice = getMaxItemPrice(ticketType, itemMap);
                        }
                    }
                    
                    // One unit price is deducted, not price times quantity; the same amount is
                    // reported as the discount.
                    totalMemberPrice = totalMemberPrice.subtract(maxItemPrice);
                    disCountPrice=maxItemPrice;
                }
            }
            // With a coupon the F7 picker hides and the text label shows; without one it is the
            // reverse.
            this.getView().hide("ticketid", true);
            this.getView().hide("ticketcontent", false);
        }else {
            this.getView().hide("ticketid", false);
            this.getView().hide("ticketcontent", true);
        }

        // Totals are written once after every branch, so the below-minimum case stores the
        // undiscounted total with zero discount.
        this.getBillData().updateValue("totalmemberprice", totalMemberPrice);
        this.getBillData().updateValue("discountprice", disCountPrice);
        // The coupon F7's front display is reset to the "no coupon" entry with value 0 after every
        // load, whether or not a coupon was passed in.
        this.getView().updateFrontF7("ticketid",
                "0",
                "", "", "不使用优惠券");
    }
    
    /**
     * 获取最大金额的商品
     * @param ticketType
     * @param itemMap
     * @return
     */
    private BigDecimal getMaxItemPrice(DynamicObject ticketType,Map<String, BigDecimal> itemMap){
        DynamicObjectUtil.getDynamicObjectCollection(ticketType, "tictgoodsentry");
        //获取所有商品内码
        HashSet<Long> goodsIdList = OlstoreItemHelper.getItemListByTicketType(ticketType);
        //筛选该商品数据，并计算出最大金额
        Map<String, BigDecimal> filterMap = itemMap.entrySet().stream().filter(r-> goodsIdList.contains(Long.parseLong(r.getKey())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Keys are item ids as strings and are parsed to long to test membership in the coupon's
        // item id set; an empty filtered map yields zero through getMaxValue.
        return getMaxValue(filterMap) ;
    }
    
    
    /**
     * 绑定促销活动
     * 
     * @param event
     */
    private void bindPromotion(LoadDataEvent event) {
        /*如果有促销方案，进行赠品点选*/
    	
    	// 客户id
    	long customerId = OlstoreUtil.getStoreId(event);
    	
        //会员id：从session里面拿到当前用户信息
        long memberId = ((ExtBillView) this.getView()).getExtCtx().getMemberId();
        
        // 获取商品列表
      	DynamicObjectCollection itemList = this.getBillData().getEntryRowData(itementrys);
      	//促销方案列表
      	StringBuilder promotionStr = new StringBuilder();
      	// 逐行查询促销方案
      	for (int index = 0; index < itemList.size(); index++) {
            // The request is built from one row plus the store and member ids; the matched
            // promotions are then filtered to those whose item list contains this row's itemid.
            CxPromotionRequestEntity requestEntity = OlstorePromotionTransferHelper.buildPromotionParam(itemList, index, customerId, memberId);
      		/**查询商品对应的所有可用的促销活动*/
            long s = System.currentTimeMillis();
      		List<CxPromotionResultEntity> cxPromotionResultEntities = OlstorePromotionHelper.matchPromotion(requestEntity);
            // Matching runs once per row and its time is logged each time, so many rows mean many
            // promotion queries.
            logger.info("订单确认耗时统计 促销方案查询-OlstorePromotionHelper.matchPromotion consumes " + (System.currentTimeMillis()-s) + " 毫秒。");
      		// Slot counter for this row's promotion panels; it restarts at 1 for every row, so
      		// slots are per row.
      		int i = 1;
            // Records whether an online gift promotion has already been placed on this row; later
            // gift promotions for the same row are skipped.
            boolean isPromotionGift = false;
      		for (CxPromotionResultEntity entity : cxPromotionResultEntities) {
      			      			
      			// Example: a row matching gift A, gift B and discount C puts A in slot 1 with its
      			// gift picker shown, skips B, and puts C in slot 2 with its picker hidden.
      			if (entity.getItemList().contains(itemList.get(index).getString("itemid"))){//此商品参与此促销
                    // 线上满赠方案只显示第一个
                    if (PromotionEnum.onlineGiftPromotion().contains(entity.getTypeName())) {
                        if (!isPromotionGift) {
              			    //促销方案组合区域显示
              			    this.getView().hide(pgiftpanel + i, false, index);
              			    //满赠商品选择框显示
              			    this.getView().hide(selectgift + i, false, index);
                            
	              			//促销方案名称
	              			this.getBillData().updateValue(pgiftname + i, index, entity.getName());
	              			
                            isPromotionGift = true;
              			    i++;
                        }
                    } else {
                        //促销方案组合区域显示
              			this.getView().hide(pgiftpanel + i, false, index);
              			//满赠商品选择框隐藏
              			this.getView().hide(selectgift + i, true, index);
              			//促销方案名称
              			this.getBillData().updateValue(pgiftname + i, index, entity.getName());
              			i++;
                    }
      			}
      		}
            // build promotion提示
            String promotion = OlstorePromotionTransferHelper.queryPromotion(itemList, index, customerId, memberId, false);
            // Each row's promotion hint is appended on its own line, so the promotion field holds
            // one line per row in grid order, including empty lines for rows without hints.
            promotionStr.append(promotion).append('\n');
      	}

        //显示促销
      	this.getBillData().updateValue("promotion", promotionStr.toString());
    }

    /**
     * 创建订单
     *
     * @param orderParam
     */
    private void createOrder(Map<String, Object> orderParam) {
        // Order matters: buildOrderBaseInfo must put member and salebranchid before buildPromotiom
        // casts them to long, and itemList must already be in orderParam from buildItemListOrder,
        // which onClick calls first, because buildStock iterates it.
        buildOrderBaseInfo(orderParam);
        long s = System.currentTimeMillis();
        String stockMessage = buildStock(orderParam);
        logger.info("订单确认耗时统计  3、构建库存信息参数-buildStock consumes " + (System.currentTimeMillis()-s) + " 毫秒。");
        // Any stock message stops here, before promotions, the coupon and order creation, so no
        // order is created.
        if (StringUtils.isNotBlank(stockMessage)) {
            this.getView().showMessage(stockMessage);
            return;
        }
        s = System.currentTimeMillis();
        buildPromotiom(orderParam);
        logger.info("订单确认耗时统计  4、构建促销参数-buildPromotiom consumes " + (System.currentTimeMillis()-s) + " 毫秒。");
        // Adds the coupon's id only when the bill's ticket number resolves to a pending coupon of
        // this member.
        buildCalulateTicketDiscount(orderParam);
        logger.info("线上门店下单参数orderParam：" + orderParam);
        s = System.currentTimeMillis();
        Map<String, Object> orderResult = SaleOrderDBHelper.addSaleOrder(orderParam);
        logger.info("订单确认耗时统计 创建订单SaleOrderDBHelper.addSaleOrder consumes " + (System.currentTimeMillis()-s) + " 毫秒。");
        logger.info("线上门店下单结果result：" + orderResult);
        // Success needs a non-empty result whose success entry is true; the billId entry then
        // holds the created order object.
        if (orderResult != null && !orderResult.isEmpty() && (Boolean) orderResult.get("success")) {
            DynamicObject saleOrder = (DynamicObject) orderResult.get("billId");
            // The order detail opens and the cart records are removed only when an order object
            // came back, so the cart stays intact on any failure.
            if (saleOrder != null) {
                //弹出订单详情
                showOrderDetail(saleOrder);
                //从购物车传入则删除购物车信息
                deleteCartItem();
            } else {
                this.getView().showMessage("创建订单失败。原因：" + orderResult.get("error"));
            }
        } else {
            this.getView().showMessage("创建订单异常。");
        }
    }

    /**
     * Writes inventory type, stock organization and warehouse into every item param and returns a
     * user message on the first problem or null when all rows are done. Self pickup uses the
     * store's channel warehouse for all rows; delivery queries delivery info row by row.
     */
    private String buildStock(Map<String, Object> orderParam) {

        //客户内码
        long branchId = ((BillFormData) this.getBillData()).getLong("customerid");
        //销售组织内码
        long saleOrgId = ((BillFormData) this.getBillData()).getLong("orgid");

        // The coupon id from the F7; for delivery orders a coupon-bound inventory type takes
        // priority over the default.
        String ticketId = this.getBillData().getString("ticketid.id");

        //默认销售库存类型：根据销售组织和门店获取
        long saleOrderDefInvTypeId = SystemParamUtil.getSaleOrderDefInvTypeId(saleOrgId, branchId);
        //获取渠道仓库
        DynamicObject wareHouse = OlstoreInventoryHelper.getIdsFromOcocicWareHouse(branchId);
        List<Map<String, Object>> itemList = (List<Map<String, Object>>) orderParam.get("itemList");
        //获取商品是否自提
        boolean isSelfPickup = !this.getBillData().getString("isselfpickup").equals("0");


        // Self pickup here means any isselfpickup value other than "0".
        if (isSelfPickup) {
            //从渠道仓库中获取默认发货仓库
            if (wareHouse == null) {
                // Without a channel warehouse no row can get a warehouse, so the order is stopped
                // with this message.
                return "当前门店未配置渠道仓库对应的默认发货仓库，无法查询库存";
            }
            // The same ERP stock organization and warehouse are written to every row.
            long erpStockOrgid = wareHouse.getLong("erpstockorgid.id");
            long erpWarehouseId = wareHouse.getLong("erpwarehouseid.id");


            for (Map<String, Object> itemParam : itemList) {
                itemParam.put("invtypeid", saleOrderDefInvTypeId);
                itemParam.put("stockOrgId", erpStockOrgid);
                itemParam.put("warehouseId", erpWarehouseId);
            }
        } else {
            //获取三级地址
            long districtId = OlstoreStoreInfoHelper.getNewListrictId(this.getBillData().getLong("districtid"));
            //获取默认库存类型
            long invTypeId;
            // The coupon's inventory type wins only when it is positive; null, zero or negative
            // values fall back to the sale-org and store default, as does having no coupon.
            if(StringUtils.isNotBlank(ticketId)) {
                Long inventoryTypeByTicket = OlstoreTicketHelper.getInventoryTypeByTicket(Long.parseLong(ticketId));
                if (inventoryTypeByTicket != null && inventoryTypeByTicket > 0) {
                    invTypeId = inventoryTypeByTicket;
                } else {
                    invTypeId = SystemParamUtil.getSaleOrderDefInvTypeId(saleOrgId, branchId);
                }
            }else{
                invTypeId = SystemParamUtil.getSaleOrderDefInvTypeId(saleOrgId, branchId);
            }
            // deliverdeliverytime comes from buildReceiveAddress and qty from buildItemListOrder,
            // so this loop depends on both having run.
            for (Map<String, Object> itemParam : itemList) {
                //获取配送时间
                Date deliverTime = (Date) itemParam.get("deliverdeliverytime");
                //获取商品数量
                BigDecimal qty = (BigDecimal) itemParam.get("qty");

                // Converts the order param's key names into those the delivery-params helper
                // reads.
                JSONObject itemInfo = MapToJSONObject(itemParam);
                Map<String, Object> deliveryParams = OlstoreInventoryHelper.getDeliveryParams(itemInfo, saleOrgId, branchId, districtId, qty, deliverTime, invTypeId);
                logger.info("订单确认库存查询参数 param ：" + deliveryParams);

                long s = System.currentTimeMillis();
                Map<String, Object> deliveryResult = SaleOrderDeliveryInfoHelper.getDeliveryInfo(deliveryParams, false);
                logger.info("订单确认库存查询结果 result ：" + deliveryResult);
                logger.info("订单确认耗时统计 构建库存信息参数-SaleOrderDeliveryInfoHelper.getDeliveryInfo " + (System.currentTimeMillis() - s) + " 毫秒。");

                // An empty result stops with a generic message; a false isSuccess returns the
                // service's own errorMsg for that row.
                if (CollectionUtils.isEmpty(deliveryResult)) {
                    return "库存查询异常";
                }
                //库存是否异常
                boolean isSuccess = CommonUtil.formatObjectToBoolean(deliveryResult.get("isSuccess"));
                if (!isSuccess) {
                    return CommonUtil.formatStringToEmpty(deliveryResult.get("errorMsg"));
                }
                // The data entry comes in two shapes: a single object, which also carries oversale
                // policy fields, or a list, of which only the first entry is used. Null data or an
                // empty list leaves the row's stock fields unset.
                Map<String, Object> deliveryData = (Map<String, Object>) deliveryResult.get("deliveryData");
                Object returnData = deliveryData.get("data");
                if (returnData != null) {
                    if (returnData instanceof JSONObject) {
                        //自定义
                        JSONObject data = (JSONObject) returnData;
                        itemParam.put("isnegativesell", deliveryData.get("isnegativesell"));
                        itemParam.put("oversalepolicyid", deliveryData.get("oversalepolicyid"));
                        itemParam.put("oversalepolicyentryid", deliveryData.get("oversalepolicyentryid"));
                        itemParam.put("distributionModeId", data.get("distributionModeId"));
                        itemParam.put("invtypeid", data.getLongValue("invtypeid"));
                        itemParam.put("stockOrgId", data.getLongValue("stockorgid"));
                        itemParam.put("warehouseId", data.getLongValue("stockid"));
                    } else if (returnData instanceof List) {
                        //系统
                        List<JSONObject> dataList = (List<JSONObject>) returnData;
                        if(!CollectionUtils.isEmpty(dataList)) {
                            itemParam.put("isnegativesell", deliveryData.get("isnegativesell"));
                            itemParam.put("distributionModeId", dataList.get(0).getLongValue("distributionmodeid"));
                            itemParam.put("stockOrgId", dataList.get(0).getLongValue("stockorgid"));
                            itemParam.put("warehouseId", dataList.get(0).getLongValue("warehouseid"));
                            itemParam.put("invtypeid", dataList.get(0).getLongValue("invtypeid"));
                        }
                    }
                }
            }
        }
        // Null tells createOrder that every row was allocated.
        return null;
    }


    /**
     * Key mapping for the delivery helper: goodsid becomes itemid, baseunit becomes baseunitid,
     * unit becomes unitid and auxattrid becomes auxptyid; materielid keeps its name.
     */
    private JSONObject MapToJSONObject(Map<String, Object> itemParam) {
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("itemid", itemParam.get("goodsid"));
        jsonParam.put("materielid", itemParam.get("materielid"));
        jsonParam.put("baseunitid", itemParam.get("baseunit"));
        jsonParam.put("unitid", itemParam.get("unit"));
        jsonParam.put("auxptyid", itemParam.get("auxattrid"));
        return jsonParam;
    }

    /**
     * 构建订单基本信息
     */
    private void buildOrderBaseInfo(Map<String, Object> orderParam) {
        //会员id
        long memberId = ((ExtBillView) this.getView()).getExtCtx().getMemberId();
        // member and salebranchid are stored boxed as Long, which the (long) casts in
        // buildPromotiom rely on.
        orderParam.put("member", memberId);

        //销售门店
        orderParam.put("salebranchid", ((BillFormData) this.getBillData()).getLong("customerid"));
        // Delivery orders convert the stored district to the third-level district also used by the
        // stock query; self-pickup orders send the stored district id as is.
        boolean isDelivery = this.getBillData().getString("isselfpickup").equals("0");
        if(isDelivery){
            //转换成三级地址
            orderParam.put("districtid", OlstoreStoreInfoHelper.getNewListrictId(((BillFormData) this.getBillData()).getLong("districtid")));
        }else{
            orderParam.put("districtid", ((BillFormData) this.getBillData()).getLong("districtid"));
        }
        //导购员
        orderParam.put("saler", ((BillFormData) this.getBillData()).getLong("guideid"));
        //销售组织
        orderParam.put("orgid", ((BillFormData) this.getBillData()).getLong("orgid"));
        //订单来源
        orderParam.put("ordersource", ((BillFormData) this.getBillData()).getString("isonlinepurchase"));
        
    }


    /**
     * 构建下单商品列表
     */
    private void buildItemListOrder(Map<String, Object> orderParam){
        //查询出商品信息

        List<DynamicObject> selectEntrys = ((BillFormData) this.getBillData()).getEntryRowData("goodslist");
        // Distinct item ids are collected so item master data is loaded in one query instead of
        // one per row.
        Set<Long> itemIds =new HashSet<>(0);
        for (DynamicObject selectEntry : selectEntrys) {
            long itemId = selectEntry.getLong("itemid");
            itemIds.add(itemId);
            
        }
        Long s = System.currentTimeMillis();
        // Operation model and goods class are copied into each item param; the tax rate and serial
        // flag are loaded with them.
        String selectFields = "id,operationmodel,enableserial,material.taxrate,itemclassentity.goodsclasssid";
        QFilter filters = new QFilter("id", "in", itemIds);
        DynamicObjectCollection itemInfos = QueryServiceHelper.query("ocdbd_iteminfo",selectFields,filters.toArray());
        logger.info("线上门店下单耗时统计1  " + (System.currentTimeMillis() - s) + " 毫秒。");
        Map<Long, DynamicObject> itemInfoMap = new HashMap<>(itemInfos.size());
        for (DynamicObject itemInfo : itemInfos) {
            // Keyed by primary key so each row can find its master record; a row whose id is not
            // found gets a null goodsInfo.
            itemInfoMap.put(DynamicObjectUtils.getPkValue(itemInfo),itemInfo);
            
        }
        List<Map<String, Object>> itemList = new ArrayList<>();
        //客户内码
        long customerId = ((BillFormData) this.getBillData()).getLong("customerid");

        //商品总零售金额 = 原价 * 购买数
        BigDecimal sumamount = BigDecimal.ZERO;
        //商品总应付金额 = 会员价 * 购买数
        BigDecimal sumbalamount = BigDecimal.ZERO;

        // Two passes: the first builds params for non-gift rows, the second groups gift rows under
        // their preitemid and attaches each group to the matching main item as giftList.
        if (selectEntrys != null && selectEntrys.size() > 0) {
            for (DynamicObject item : selectEntrys) {
                String itemId = item.getString("itemid");
                DynamicObject goodsInfo = itemInfoMap.get(Long.parseLong(itemId));
                Boolean isItemGift = item.getBoolean("isitemgift");
                if (!isItemGift) {
                    Map<String, Object> itemParam = new HashMap<>(5);

                    BigDecimal qty = item.getBigDecimal("qty");
                    long unitId = item.getLong("unitid");
                    String auxattrId = item.getString("auxptyid");
                    String materielId = item.getString("materielid");
                    String baseunitId = item.getString("baseunitid");
                    Boolean isPresent = item.getBoolean("ispresent");
                    itemParam.put("ispresent", isPresent);

                    s = System.currentTimeMillis();
                    // Prices are fetched fresh per row; a row whose item detail cannot be found is
                    // left out of itemList and of the sums.
                    JSONObject itemInfo = getItemInfo(itemId, auxattrId, customerId);
                    logger.info("线上门店下单耗时统计2  " + (System.currentTimeMillis() - s) + " 毫秒。");
                    if (itemInfo != null) {
                        // Present rows carry zero prices and add nothing to either sum.
                        if (!isPresent) {
                            // 会员价
                    		BigDecimal memberprice = itemInfo.getBigDecimal("memberprice");
                            BigDecimal retailprice = itemInfo.getBigDecimal("memberprice");
                            itemParam.put("retailprice", retailprice);//商品零售价
                            itemParam.put("discountprice", memberprice); //商品应付金额
                            //商品总零售金额 = 零售价 * 购买数
                            sumamount = sumamount.add(retailprice.multiply(qty));
                            //商品总应付金额 = 会员价 * 购买数
                            sumbalamount = sumbalamount.add(memberprice.multiply(qty));
                        }else{
                            itemParam.put("retailprice", BigDecimal.ZERO);
                            itemParam.put("discountprice", BigDecimal.ZERO);
                        }

                        //自提标识
                        boolean isSelfPickup = !this.getBillData().getString("isselfpickup").equals("0");

                        //条形码内码
                        String barcodeId = itemInfo.getString("barcodeid");
                        //商品数量
                        itemParam.put("qty", qty);

                        itemParam.put("materielid", materielId);
                        itemParam.put("baseunit", baseunitId);

                        //商品信息
                        itemParam.put("goodsid", itemId);
                        itemParam.put("unit", unitId);
                        itemParam.put("auxattrid", auxattrId);
                        // The same self-pickup flag is written on every row, since it is read from
                        // the bill.
                        itemParam.put("isselfpickup", isSelfPickup);
                        itemParam.put("ispresent", isPresent);
                        itemParam.put("barcode", barcodeId);
                        itemParam.put("brand",itemInfo.getString("itembrands"));
                        itemParam.put("operationmodel", DynamicObjectUtils.getString(goodsInfo, "operationmodel"));
                        itemParam.put("delivergoodsclass", DynamicObjectUtils.getString(goodsInfo, "itemclassentity.goodsclasssid"));
    					itemParam.put("goodsinfo", goodsInfo);
                        // Self pickup copies the pickup contact, address and time; delivery copies
                        // the address, contact and this row's delivery and install times.
                        if (isSelfPickup) {
                            buildShipping(itemParam);
                        } else {
                            buildReceiveAddress(itemParam, item);
                        }

                        itemList.add(itemParam);
                    }
                }

            }
            
            //按主商品归集赠品
            HashMap<String, List<Map<String, Object>>> itemGiftMap = new HashMap<>(0);
            // Second pass over the same rows: only gift rows are handled, each keyed by the main
            // item it belongs to.
            for (DynamicObject item : selectEntrys) {
                String itemId = item.getString("itemid");
                DynamicObject goodsInfo = itemInfoMap.get(Long.parseLong(itemId));
                Boolean isItemGift = item.getBoolean("isitemgift");
                if (isItemGift) {
                    String preItemId = item.getString("preitemid");
                    List<Map<String, Object>> list;
                    // Get-or-create followed by put-back: two gift rows with the same preitemid
                    // end up as one list of two under that key.
                    if (itemGiftMap.containsKey(preItemId)){
                        list = itemGiftMap.get(preItemId);
                    }else{
                        list = new ArrayList<>();
                    }
                    Map<String, Object> giftParam = new HashMap<>();
                    giftParam.put("itemid", itemId);
                    giftParam.put("materielid", item.getString("materielid"));//物料id
                    giftParam.put("itemname", item.getString("itemname"));
                    giftParam.put("qty", item.getBigDecimal("qty"));
                    giftParam.put("promotionid", item.getString("promotionid"));
                    giftParam.put("promotionname", item.getString("promotionname"));
                    giftParam.put("typeid", item.getString("typeid"));
                    giftParam.put("typename", item.getString("typename"));
                    giftParam.put("priority", item.getString("priority"));
                    giftParam.put("itemgroup", item.getString("itemgroup"));
                    giftParam.put("actname", item.getString("actname"));
                    giftParam.put("barcode", item.getString("barcode"));
                    giftParam.put("unitid", item.getString("unitid"));
                    giftParam.put("inventorytype", item.getString("inventorytype")); // 库存类型
                    giftParam.put("promotionbillno", item.getString("promotionbillno")); // 优惠方案档位批号
                    giftParam.put("goodsinfo", goodsInfo);
                    list.add(giftParam);
                    itemGiftMap.put(preItemId,list);
                }
                
            }
            // The main item's goodsid string is matched against the gift rows' preitemid string;
            // main items without gifts get no giftList entry.
            for (Map<String, Object> itemParma : itemList) {
                List<Map<String, Object>> giftList = itemGiftMap.get(itemParma.get("goodsid"));
                if (!CollectionUtils.isEmpty(giftList)){
                    //添加赠送关系
                    itemParma.put("giftList",giftList);
                }
            }
            
        }
        // sumdiscount is sumamount minus sumbalamount, floored at zero: 200 and 180 give 20, while
        // 180 and 200 give 0.
        BigDecimal discountCount = sumamount.subtract(sumbalamount).compareTo(BigDecimal.ZERO) > 0 ? sumamount.subtract(sumbalamount) : BigDecimal.ZERO;

        orderParam.put("sumamount", sumamount);
        orderParam.put("sumbalamount", sumbalamount);
        orderParam.put("sumdiscount", discountCount);
        orderParam.put("itemList", itemList);
    
    }


    /**
     * 构建促销
     */
    private void buildPromotiom(Map<String, Object> orderParam) {
        // 获取商品列表
        DynamicObjectCollection itemList = this.getBillData().getEntryRowData(itementrys);
        // These casts need buildOrderBaseInfo to have put both values already.
        long customerId = (long) orderParam.get("salebranchid");
        long memberId = (long) orderParam.get("member");
        // 匹配促销方案，过滤生成的促销方案促销方案列表（去重）
        Map<String, Map<String, Object>> promotionMap = new HashMap<>(0);

        // Promotions are matched again per row at submit time rather than reusing what
        // bindPromotion displayed.
        for (int index = 0; index < itemList.size(); index++) {
            //查询商品对应的所有可用的促销活动
            CxPromotionRequestEntity cxPromotionRequestEntity = OlstorePromotionTransferHelper.buildPromotionParam(itemList, index, customerId, memberId);
            List<CxPromotionResultEntity> cxPromotionResultEntities = OlstorePromotionHelper.matchPromotion(cxPromotionRequestEntity);
            for (CxPromotionResultEntity promotionResultEntity : cxPromotionResultEntities) {
                Map<String, Object> promotion = new HashMap<>(0);
                promotion.put("itemidlist", promotionResultEntity.getItemList());
                promotion.put("priority", promotionResultEntity.getPriority());
                promotion.put("promotionid", promotionResultEntity.getId());
                // Only the first promote rule of each promotion is sent, so each matched promotion
                // needs a non-empty rule list.
                promotion.put("promoteruleid", promotionResultEntity.getPromoteRuleList().get(0).getPromoteRuleId());
                // Keyed by promotion id, so a promotion matched on several rows is sent once; a
                // later row's entry replaces the earlier one.
                promotionMap.put(promotionResultEntity.getId(), promotion);
            }
        }
        // The list follows HashMap iteration order, not row order.
        List<Map<String, Object>> promotionList = promotionMap.entrySet().stream().map(e -> e.getValue()).collect(Collectors.toList());

        orderParam.put("promoteList", promotionList);
    }
    
    /**
     * 构建优惠券
     * @param orderParam
     */
    private void buildCalulateTicketDiscount(Map<String, Object> orderParam) {
    	// Reads the bill's ticketnumber field; the coupon is accepted only if it has this number,
    	// belongs to the current member and has status P.
    	String ticketnumber = ((BillFormData) this.billData).getString("ticketnumber");
        if (StringUtil.isNotNull(ticketnumber)) {
            QFilter qFilter = new QFilter("number", "=", ticketnumber);
            qFilter.and("vipid", "=", ((ExtBillView) this.getView()).getExtCtx().getMemberId());
            qFilter.and("ticketstatus", "=", "P");
            DynamicObject ticketInfo = getTicketInfo(qFilter);
            if (ticketInfo != null) {
                // The coupon's id, not its number, is stored under the ticketnumber key.
                orderParam.put("ticketnumber", ticketInfo.getLong("id"));
            }
        }
    }
    
    /**
     * 判断优惠券是否属于当前会员且待使用
     *
     * @param ticketId
     * @return
     */
    private boolean isMemberUnusedTicket(long ticketId) {
        // True only when a coupon with this id belongs to the current member and still has status
        // P (pending use).
        long memberId = ((ExtBillView) this.getView()).getExtCtx().getMemberId();
        QFilter filter = new QFilter("id", "=", ticketId);
        filter.and("vipid", "=", memberId);
        filter.and("ticketstatus", "=", "P");
        return BusinessDataServiceHelper.loadSingle("ocdbd_ticketinfo", "id", filter.toArray()) != null;
    }

    /**
     * 获取优惠券信息
     * 
     * @param filter
     * @return
     */
    private DynamicObject getTicketInfo(QFilter filter) {
        // All field names of the coupon entity are joined with commas, so loadSingle returns the
        // full record rather than a few fields.
        final MainEntityType type = MetadataServiceHelper.getDataEntityType("ocdbd_ticketinfo");
        final Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
        return BusinessDataServiceHelper.loadSingle("ocdbd_ticketinfo", StringUtils.join(fieldKeys, ','), filter.toArray());
    }
    


    /**
     * 根据传入的购物车id删除对应的商品信息
     */
    private void deleteCartItem() {
        // cartids is set only by bindItemFromCart, so item-detail orders delete nothing; the ids
        // are passed as the strings split from it.
        String cartIds = this.getBillData().getString("cartids");
        if (StringUtils.isNotBlank(cartIds)) {
        	String[] split = cartIds.split(",");
        	List<Object> lstCartId = new ArrayList<Object>(Arrays.asList(split));
            //从购物车中删除
            if (lstCartId.size() > 0) {
                OlstoreCartHelper.deleteCartById(lstCartId);
            }
        }
    }

    /**
     * 从商品详情带过来
     *
     * @param event
     */
    private JSONObject bindItemFromItemDetails(LoadDataEvent event,Map<String, BigDecimal> itemMap) {
    	
        // 实际金额
        BigDecimal totalMemberPrice = BigDecimal.ZERO;
        //商品详情过来的，需要根据商品id，购买数量，spuid信息还原到订单明细
        String itemId = event.getCustomParam().getString("itemid");
        // The item id, spu id, variant and quantity from the item page rebuild the single order
        // row.
        String spuId = event.getCustomParam().getString("spuid");
        String auxptyId = event.getCustomParam().getString("auxptyid");
        BigDecimal qty = event.getCustomParam().getBigDecimal("qty");
        // The guide id becomes the bill's guideid, which buildOrderBaseInfo sends as the saler.
        String guideid = event.getCustomParam().getString("guideid");
        //导购员id
        this.getBillData().updateValue("guideid", guideid);
        //订单来源
        this.getBillData().updateValue("isonlinepurchase", "E");
        String appendStr = OlstoreUtil.buildItemParamAppendStr();
        JSONObject itemDetailResult = OlstoreItemHelper.getItemDetail(this.getBillData().getString("customerid"), spuId, itemId, appendStr);
        // "0000" marks success; a failed call or empty data adds no row and leaves the total at
        // zero.
        if ("0000".equals(itemDetailResult.get("code").toString()) && itemDetailResult.getJSONArray("data").size() > 0) {
            JSONArray dataList = itemDetailResult.getJSONArray("data");
            List<JSONObject> products = JSONObject.parseArray(dataList.toJSONString(), JSONObject.class);
            // When several variants come back, the one matching both itemid and auxptyid is
            // chosen, possibly none; a single result is used without that check.
            JSONObject product = products.size() > 1 ? products.stream().filter(p -> p.getString("itemid").equals(itemId) && p.getString("auxptyid").equals(auxptyId)).findFirst().orElse(null) : products.get(0);
            // The row object is created up front but added to the grid only when a product was
            // found.
            DynamicObject dataObject = this.getBillData().createNewEntryDynamicObject(itementrys );
            if (product != null) {
                Long unitId = product.getLong("unitid");

                BigDecimal memberprice = product.getBigDecimal("memberprice");
                BigDecimal retailprice = product.getBigDecimal("memberprice");

                dataObject.set("itemid", itemId);
                // 补充商品内码
                dataObject.set("goodsid", itemId);
                dataObject.set("brand", product.getLong("itembrands"));
                dataObject.set("goodsclass", PosItemUtil.queryItemClass(itemId));
                dataObject.set("spuid", spuId);
                dataObject.set("itemname", product.getString("itemname"));
                dataObject.set("qty", qty);
                //获取图片，商品图片需要加上路径
                dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + product.getString("thumbnail"));
                dataObject.set("unitid", unitId);
                dataObject.set("baseunitid", product.getString("baseunitid"));
                dataObject.set("auxptyid", product.getLong("auxptyid"));
                dataObject.set("barcode", product.getLong("barcodeid"));
                dataObject.set("materielid", product.getLong("materielid"));

                dataObject.set("memberprice", memberprice);
                dataObject.set("retailprice", retailprice);
                // 最大商品价格
                itemMap.put(itemId,memberprice);

                // One item only, so the total is memberprice times qty, e.g. 59.90 × 2 = 119.80.
                totalMemberPrice = memberprice.multiply(qty);

                //门店自提时间
                String storeName = event.getCustomParam().getString("storename");
                // Without a chosen store the param's deliverytime is used; with a store the
                // delivery time defaults to the next day. The install time is always the next day.
                if (StringUtils.isBlank(storeName)) {
                    Date deliverytime = event.getCustomParam().getDate("deliverytime");
                    dataObject.set("deliverdeliverytime", deliverytime);
                } else {
                    //默认下一日，绑定到行上面
                    dataObject.set("deliverdeliverytime", CalendarUtil.getNextDayTime());
                }
                dataObject.set("deliverinstalltime", CalendarUtil.getNextDayTime());

                // Adding the row makes it visible to bindPromotion and the order building.
                this.getBillData().addEntryRow(itementrys, dataObject);
            }
        }
        JSONObject result = new JSONObject();
        result.put("totalMemberPrice",totalMemberPrice);

        return result;
    }

    /**
     * 从购物车带过来
     *
     * @param event
     */
    private JSONObject bindItemFromCart(LoadDataEvent event,long customerId,Map<String, BigDecimal> itemMap) {
        // 实际金额
        BigDecimal totalMemberPrice = BigDecimal.ZERO;
        // cartIds is a comma-separated list and must be present; it is saved as cartids so
        // deleteCartItem can remove these records after a successful order.
        String cartIds = event.getCustomParam().getString("cartIds");
        this.getBillData().updateValue("cartids", cartIds);
        String[] split = cartIds.split(",");
        List<Object> cartIdList = new ArrayList<Object>(Arrays.asList(split));
        DynamicObjectCollection olstoreCartList = OlstoreCartHelper.getOlstoreCartList(cartIdList);
        for (DynamicObject item : olstoreCartList) {
            DynamicObject dataObject = this.getBillData().createNewEntryDynamicObject(itementrys);
            String itemId = item.getString("itemid");
            String auxptyId = item.getString("auxptyid.id");
            long unitId = item.getLong("unitid.id");
            long barcodeId = item.getLong("barcodeid.id");
            BigDecimal qty = item.getBigDecimal("qty");
            JSONObject itemInfo = getItemInfo(itemId, auxptyId, customerId);
            // isonlinepurchase is set to D or E per cart record, so the last record processed
            // decides the bill's value.
            this.getBillData().updateValue("isonlinepurchase", item.getBoolean("isonlinepurchase") ? "D" : "E");
            // Cart records whose item detail cannot be found are skipped: no row is added and
            // nothing is added to the total.
            if (itemInfo != null) {
                //将商品带入行中
               	BigDecimal memberprice = itemInfo.getBigDecimal("memberprice");
                BigDecimal retailprice = itemInfo.getBigDecimal("memberprice");

                dataObject.set("itemname", item.getString("itemid.name"));
                dataObject.set("itemid", itemId);
                // 补充商品内码
                dataObject.set("goodsid", itemId);
                dataObject.set("brand", itemInfo.getLong("itembrands"));
                dataObject.set("goodsclass", PosItemUtil.queryItemClass(itemId));
                //获取图片，商品图片需要加上路径
                dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + item.getString("itemid.thumbnail"));
                dataObject.set("qty", item.getBigDecimal("qty"));
                dataObject.set("unitid", unitId);
                dataObject.set("baseunitid", itemInfo.getString("baseunitid"));
                dataObject.set("barcode", barcodeId);
                dataObject.set("auxptyid", item.getLong("auxptyid.id"));
                dataObject.set("materielid", itemInfo.getLong("materielid"));

                dataObject.set("memberprice", memberprice);
                dataObject.set("retailprice", retailprice);
                // 默认下一日，绑定到行上面，如果订单确认界面没有门店自提时间，那么此时间就是订单的配送时间
                dataObject.set("deliverdeliverytime", CalendarUtil.getNextDayTime());
                dataObject.set("deliverinstalltime", CalendarUtil.getNextDayTime());
                // 最大商品价格
                itemMap.put(itemId,memberprice);
                // Running total of member price times quantity, e.g. 2 × 10 + 1 × 25 = 45.
                totalMemberPrice = totalMemberPrice.add(memberprice.multiply(qty));

                this.getBillData().addEntryRow(itementrys, dataObject);
            }
        }
        JSONObject result = new JSONObject();
        result.put("totalMemberPrice",totalMemberPrice);
        return result;
    }


    /**
     * Queries with spu "0" and the store id as a string; a single result is returned as is,
     * several are filtered by itemid and auxptyid. Null comes back on a non-"0000" code, empty
     * data or no match.
     */
    private JSONObject getItemInfo(String itemId, String auxptyId, long customerId) {
        String appendStr = OlstoreUtil.buildItemParamAppendStr();
        JSONObject returnData = OlstoreItemHelper.getItemDetail(String.valueOf(customerId), "0", itemId, appendStr);
        if ("0000".equals(returnData.get("code").toString()) && returnData.getJSONArray("data").size() > 0) {
            JSONArray products = returnData.getJSONArray("data");
            if (products.size() == 1) {
                return products.getJSONObject(0);
            } else if (products.size() > 1) {
                List<JSONObject> list = JSONObject.parseArray(products.toJSONString(), JSONObject.class);
                return list.stream().filter(p -> p.getString("itemid").equals(itemId) && p.getString("auxptyid").equals(auxptyId)).findFirst().orElse(null);
            }
        }
        return null;
    }


    @Override
    protected void onClick(ClickEvent event) {

        // Dispatches on the control id; every path except the early returns in the create-button
        // case ends in super.onClick.
        String eventId = event.getId();
        switch (eventId) {
            //商品点击-查看商品详情
            case "thumbnail":
                goItemDetailPage(event);
                break;
            // Both tab choices first reset every row's delivery and install times to the next day,
            // then switch the layout and isselfpickup as bindStoreAndShipping does.
            case cid_picktypetab:
                String pickTypeTab = event.getBillData().getString("picktypetab");
                if ("malldistribution".equals(pickTypeTab)) {
                    //配送
                    setTimeCurrentTime();
                    this.getView().hide(cid_malldistribution, false);
                    this.getView().hide(cid_storepickup, true);
                    this.getView().hide("deliverswitchpanel", false, true, -1);
                    this.getBillData().updateValue("isselfpickup", "0");

                    ((ExtBillView) this.getView()).setActiveByValue(cid_picktypetab, "malldistribution");
                } else {
                    setTimeCurrentTime();
                    //自提
                    this.getView().hide(cid_malldistribution, true);
                    this.getView().hide(cid_storepickup, false);
                    this.getView().hide("deliverswitchpanel", true, true, -1);
                    this.getBillData().updateValue("isselfpickup", "1");

                    ((ExtBillView) this.getView()).setActiveByValue(cid_picktypetab, "selfpick");
                }
                break;

            // A click within MIN_CLICK_DELAY_TIME of the last one leaves the switch without
            // building an order; super.onClick still runs.
            case "createorderbtn":
                //创建订单
            	//按钮防抖
            	if(ButtonFastClickUtil.isFastClickByTime( MIN_CLICK_DELAY_TIME )) {
            		break;
            	}
                // isgift 0 means no gift selection yet; if openGiftItem finds gifts, the gift-list
                // popup opens with the coupon id and the handler returns without creating the
                // order.
                int isgift = ((BillFormData) this.getBillData()).getInt("isgift");
                String ticketId = ((BillFormData) this.billData).getString("ticketid.id");
                if (isgift == 0) {
                	if (openGiftItem(event)){
                        OpenParam openParam = new OpenParam();
                        openParam.setTarget(OpenParam.OpenTarget.Pop);
                        openParam.setShowTitle(Boolean.TRUE);
                        openParam.addCustomParam("ticketid", ticketId);
                        openParam.setViewId("ocpos_giftlist");
                        ((ExtBillView) this.getView()).showView(openParam);
                        return;
                    }
                }
                // A false check has already shown its message, so nothing else happens.
                if (compareTimeDiff()) {
                    Map<String, Object> orderParam = new HashMap<>();
                	// The item list is built before the coupon checks because the
                	// minimum-consumption test needs its sumbalamount.
                	buildItemListOrder(orderParam);
                    
                    if (StringUtils.isNotBlank(ticketId)) {
                    	// Checks run in order (ownership and pending status, online-usable type,
                    	// validity window, minimum consumption, item match); the first failure
                    	// shows its message and returns.
                    	if (!isMemberUnusedTicket(Long.parseLong(ticketId))) {
                    	    this.getView().showMessage("该优惠券不可用");
                    	    return;
                    	}
                    	Date dtNow = TimeServiceHelper.now();
                    	DynamicObject ticketInfo = BusinessDataServiceHelper.loadSingle(Long.parseLong(ticketId), "ocdbd_ticketinfo");
                    	Long tickettypeid = ticketInfo.getLong("tickettypeid.id");
                    	DynamicObject ticketType = BusinessDataServiceHelper.loadSingle(tickettypeid, "ocdbd_ticketstype");
                    	BigDecimal sumbalamount = (BigDecimal) orderParam.get("sumbalamount");
                    	if (!ticketType.getBoolean(KEY_ISONLINESTORE)) {
                            this.getView().showMessage("该优惠券无法在线上使用");
                            return;
                        } else {
                            // Both bounds are inclusive: now equal to starttime or endtime passes.
                            if (dtNow.compareTo(ticketInfo.getDate("starttime")) < 0 || dtNow.compareTo(ticketInfo.getDate("endtime")) > 0) {
                                this.getView().showMessage("该优惠券未在有效期");
                            	return;
                            } else if (sumbalamount.compareTo(ticketType.getBigDecimal("minconsumeamount")) < 0) {
                                // The minimum is compared with the member-price total of the
                                // non-gift rows, e.g. 80 against a minimum of 100 is refused.
                                this.getView().showMessage("该优惠券需满" + ticketType.getBigDecimal("minconsumeamount").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "元使用");
                            	return;
                            } else if (!isTicketItem(ticketType) && !ticketType.getBoolean("isallgoods")) {
                                this.getView().showMessage("当前商品无法使用该优惠券");
                            	return;
                            }
                        }
                    }
                    // Reached only after every check above has passed.
                    createOrder(orderParam);
                }
                break;

            // The address label, picker and panel all open the member address popup with the
            // current addressid.
            case "address":
            case "addressid":
            case "distributionpanel":
                //地址选择
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.Pop);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.addCustomParam("addressid", ((BillFormData) this.billData).getString("addressid"));
                openParam.setViewId("ocpos_memberaddressm");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            //促销方案赠品选择页面
            case "selectgift1":
            case "selectgift2":
            case "selectgift3":
            case "selectgift4":
                // Opens the promotion gift popup with this row's index and the slot number taken
                // from the button id.
                OpenParam openParam1 = new OpenParam();
                openParam1.setTarget(OpenParam.OpenTarget.Pop);
                openParam1.setShowTitle(Boolean.TRUE);
                openParam1.addCustomParam("itemindex", event.getCurrentRow().getRow());
                // Splitting selectgift2 on the prefix gives an empty string and "2", so index 1 is
                // the slot.
                openParam1.addCustomParam("pgiftindex", eventId.split(selectgift)[1]);
                openParam1.setViewId("ocpos_giftlist_promotion");
                ((ExtBillView) this.getView()).showView(openParam1);
                break;
        }

        // Lets the base plugin handle the click after the cases above.
        super.onClick(event);
    }

    /**
     * 检测购买商品是否包含该优惠卷内容
     *
     * @param ticketType
     * @return
     */
    private Boolean isTicketItem(DynamicObject ticketType) {
        //是否是优惠券商品
        List<DynamicObject> selectEntrys = ((BillFormData) this.getBillData()).getEntryRowData("goodslist");
        // True when any goods row's itemid is in the coupon's item set; an empty grid gives false.
        HashSet<Long> itemListByTicketType = OlstoreItemHelper.getItemListByTicketType(ticketType);

        for (DynamicObject select : selectEntrys) {
            if (itemListByTicketType.contains(select.getLong("itemid")))
                return true;
        }
        return false;
    }

    /**
     * 判断是否需要弹出赠品列表
     *
     * @param event
     */
    private boolean openGiftItem(ClickEvent event) {
        //存在优惠券
        Long ticketId = ((BillFormData) this.billData).getLong("ticketid.id");
        // The ticket number is only used in the log line below.
        String ticketnumber = ((BillFormData) this.billData).getString("ticketid.number");

        // No coupon, or id 0, means no gift popup.
        if (ticketId != null && ticketId != 0) {
            // The store id comes from the session store, not from the bill's customerid.
            JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
            Long customerId = currentStore.getLong("id");

            // Logs the coupon number and id with the session store id before the gift lookup.
            logger.info("弹出赠品列表  queryGiftListForTicket参数，ticketnumber:" + ticketnumber + ",ticketId:" + ticketId + ", customerId:" + customerId);
            // 1. 查询优惠卷
            DynamicObject ticketInfo = BusinessDataServiceHelper.loadSingle(ticketId, "ocdbd_ticketinfo");
            // 判断赠品券弹窗
            if (ticketInfo != null && TicketUsageModeEnum.CASH.getName().equals(ticketInfo.getString("tickettypeid.usagemode"))) {
                //判断该认筹邀约是否包含该券
                long olinvitateid = ticketInfo.getLong("olinvitateid.id");
                // Reached only when the coupon loads and its type's usage mode equals the CASH
                // name; the coupon's linked invitation and its type id then drive the check.
                String tickettypeid = ticketInfo.getString("tickettypeid.id");

                // The popup opens only if the invitation offers a gift this store can sell.
                return isGiftItemList(olinvitateid, tickettypeid, customerId);
            }
        }
           
        return false;
    }

    /**
     * 判断该认购邀约是否包含该商品
     *
     * @param olinvitateid
     * @param tickettypeid
     * @param customerId
     * @return
     */
    private boolean isGiftItemList(Long olinvitateid, String tickettypeid, Long customerId) {

        //判断认购邀约是否发布该商品
        QFilter filter = new QFilter("id", "=", olinvitateid);
        
        // All invitation field names are joined so the full record, including its entries, is
        // loaded.
        final MainEntityType type = MetadataServiceHelper.getDataEntityType("ocdbd_olinvitate");
        final Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("ocdbd_olinvitate", StringUtils.join(fieldKeys, ','), filter.toArray());
        logger.info("弹出赠品列表  查询认筹邀约，olinvitateid:" + olinvitateid);
        // A missing invitation means no gifts to offer.
        if (dynamicObject == null){
        	return false;
        }
        logger.info("弹出赠品列表  没有该认筹邀约，olinvitateid:" + olinvitateid);
        // Type entries are compared by id string; in the matching entry the first gift item the
        // store's catalogue returns yields true, and no match anywhere yields false.
        DynamicObjectCollection tickettypetab = dynamicObject.getDynamicObjectCollection("tickettypeentry");
        for (DynamicObject tickettype : tickettypetab) {
            if (tickettype.getString("tickettypeid.id").equals(tickettypeid)) {
                //判断商品是否属于认筹邀约
                DynamicObjectCollection giftEntry = tickettype.getDynamicObjectCollection("selectgiftentryentity");
                for (DynamicObject gift : giftEntry) {
                    DynamicObject item = gift.getDynamicObject("itemid");
                    String itemId = item.getString("id");
                    JSONObject giftItemInfo = getGiftItemInfo(itemId, customerId);
                    if (giftItemInfo != null)
                        return true;
                }
            }
        }
        logger.info("弹出赠品列表  没有发布经营目录商品 olinvitateid:" + olinvitateid);
        return false;
    }

    /**
     * Same lookup as getItemInfo but matches only on itemid, since a gift entry carries no
     * variant.
     */
    private JSONObject getGiftItemInfo(String itemId, long customerId) {
        String appendStr = OlstoreUtil.buildItemParamAppendStr();
        JSONObject returnData = OlstoreItemHelper.getItemDetail(String.valueOf(customerId), "0", itemId, appendStr);
        if ("0000".equals(returnData.get("code").toString()) && returnData.getJSONArray("data").size() > 0) {
            JSONArray products = returnData.getJSONArray("data");
            if (products.size() == 1) {
                return products.getJSONObject(0);
            } else if (products.size() > 1) {
                List<JSONObject> list = JSONObject.parseArray(products.toJSONString(), JSONObject.class);
                return list.stream().filter(p -> p.getString("itemid").equals(itemId)).findFirst().orElse(null);
            }
        }
        return null;
    }

    //设置各行配送时间和安装时间为次日
    private void setTimeCurrentTime() {
        // Despite the name, each row's delivery and install times become the current time plus one
        // day.
        DynamicObjectCollection itemsInfo = this.getBillData().getEntryRowData(itementrys);
        if (itemsInfo != null && itemsInfo.size() > 0) {
            for (int i = 0; i < itemsInfo.size(); i++) {
                //获取行信息
                DynamicObject itemInfo = itemsInfo.get(i);
            	// The calendar starts from the service time; adding one day keeps the clock time,
            	// e.g. a call at 15:20 sets both to 15:20 the next day, stored as epoch
            	// milliseconds.
            	Calendar calendar = Calendar.getInstance();
        	    calendar.setTime(TimeServiceHelper.now());
        	    calendar.add(Calendar.DAY_OF_MONTH, + 1);
                itemInfo.set("deliverdeliverytime", calendar.getTime().getTime());
                itemInfo.set("deliverinstalltime", calendar.getTime().getTime());
            }
        }
    }
    //校验自提时间或配送地址，以及各行商品安装时间不早于配送时间
    private boolean compareTimeDiff() {
        //如果不是门店自提，提示不能为空
        boolean status = true;
        String isselfpickup = ((BillFormData) this.getBillData()).getString("isselfpickup");
        Date deliverytime = ((BillFormData) this.getBillData()).getDate("deliverytime");
        String address = ((BillFormData) this.getBillData()).getString("address");

        // A null or "0" flag counts as delivery and needs an address; self pickup needs a pickup
        // time instead.
        if (isselfpickup == null || isselfpickup.equals("0")) {
            if (!StringUtil.isNotNull(address)) {
                this.getView().showMessage("请填配送信息。");
                return false;
            }
        } else {
            if (deliverytime == null) {
                this.getView().showMessage("请选择自提时间");
                return false;
            }
        }

        DynamicObjectCollection itemsInfo = this.getBillData().getEntryRowData(itementrys);
        if (itemsInfo != null && itemsInfo.size() > 0) {
            for (int i = 0; i < itemsInfo.size(); i++) {
                //获取行信息
                DynamicObject itemInfo = itemsInfo.get(i);
                Date deliverDeliveryTime = itemInfo.getDate("deliverdeliverytime");
                Date deliverInstallTime = itemInfo.getDate("deliverinstalltime");

                // Rows missing either time are skipped and equal times pass; the message numbers
                // rows from 1, so the first grid row is "第1 行".
                if (deliverDeliveryTime != null && deliverInstallTime != null) {
                    if (deliverDeliveryTime.getTime() > deliverInstallTime.getTime()) {
                        this.getView().showMessage("第" + (i + 1) + " 行商品，安装时间不能早于配送时间，请重新选择！");
                        status = false;
                        return status;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Opens the item page in a new window for the clicked row, passing its itemid and spuid as
     * strings.
     */
    private void goItemDetailPage(ClickEvent event) {
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        //获取当前表格的那一行
        DynamicObject entryRowData = this.getBillData().getEntryRowData(itementrys, event.getCurrentRow());

        //跳转到商品详情页面，参数为当前商品的itemid和spuid
        openParam.addCustomParam("itemid", String.valueOf(entryRowData.get("itemid")));
        openParam.addCustomParam("spuid", String.valueOf(entryRowData.get("spuid")));
        openParam.setViewId("ocpos_itemdetails");
        ((ExtBillView) this.getView()).showView(openParam);
    }

    /**
     * 弹出订单详情界面
     *
     * @param saleOrder
     */
    protected void showOrderDetail(DynamicObject saleOrder) {
        // Opens the created order's detail page with the ticket number and reserve flag; history
        // is disabled on that page.
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.addCustomParam("billId", saleOrder.getString("id"));
        openParam.addCustomParam("ticketNumber", this.getBillData().getString("ticketnumber"));
        openParam.addCustomParam("isreservedoccupy", this.getBillData().getString("isreservedoccupy"));
        openParam.addCustomParam("sourceviewid", "ocpos_confirmorder");
        openParam.setEnabelHistory(false);
        openParam.setViewId("ocpos_orderdetail");
        ((ExtBillView) this.getView()).showView(openParam);
    }

    /**
     * 行点击
     *
     * @param event
     */
    @Override
    protected void onRowSelected(SelectAllEvent event) {
        //获取当前表格的那一行
        DynamicObject entryRowData = this.getBillData().getEntryRowData(itementrys, event.getCurrentRow());

        // Row selection opens the item page with spuid "0", unlike the thumbnail click, which
        // passes the row's spuid.
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId("ocpos_itemdetails");
        //跳转到商品详情页面，参数为当前商品的itemid
        openParam.addCustomParam("itemid", String.valueOf(entryRowData.get("itemid")));
        openParam.addCustomParam("spuid", "0");
        ((ExtBillView) this.getView()).showView(openParam);
    }

    /**
     * 构建自提信息
     *
     * @param itemParam
     */
    private void buildShipping(Map<String, Object> itemParam) {
        // Reads the pickup contact, address and time set while loading the page.
        String deliveryman = this.getBillData().getString("deliveryman");
        String deliveryaddress = this.getBillData().getString("deliveryaddress");
        Date deliverytime = this.getBillData().getDate("deliverytime");
        // deliveryman holds "name,mobile", so a value like name,phone gives the consignee at index
        // 0 and the phone at index 1; a value without a comma has no index 1.
        String[] split = deliveryman.split(",");
        itemParam.put("consignee", split[0]);
        itemParam.put("deliverphonenumber", split[1]);
        // The store's address (or its name as fallback) serves as the full address for pickup.
        itemParam.put("fulladdress", deliveryaddress);
        //自提时间
        itemParam.put("selfpickuptime", deliverytime);
    }

    /**
     * 构建收货地址
     *
     * @param itemParam
     * @param item
     */
    private void buildReceiveAddress(Map<String, Object> itemParam, DynamicObject item) {
        //地址
        String address = this.getBillData().getString("address");
        // Contact and address come from the bill header; only the delivery and install times come
        // from the row.
        String linkman = this.getBillData().getString("linkman");
        String linkphone = this.getBillData().getString("linkphone");
        itemParam.put("fulladdress", address);
        itemParam.put("consignee", linkman);
        itemParam.put("deliverphonenumber", linkphone);
        // These per-row times are what buildStock later reads as the delivery time.
        Date deliverDeliveryTime = item.getDate("deliverdeliverytime");
        Date deliverInstallTime = item.getDate("deliverinstalltime");
        itemParam.put("deliverdeliverytime", deliverDeliveryTime);
        itemParam.put("deliverinstalltime", deliverInstallTime);
    }

    /**
     * 字段值改变事件
     *
     * @param event
     */
    @Override
    protected void onDataChange(DataChangeEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            // Choosing or clearing a coupon recomputes the payable amount and the discount.
            case "ticketid":
                //选取优惠券之后，优惠券减去，需要重新计算应付金额和优惠策列表
                updatePriceByTicket(event);
                break;
            case "deliverswitch":
            	// A true switch value shows the row's deliver_panel, false hides it, for the
            	// changed row only.
            	Boolean value = (Boolean)event.getValue();
            	this.getView().hide("deliver_panel",!value,event.getRow());
            	break;
        }

        super.onDataChange(event);
    }

    /**
     * 根据所选优惠券重新计算金额
     *
     * @param event
     */
    private void updatePriceByTicket(DataChangeEvent event) {
    	//金额
        BigDecimal totalMemberPrice = BigDecimal.ZERO;
        BigDecimal disCountPrice = BigDecimal.ZERO;
        //优惠信息也要变化：传入的是券，那么只会购买券包含的商品，含有了赠品也要删除
        String sourceviewId = this.getBillData().getString("sourceviewid");
        // 客户内码
        String customerId = this.getBillData().getString("customerid");

        // Changing the coupon drops any gift rows and resets isgift, so the create button offers
        // the gift list again.
        int isgift = ((BillFormData) this.getBillData()).getInt("isgift");
        
        if (isgift == 1) {
        	((BillFormData) this.billData).updateValue("isgift", 0);
        	deleteGiftItem();
		}
        // Filled with fresh member prices for the item-convert case, as in bindItem.
        Map<String, BigDecimal> itemMap = new HashMap<>(10);
        
        // The total is recomputed from fresh price lookups rather than read from the rows.
        if (sourceviewId != null && sourceviewId.equals("ocpos_itemdetails")) {
        	
            DynamicObjectCollection enrystGoods = this.getBillData().getEntryRowData("goodslist");
            // The item-detail path has a single row, so only the first grid row is priced.
            DynamicObject itemInfo = enrystGoods.get(0);
            String itemId = itemInfo.getString("itemid");
            String auxptyId = itemInfo.getString("auxptyid");
            BigDecimal qty = itemInfo.getBigDecimal("qty");
            
            String appendStr = OlstoreUtil.buildItemParamAppendStr();
            JSONObject result = OlstoreItemHelper.getItemDetail(customerId, "0", itemId, appendStr);
            // Failure or empty data leaves the total at zero.
            if ("0000".equals(result.get("code").toString()) && result.getJSONArray("data").size() > 0) {
                JSONArray dataList = result.getJSONArray("data");
                List<JSONObject> products = JSONObject.parseArray(dataList.toJSONString(), JSONObject.class);
                JSONObject product = products.size() > 1 ? products.stream().filter(p -> p.getString("itemid").equals(itemId) && p.getString("auxptyid").equals(auxptyId)).findFirst().orElse(null) : products.get(0);
                if (product != null) {

                    BigDecimal memberprice = product.getBigDecimal("memberprice");
                    // 最大商品价格
                    itemMap.put(itemId, memberprice);

                    totalMemberPrice = totalMemberPrice.add(memberprice.multiply(qty));

                }
            }
            
        } else {
            // The cart path reads cartIds from this event's custom param and prices the cart
            // records again.
            String cartIds = event.getCustomParam().getString("cartIds");
            String[] split = cartIds.split(",");
            List<Object> cartIdList = new ArrayList<Object>(Arrays.asList(split));
            DynamicObjectCollection olstoreCartList = OlstoreCartHelper.getOlstoreCartList(cartIdList);
            for (DynamicObject item : olstoreCartList) {

                String itemId = item.getString("itemid");
                String auxptyId = item.getString("auxptyid.id");
                BigDecimal qty = item.getBigDecimal("qty");
                JSONObject itemInfo = getItemInfo(itemId, auxptyId, Long.parseLong(customerId));
                if (itemInfo != null) {
                    BigDecimal memberprice = itemInfo.getBigDecimal("memberprice");
                    // 最大商品价格
                    itemMap.put(itemId,memberprice);
                    // Accumulates member price times quantity across the cart records that still
                    // resolve.
                    totalMemberPrice = totalMemberPrice.add(memberprice.multiply(qty));
                }
            }
        }
    	// The field's new value; null means the coupon was cleared.
    	DynamicObject dynamicObject = (DynamicObject) event.getValue();
        if (dynamicObject != null) {
        	DynamicObject ticketInfo = BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("id"), "ocdbd_ticketinfo");
        	// For cash coupons the undiscounted total is written to both totalmemberprice and
        	// totalretailprice first, so the zero clamp below reads the fresh retail total.
        	// Example: 100 with value 120 gives total 0 and discount 100.
        	if (TicketUsageModeEnum.CASH.getName().equals(ticketInfo.getString("tickettypeid.usagemode"))) {
        		this.getBillData().updateValue("totalmemberprice", totalMemberPrice);
        		this.getBillData().updateValue("totalretailprice", totalMemberPrice);
        		//优惠券值
                BigDecimal ticketvalue = ticketInfo.getBigDecimal("ticketvalue");
                // The coupon's value is formatted to two decimals and written back on the chosen
                // coupon object.
                dynamicObject.set("ticketvalue", ticketInfo.getBigDecimal("ticketvalue").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                totalMemberPrice = totalMemberPrice.subtract(ticketvalue);
                if (totalMemberPrice.compareTo(BigDecimal.ZERO) < 0) {
                	disCountPrice = this.getBillData().getBigDecimal("totalretailprice");
            		totalMemberPrice = BigDecimal.ZERO;
            	}else {
            		disCountPrice = ticketvalue;
            	}
			}else if(TicketUsageModeEnum.ITEM_CONVERT.getName().equals(ticketInfo.getString("tickettypeid.usagemode"))){
				DynamicObject ticketType = ticketInfo.getDynamicObject("tickettypeid");
				BigDecimal maxItemPrice = BigDecimal.ZERO;
				if (ticketType != null) {
					boolean isAllGoods = DynamicObjectUtil.getBoolean(ticketType, "isallgoods");
					//全场通用，计算出金额价格最大的商品进行抵扣
					if (isAllGoods) {
						maxItemPrice = getMaxValue(itemMap);
					}else{
						maxItemPrice = getMaxItemPrice(ticketType, itemMap);
					}
				}
				// The F7 is relabelled as a gift coupon, keeping the chosen id and number.
				this.getView().updateFrontF7("ticketid",
						dynamicObject.getString("id"),
						dynamicObject.getString("number"),
						"", "礼品券");
				// One unit of the priciest eligible item is deducted, as in bindItem.
				totalMemberPrice = totalMemberPrice.subtract(maxItemPrice);
				disCountPrice = maxItemPrice;
			}
            // Written for every mode; a coupon of another mode leaves zero discount and the
            // recomputed total.
            this.getBillData().updateValue("discountprice", disCountPrice);
            this.getBillData().updateValue("totalmemberprice",OlstoreUtil.getBigDecimal(totalMemberPrice));
        } else {
            //更新前端显示文字标签为：不使用优惠券。
            //若没有选择优惠券，则优惠券减免为0
            this.getView().updateFrontF7("ticketid",
                    "0",
                    "", "", "不使用优惠券");

            // Clearing the coupon restores the "no coupon" label, zero discount and the recomputed
            // total.
            this.getBillData().updateValue("discountprice", OlstoreDefaultValue.DFV_BigDecimal_Zero);
            this.getBillData().updateValue("totalmemberprice",OlstoreUtil.getBigDecimal(totalMemberPrice));
        }
    }
    
    /**
     * 获取最大的值
     * @param map
     * @return
     */
    private BigDecimal getMaxValue(Map<String, BigDecimal> map) {
    	// A null or empty map gives zero.
    	if (map == null || map.size() == 0){
    		return BigDecimal.ZERO;
    	}
    	int length = map.size();
    	Collection<BigDecimal> c = map.values();
    	Object[] obj = c.toArray();
    	// Values sort ascending by BigDecimal natural order and the last is the largest, e.g. 10,
    	// 25.5 and 3 give 25.5.
    	Arrays.sort(obj);
    	return (BigDecimal)obj[length-1];
    }
    
    //删除赠品商品行
    private void deleteGiftItem(){
    	//表格
    	DynamicObjectCollection entryRowData = this.getBillData().getEntryRowData(itementrys);
    	// Integer.MAX_VALUE marks that no present row was found, so the delete loop below never
    	// runs.
    	int giftIndex = Integer.MAX_VALUE;
    	int size = entryRowData.size();
		for (int row = 0; row < size; row++) {
			DynamicObject item = entryRowData.get(row);
			Boolean ispresent = item.getBoolean("ispresent");
			// Stops at the first row flagged ispresent.
			if (ispresent) {
				giftIndex = row;
				break;
			}
		}
		// Keeps deleting at the same index and re-reads the row count, so that row and every row
		// after it are removed: five rows with the first present at index 3 lose rows 3 and 4.
		while(giftIndex<=size-1) {
			((BillFormData) this.billData).delEntryRow(itementrys, giftIndex);
			size = ((BillFormData) this.getBillData()).getEntryRowData(itementrys).size();
		}
    }
    

    @Override
    protected void beforeQueryF7(SelectDataEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            // Narrows the coupon F7 to coupons usable on this order, priced from fresh item
            // lookups.
            case "ticketid":
                /*
                 * 优惠券查询：1、已绑定用户（通过手机号码绑定），2、尚未使用的优惠券
                 *       ticketstatus: P,待使用，
                 *       cancelstatus : 作废状态 A：未作废
                 *       enable 启用状态
                 *       status  C  已审核
                 *       starttime < now < endtime
                 */
                //会员id：从session里面拿到当前用户信息
                long memberId = ((ExtBillView) this.getView()).getExtCtx().getMemberId();
                //客户内码
            	JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
            	// The store id comes from the session store.
            	Long customerId = currentStore.getLong("id");
            	BigDecimal totalMemberPrice = BigDecimal.ZERO;
            	String sourceviewId = ((BillFormData) this.getBillData()).getString("sourceviewid");
            	
            	// Opening the coupon list drops gift rows and resets isgift, as choosing a coupon
            	// does.
            	int isgift = ((BillFormData) this.getBillData()).getInt("isgift");
            	if (isgift == 1) {
                	((BillFormData) this.billData).updateValue("isgift", 0);
                	deleteGiftItem();
                }
            	if (sourceviewId != null && sourceviewId.equals("ocpos_itemdetails")) {
            	
	                DynamicObjectCollection enrystGoods = this.getBillData().getEntryRowData("goodslist");
	                // The item-detail path prices only the first row.
	                DynamicObject itemInfo = enrystGoods.get(0);
	                String itemId = itemInfo.getString("itemid");
	                String auxptyId = itemInfo.getString("auxptyid");
	                BigDecimal qty = itemInfo.getBigDecimal("qty");
	                
	                String appendStr = OlstoreUtil.buildItemParamAppendStr();
	                JSONObject result = OlstoreItemHelper.getItemDetail(String.valueOf(customerId), "0", itemId, appendStr);
	                if ("0000".equals(result.get("code").toString()) && result.getJSONArray("data").size() > 0) {
	                    JSONArray dataList = result.getJSONArray("data");
	                    List<JSONObject> products = JSONObject.parseArray(dataList.toJSONString(), JSONObject.class);
	                    JSONObject product = products.size() > 1 ? products.stream().filter(p -> p.getString("itemid").equals(itemId) && p.getString("auxptyid").equals(auxptyId)).findFirst().orElse(null) : products.get(0);
	                    if (product != null) {
	                        BigDecimal memberprice = product.getBigDecimal("memberprice");
	                        totalMemberPrice = totalMemberPrice.add(memberprice.multiply(qty));
	                    }
	                }
            	
            	} else {
            		// The cart path reads cartIds from this event's custom param.
            		String cartIds = event.getCustomParam().getString("cartIds");
                    String[] split = cartIds.split(",");
                    List<Object> cartIdList = new ArrayList<Object>(Arrays.asList(split));
                    DynamicObjectCollection olstoreCartList = OlstoreCartHelper.getOlstoreCartList(cartIdList);
                    for (DynamicObject item : olstoreCartList) {
                        
                        String itemId = item.getString("itemid");
                        String auxptyId = item.getString("auxptyid.id");
                        BigDecimal qty = item.getBigDecimal("qty");
                        JSONObject itemInfo = getItemInfo(itemId, auxptyId, customerId);
                        if (itemInfo != null) {
                        	BigDecimal memberprice = itemInfo.getBigDecimal("memberprice");
                        	totalMemberPrice = totalMemberPrice.add(memberprice.multiply(qty));
                        }
                    }
            	}
                // The goods rows are passed to the ticket helper with the store and member.
                List<DynamicObject> selectEntrys = ((BillFormData) this.getBillData()).getEntryRowData("goodslist");
                /*
                 * 查询优惠卷
                 */
                QFilter qFilter = new QFilter("ticketstatus", "=", "P");
                // Candidates must be pending (P), audited (C), enabled and not cancelled, strictly
                // within their start and end time, of an online-usable type, within the
                // minimum-consumption limit and owned by the current member.
                qFilter.and("status", "=", "C");
                qFilter.and("enable", "=", "1");
                qFilter.and("cancelstatus", "=", "A");
                //时间校验
                Date dtNow = TimeServiceHelper.now();
                qFilter.and("starttime", "<", dtNow);
                qFilter.and("endtime", ">", dtNow);

                qFilter.and("tickettypeid.isonlinestore", "=", Boolean.TRUE);
                // Coupons whose minimum is at most the recomputed total pass, e.g. a total of 120
                // admits minimums of 100 or 120 but not 150.
                qFilter.and("tickettypeid.minconsumeamount", "<=", totalMemberPrice);
                qFilter.and("vipid", "=", memberId);
                

                logger.info("订单确认消费金额：" + totalMemberPrice);
                // The helper takes this filter with the goods rows, store and member and returns
                // ticket ids.
                List<Long> ticketInfoList = OlstoreTicketHelper.getMemberTicketInfo(qFilter, selectEntrys, customerId, memberId,null);

                //过滤优惠券
                QFilter ticketFilter = new QFilter("id", "in", ticketInfoList.toArray());

                // Adds an id-in filter to the F7's own query, so only the returned coupons can be
                // picked.
                event.getQueryFilter().addQFilter(ticketFilter);
                break;
        }


    }
    
	
}
