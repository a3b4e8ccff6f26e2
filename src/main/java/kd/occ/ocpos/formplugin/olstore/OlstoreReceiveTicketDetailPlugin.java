/*
 * Builds the online-store detail page for claiming one electronic coupon scheme, and handles its
 * claim and use buttons. On load, the entry page is read from the request parameters or from
 * cached guide parameters, and controls are hidden according to that entry. The scheme id and the
 * store are then settled while the share link is built, and the scheme details and the member's
 * counts are queried into the bill model. The store id is put into local storage during load so
 * that a later claim click can fall back to it. A successful claim raises the loaded counts in
 * place, records the coupon transfer for broker entries, and refreshes the view.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.business.olstore.OlstoreTicketHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

/**
 * @desc: 线上门店-优惠券领取详情页面
 */
public class OlstoreReceiveTicketDetailPlugin extends ExtBillViewPlugin {

    /**
     * Shared static logger; the page logs the source view, store id, scheme id and share URL as
     * each one is resolved.
     */
    private static Log logger = LogFactory.getLog(OlstoreReceiveTicketDetailPlugin.class);

    /**
     * The steps run in a fixed order. The source view id must be known before initShareUrl, which
     * may replace the scheme id with one from cached guide or broker parameters. Only that
     * returned id is passed to doLoadData, so the detail query follows any override.
     */
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        // 获取单据模型
        DynamicObject receiveTicketDyn = super.onDataLoad(event);
        // 来自何处页面
        String sourceViewId = hideControlBySourceViewId(event);
        // 初始化分享URL
        long schemeID = initShareUrl(event, sourceViewId);
        // 执行数据加载
        return doLoadData(receiveTicketDyn, schemeID, sourceViewId);
    }

    //执行数据加载
    private DynamicObject doLoadData(DynamicObject receiveTicketDyn, long schemeID, String sourceViewId) {
        // 获取会员id
        long vipID = ((ExtBillView) this.getView()).getExtCtx().getMemberId();
        // 根据方案id、会员id查询电子券、电子券详情并返回请求结果
        JSONObject receiveTicketJsonRes = OlstoreTicketHelper.queryReceiveTicketDetail(schemeID, vipID);
        // 请求结果
        if (receiveTicketJsonRes.getBoolean("success")) {
            // Only reached when the query reports success. On failure the model from
            // super.onDataLoad is returned without scheme fields, and no button or panel is
            // toggled.
            JSONObject receiveTicketJson = (JSONObject) receiveTicketJsonRes.get("data");
            // 方案id
            receiveTicketDyn.set("schemeid", receiveTicketJson.getLong("schemeID"));
            // 方案编码
            receiveTicketDyn.set("schemenumber", receiveTicketJson.get("schemeNumber"));
            // 电子券类型id
            receiveTicketDyn.set("tickettypeid", receiveTicketJson.getLong("ticketTypeID"));
            // 电子券类型编码
            receiveTicketDyn.set("tickettypenumber", receiveTicketJson.getString("ticketTypeNumber"));
            // 电子券方案名称
            receiveTicketDyn.set("ticketname", receiveTicketJson.getString("schemeName"));
            // 根据电子券使用方式来控制显示值
            // 优惠券面值/折扣率数值
            String ticketvalue = "";
            // 抵用券-显示面值
            // 折扣券-显示折扣率
            // 礼品券-显示“礼品券”三个字
            switch (receiveTicketJson.getString("usagemode")) {
                // 优惠券
                case "0":
                    // The face value is scaled to two decimals, trailing zeros are dropped and it
                    // is printed without an exponent. For example, 10.50 gives "10.5" and 20.00
                    // gives "20" rather than "2E+1". Only the face-value label stays visible.
                    ticketvalue = receiveTicketJson.getBigDecimal("ticketValue").setScale(2).stripTrailingZeros().toPlainString();
                    ((ExtBillView) view).hide("labelnuq7g", false);
                    ((ExtBillView) view).hide("labeld4pas", true);
                    break;
                // 折扣券
                case "1":
                    // The discount rate is divided by ten with half-up rounding to two places. For
                    // example, 85 gives 8.50, which is shown as "8.5". Only the discount label
                    // stays visible.
                    ticketvalue = receiveTicketJson.getBigDecimal("discountrate").divide(new BigDecimal("10"), 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                    ((ExtBillView) view).hide("labelnuq7g", true);
                    ((ExtBillView) view).hide("labeld4pas", false);
                    break;
                // 礼品券
                case "2":
                    // Gift coupons show a localized text in place of a number, and both value
                    // labels are hidden.
                    ticketvalue = ResManager.loadKDString("礼品券", "OlstoreReceiveTicketDetailPlugin_0", "occ-ocpos-formplugin");
                    ((ExtBillView) view).hide("labelnuq7g", true);
                    ((ExtBillView) view).hide("labeld4pas", true);
                    break;
                // 默认
                default:
                    // Any other or unknown usage mode is formatted and displayed the same way as
                    // mode "0".
                    ticketvalue = receiveTicketJson.getBigDecimal("ticketValue").setScale(2).stripTrailingZeros().toPlainString();
                    ((ExtBillView) view).hide("labelnuq7g", false);
                    ((ExtBillView) view).hide("labeld4pas", true);
                    break;
            }
            // Every branch stores the value as a display string, not as a number.
            receiveTicketDyn.set("ticketvalue", ticketvalue);
            // 会员已领取数量
            receiveTicketDyn.set("viphasreceiveqty", receiveTicketJson.getInteger("vipHasReceiveQty"));
            // 每人可领取数量
            receiveTicketDyn.set("vipgetmaxqty", receiveTicketJson.getInteger("vipGetMaxQty"));
            // 有效期限(天)
            receiveTicketDyn.set("validitydays", receiveTicketJson.getInteger("validityDays"));
            // 领取条件
            receiveTicketDyn.set("condition", receiveTicketJson.getString("ticketApplyTerminal"));
            // 总数量
            receiveTicketDyn.set("totalqty", receiveTicketJson.getInteger("totalQty"));
            // 已分配总数
            receiveTicketDyn.set("hasdistributetotalqty", receiveTicketJson.getInteger("hasDistributeTotalQty"));
            // 有效期起始时间
            receiveTicketDyn.set("startdate", receiveTicketJson.getString("startDate"));
            // 有效期截止时间
            receiveTicketDyn.set("enddate", receiveTicketJson.getString("endDate"));
            // 有效期类型
            receiveTicketDyn.set("validperiodtype", receiveTicketJson.getString("validPeriodType"));
            // 最小消费金额
            receiveTicketDyn.set("minconsume", receiveTicketJson.getBigDecimal("minConsumeAmount").
                    setScale(2).stripTrailingZeros().toPlainString());
            // 最小消费金额
            receiveTicketDyn.set("minconsumeamount", "满" + receiveTicketJson.getBigDecimal("minConsumeAmount").
                    setScale(2).stripTrailingZeros().toPlainString() + "元使用");
            // 使用方式区分优惠券、折扣券、礼品券
            receiveTicketDyn.set("usagemode", receiveTicketJson.getString("usagemode"));

            // This id comes from the response, so it matches the schemeid just written into the
            // model.
            long schemeId = receiveTicketJson.getLong("schemeID");
            // 判断是否领出未使用的票券
            Boolean isOutstandingTicket = OlstoreTicketHelper.isHasOutstandingTicket(schemeId, vipID);
            // 判断是否来自导购赠送
            if (!"guide_givegift".equals(sourceViewId)) {
                // 如果存在未使用的票券则隐藏领取按钮、显示使用按钮
                if (isOutstandingTicket) {
                    ((ExtBillView) this.view).hide("receiveticket", true);
                    ((ExtBillView) this.view).hide("useticket", false);
                } else {
                    ((ExtBillView) this.view).hide("receiveticket", false);
                    ((ExtBillView) this.view).hide("useticket", true);
                }
            }

            // 判断是否领取完成
            boolean isExceedTotalQty = (receiveTicketJson.getInteger("hasDistributeTotalQty") >= receiveTicketJson.getInteger("totalQty"));
            // Both checks unbox Integer fields of the response. For example, a member who has
            // received 1 coupon against a per-member limit of 1 gets the claim button relabelled
            // and disabled, even while total stock remains. This also runs for guide_givegift,
            // where the button is already hidden.
            boolean isExceedVipGetMaxQty = (receiveTicketJson.getInteger("vipHasReceiveQty") >= receiveTicketJson.getInteger("vipGetMaxQty"));
            // 如果已领完则禁用领取按钮
            if (isExceedTotalQty || isExceedVipGetMaxQty) {
                ((ExtBillView) view).updateControlName("receiveticket", "已领完");
                ((ExtBillView) view).disable("receiveticket", true);
            }
            // 控制领取详情页面有效期面板展示哪个控件组件
            String validperiodType = receiveTicketDyn.getString("validperiodtype");
            // Only validperiodtype "B" shows flexpaneldate. Every other value, including null,
            // shows flexpaneltetm3 instead.
            if ("B".equals(validperiodType)) {
                ((ExtBillView) this.view).hide("flexpaneltetm3", true);
                ((ExtBillView) this.view).hide("flexpaneldate", false);
            } else {
                ((ExtBillView) this.view).hide("flexpaneltetm3", false);
                ((ExtBillView) this.view).hide("flexpaneldate", true);
            }

        }
        // This is the same object that super.onDataLoad returned, filled in place.
        return receiveTicketDyn;
    }

    /**
     * 功能：获取来源页面详情
     * 根据来源视图id、参数id获取来源页面信息
     */
    private String getSourceViewId(LoadDataEvent event) {
        // 导购/签约达人助手分享出来的来源视图id
        String sourceViewId = event.getCustomParam().getString("sourceviewid");
        // 如果为空，则说明是直接打开的详情页面,可能来源于导购助手/签约达人助手，需要获取缓存中的参数
        if (StringUtils.isEmpty(sourceViewId)) {
            // 导购助手缓存中的参数id
            String paramId = event.getCustomParam().getString("paramid");
            // When the request carries no sourceviewid, the cached guide parameters stored under
            // paramid are consulted instead.
            JSONObject paramInfo = OlstoreUtil.getGuideParamJSONObject(paramId);
            // 参数信息不为空也需要判断
            if (paramInfo != null) {
                sourceViewId = paramInfo.getString("sourceviewid");
            }
        }
        // If no cached parameters are found, the empty or null id is returned unchanged. Callers
        // therefore compare it only against constants or map null first.
        return sourceViewId;
    }

    /**
     * 功能：初始化分享URL
     */
    private long initShareUrl(LoadDataEvent event, String sourceViewId) {
        //获取会员id
        long vipID = ((ExtBillView) view).getExtCtx().getMemberId();
        //方案 ID
        long schemeID = event.getCustomParam().getLong("billId");
        // 签约达人昵称
        String nickName = event.getCustomParam().getString("nickName");
        // 门店id
        String storeId = "0";
        // 如果是接受导购助手门店的参数，则进行解析获取到签约达人昵称、门店id、来源类型、方案ID、导购id
        if ("guideview".equals(sourceViewId)) {
            // For guideview, billId, nickName and storeid come from the cached parameters rather
            // than from the request, overriding the values read above.
            String paramId = event.getCustomParam().getString("paramid");
            JSONObject paramInfo = OlstoreUtil.getGuideParamJSONObject(paramId);
            if (paramInfo != null) {
                // 方案ID
                schemeID = paramInfo.getLong("billId");
                nickName = paramInfo.getString("nickName");
                // 单据编号
                String billNo = paramInfo.getString("billno");
                // 导购编号 此处是以字符串形式传过来的
                String guideId = paramInfo.getString("guideid");
                // 门店id
                storeId = paramInfo.getString("storeid");
                // 来源类型
                String sourceType = paramInfo.getString("sourcetype");
                // 角色：0：导购，2：签约达人
                String role = paramInfo.getString("role");
                // The click record below gets the member id as a string, along with the cached
                // bill number, guide, store, role and source type. Note that role is passed before
                // sourceType.
                logger.info("编号：" + billNo + "导购员：" + guideId + "门店：" + storeId + "来源类型：" + sourceType + "角色：" + role + "会员：" + vipID);
                // 门店、导购端等都要记录点击率
                OlstoreUtil.regularMarketClick(billNo, guideId, String.valueOf(vipID), storeId, role, sourceType);
            }
        } else if ("guide_givegift".equals(sourceViewId)) {
            // 接收赠送时传递过来的相关参数
            String billNo = event.getCustomParam().getString("billno");
            // For guide_givegift the same values come straight from the request parameters.
            // storeId keeps "0" unless the request's storeid is non-blank.
            String guideId = event.getCustomParam().getString("guideid");
            String giftStoreId = event.getCustomParam().getString("storeid");
            if (StringUtils.isNotBlank(giftStoreId)) {
                storeId = giftStoreId;
            }
            String sourceType = event.getCustomParam().getString("sourcetype");
            String role = event.getCustomParam().getString("role");
            logger.info("礼券赠送编号：" + billNo + "导购员：" + guideId + "门店：" + storeId + "来源类型：" + sourceType + "角色：" + role + "会员：" + vipID);
            OlstoreUtil.regularMarketClick(billNo, guideId, String.valueOf(vipID), storeId, role, sourceType);
        } else if ("brokerview".equals(sourceViewId)) {
            // 增长买手跳过来需要携带门店、方案等相关参数
            String paramId = event.getCustomParam().getString("paramid");
            // brokerview replaces the store, scheme id and nickname from the cached parameters but
            // records no click here. The broker transfer is recorded only after a successful
            // claim, in recordTicketNo.
            JSONObject paramInfo = OlstoreUtil.getGuideParamJSONObject(paramId);
            if (paramInfo != null) {
                storeId = paramInfo.getString("storeid");
                schemeID = paramInfo.getLong("billId");
                // 达人昵称
                nickName = paramInfo.getString("nickName");
            }
        }
        // 分享过来携带的参数
        if (StringUtils.isNotBlank(event.getCustomParam().getString("storeid"))) {
            logger.info("分享过来携带的门店id参数：" + storeId);
            // A non-blank storeid request parameter wins over every branch above. For example, a
            // shared link carrying storeid=123 yields 123 even after guideview parsing. The log
            // line above prints the value from before this override.
            storeId = event.getCustomParam().getString("storeid");
        }
        // 导购助手跳过来携带的参数
        logger.info("导购助手跳过来携带的门店id参数：" + storeId);
        // 此处主要定位到分享过来携带的门店id
        ((ExtBillView) this.view).putLocalStorage("branchId", storeId);
        // 如果是达人助手会携带门店参数过来，充当默认门店信息
        DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(Long.parseLong(storeId));
        // The current store is set only when a store record is found and both its id and name are
        // non-blank. Otherwise the page keeps whatever current store it had.
        if (storeInfo != null) {
            String storeName = storeInfo.getString("name");
            if (StringUtils.isNotBlank(storeId) && StringUtils.isNotBlank(storeName)) {
                // The current store is saved as a JSON string holding only id and name.
                JSONObject storeJson = new JSONObject();
                storeJson.put("id", storeId);
                storeJson.put("name", storeName);
                OlstoreUtil.setCurrentStore((ExtDynamicView) this.view, storeJson.toJSONString());
            }
        }
        // The share title is the nickname followed by this localized text. The share image is the
        // file server URL followed by the ticketstyle value of the scheme's coupon type.
        String title = ResManager.loadKDString("给你分享优惠好券，不要错过啦", "OlstoreReceiveTicketDetailPlugin_0", "occ-ocpos-formplugin");
        // 电子券分享图片
        // 根据方案 ID 查询发券方案表并返回电子券类型
        DynamicObject issueSchemeInfo = BusinessDataServiceHelper.loadSingle(schemeID, "ocdbd_issuescheme");
        // The issue scheme is loaded by the possibly overridden schemeID, so the share image
        // follows the same scheme as the details shown.
        DynamicObject ticketTypeInfo = DynamicObjectUtils.getDynamicObject(issueSchemeInfo, "tickettypeid");
        // 根据电子卷类型获取电子券展示皮肤并返回
        String ticketStyle = DynamicObjectUtils.getString(ticketTypeInfo, "ticketstyle");
        String pic = PictureUtil.getFileServerUrl() + ticketStyle;
        ((ExtBillView) this.view).initShareUrl("giftticket", getShareUrl(schemeID,storeId), nickName + title, pic);
        logger.info("OlstoreReceiveTicketDetailPlugin_onDataLoad_schemeId=" + schemeID);
        // Returned so that onDataLoad queries details for the id actually resolved here.
        return schemeID;
    }
    //构造分享URL
    private String getShareUrl(long schemeId,String storeId) {
        // The link opens this detail view with giftticket as its source, carrying billId and
        // storeid. initShareUrl reads these back as request parameters when the link is opened.
        Map<String, Object> paramMap = OlstoreUtil.buildFromToViewMap("giftticket", "ocpos_receiveticket_detail");
        paramMap.put("billId", schemeId);
        paramMap.put("storeid", storeId);
        String url = OlstoreUtil.buildShareUrl(paramMap);
        logger.info("OlstoreReceiveTicketDetailPlugin_getShareUrl_url=" + url);
        return  url;
    }

    //根据源视图id设置展示控件
    private String hideControlBySourceViewId(LoadDataEvent event) {
        // 导购/签约达人助手分享出来的来源编号
        String sourceViewId = getSourceViewId(event);
        // 控制不同入口进来的详情页面展示效果
        switch (sourceViewId == null ? "" : sourceViewId) {
            // A null id was mapped to an empty string above, because switching on a null String
            // throws NullPointerException. Such ids, like any unlisted id, fall to the default
            // case and leave the controls untouched. The four entries listed here hide the gift
            // button.
            case "giftticket":
            case "guideview":
            case "row_panel":
            case "brokerview":
                ((ExtBillView) this.view).hide("giftticket", true);
                break;
            // The guide gift entry hides the claim button and shows the gift button. doLoadData
            // then skips its claim/use toggling for this id.
            case "guide_givegift":
                ((ExtBillView) this.view).hide("receiveticket", true);
                ((ExtBillView) this.view).hide("giftticket", false);
                break;
            default:
                break;
        }
        logger.info("OlstoreReceiveTicketDetailPlugin_onDataLoad_sourceViewId=" + sourceViewId);
        // Returns the resolved id, possibly null, for use by initShareUrl and doLoadData.
        return sourceViewId;
    }

    @Override
    protected void onClick(ClickEvent event) {
        // 控件id
        String eventId = event.getId();
        // 获取会员id
        long vipID = ((ExtBillView) this.getView()).getExtCtx().getMemberId();
        // The control id selects the action. Every click, handled or not, is passed on to
        // super.onClick at the end.
        switch (eventId) {
            // 领取
            case "receiveticket": {
                //没有门店的话获取默认门店
                long branchId = OlstoreUtil.getStoreId(event);
                // The store id falls back in order: the store from the event, then the branchId
                // put into local storage during load, then the default store. A zero at each step
                // means not found.
                logger.info("缓存的门店id：" + branchId);
                if (branchId == 0) {
                    SimpleMap<String, Object> localStorage = event.getLocalStorage();
                    // This is the value initShareUrl stored, which may be the default "0", in
                    // which case the default store is used.
                    branchId = localStorage.getLong("branchId");
                    logger.info("导购助手放入缓存的门店id：" + branchId);
                }
                if (branchId == 0) {
                    //默认门店  小程序  公众号
                    DynamicObject defaultStore = OlstoreStoreInfoHelper.getDefaultStore();
                    // The claim is made against the default store's id when neither earlier source
                    // gave one.
                    branchId = defaultStore.getLong("id");
                    logger.info("礼券默认门店id：" + branchId);
                }
                // The member id and resolved store go to the claim service; the button state and
                // counts are updated only after it reports success.
                receiveTicket(vipID, branchId, event);
                break;
            }
            // 使用
            case "useticket": {
                // 获取方案id
                long schemeId = ((BillFormData) this.billData).getLong("schemeid");
                // 根据方案id、用户id查询票券信息主键id
                long ticketId = OlstoreTicketHelper.getTicketInfoIdByschemeId(schemeId, vipID);
                // 跳转至票券使用界面
                OpenParam ticketItemSearchView = new OpenParam();
                // Opens the ticket item search view in a new window, passing the ticket found for
                // this scheme and member as the string parameter ticketId.
                ticketItemSearchView.setTarget(OpenParam.OpenTarget.NewWindow);
                ticketItemSearchView.setViewId("ocpos_ticketitem_search");
                ticketItemSearchView.setShowTitle(Boolean.TRUE);
                ticketItemSearchView.addCustomParam("ticketId", String.valueOf(ticketId));
                ((ExtBillView) this.getView()).showView(ticketItemSearchView);
                break;
            }
            // 赠送
            case "giftticket":
            // giftticket has no local handling here and is left entirely to super.onClick.
            default:
                break;
        }
        super.onClick(event);
    }

    /**
     * 功能：领取电子券并刷新页面
     * 处理逻辑：
     * 1. 调用领取电子券接口
     * 返回结果：成功
     * 1. 设置已领取电子券数量
     * 2. 如果领取电子券数量等于或者超过限领数量或总量，禁用领取按钮
     * 3. 显示领取成功提示信息
     * 返回结果：失败
     * 1. 显示接口返回的错误信息
     */
    private void receiveTicket(long vipID, long branchId, ClickEvent event) {
        // The counts are read from the bill's data object, which still holds the values loaded by
        // doLoadData, so the checks below add one for the claim just made. For example,
        // viphasreceiveqty 2 with vipgetmaxqty 3 gives 3 >= 3 and disables the button. The ticket
        // id is looked up only after a successful claim and is passed to recordTicketNo before the
        // view refreshes.
        DynamicObject receiveTicketDyn = ((BillFormData) this.getBillData()).getDataObject();
        // 方案id
        long schemeID = receiveTicketDyn.getLong("schemeid");
        // 调用领取电子券接口
        JSONObject jsonRes = OlstoreTicketHelper.receiveTicket(vipID, schemeID, branchId);
        // 如果从接口返回结果：成功
        if (jsonRes.getBoolean("success")) {
            // 会员已领取的数量+1 >= 每人限领数量
            boolean isExceedVipGetMaxQty = ((receiveTicketDyn.getInt("viphasreceiveqty") + 1) >= receiveTicketDyn.getInt("vipgetmaxqty"));
            // 已分发数量+1 >= 总数量
            boolean isExceedTotalQty = ((receiveTicketDyn.getInt("hasdistributetotalqty") + 1) >= receiveTicketDyn.getInt("totalqty"));
            ((BillFormData) this.billData).updateValue("viphasreceiveqty", receiveTicketDyn.getInt("viphasreceiveqty") + 1);
            ((BillFormData) this.billData).updateValue("hasdistributetotalqty", receiveTicketDyn.getInt("hasdistributetotalqty") + 1);

            // 如果已达到每人限领数量或总量则禁用领取按钮
            if (isExceedVipGetMaxQty || isExceedTotalQty) {
                ((ExtBillView) view).updateControlName("receiveticket", "已领完");
                ((ExtBillView) view).disable("receiveticket", true);
            }
            // 根据方案id、会员id查询电子券主键id
            long ticketId = OlstoreTicketHelper.getTicketInfoIdByschemeId(schemeID, vipID);
            // 导购助手在领取券后需记录票券的流转和拥有情况
            recordTicketNo(ticketId, event);
            ((ExtBillView) this.view).showMessage("领取成功。");
            ((ExtBillView) this.view).refresh();
        } else {
            ((ExtBillView) this.view).showMessage(jsonRes.getString("message"));
        }

    }

    // 记录票券流转
    private void recordTicketNo(Long ticketId, ClickEvent event) {
        // 获取来源单据
        String sourceViewId = event.getCustomParam().getString("sourceviewid");
        // The source view is resolved the same way as in getSourceViewId, but from the click
        // event's request parameters.
        if (StringUtils.isEmpty(sourceViewId)) {
            String paramId = event.getCustomParam().getString("paramid");
            JSONObject paramInfo = OlstoreUtil.getGuideParamJSONObject(paramId);
            if (paramInfo != null) {
                sourceViewId = paramInfo.getString("sourceviewid");
            }
        }
        logger.info("OlstoreReceiveTicketDetailPlugin:sourceViewId===>" + sourceViewId);
        // 如果是签约达人助手领取的电子券详情，需调用券流转接口
        if ("brokerview".equals(sourceViewId)) {
            // Only brokerview claims reach the transfer API. The claimed ticket's number is loaded
            // and sent along with the cached bill number, guide, store, source type and role.
            // Nothing is recorded if the cached parameters are missing.
            DynamicObject ticket = BusinessDataServiceHelper.loadSingle(ticketId, "ocdbd_ticketinfo");
            String ticketNo = DynamicObjectUtils.getString(ticket, "number");
            String paramId = event.getCustomParam().getString("paramid");
            JSONObject paramInfo = OlstoreUtil.getGuideParamJSONObject(paramId);
            if (paramInfo != null) {
                logger.info("OlstoreReceiveTicketDetailPlugin:sourceViewId===>" + paramInfo);
                //单据编号
                String billNo = paramInfo.getString("billno");
                // 导购编号 此处是以字符串形式传过来的
                String guideId = paramInfo.getString("guideid");
                // 门店id
                String storeId = paramInfo.getString("storeid");
                // 来源类型
                String sourceType = paramInfo.getString("sourcetype");
                // 角色：0：导购，2：签约达人
                String role = paramInfo.getString("role");
                // Unlike regularMarketClick, this call takes sourceType before role.
                OlstoreUtil.recordTicketNoApi(ticketNo, billNo, guideId, storeId, sourceType, role);
            }
        }
    }
}
