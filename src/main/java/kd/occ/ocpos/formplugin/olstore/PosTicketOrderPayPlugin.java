/*
 * Drives the purchase page for an online invitation's ticket types. onDataLoad copies member,
 * guide, invitation id and activity type from the custom params into billData, which every later
 * handler reads back. It then fills the tickettypelist entry from the invitation's ticket types.
 * Row selection and quantity edits recompute totalamount through countTotalAmount. Clicking
 * settleaccount first rejects members who already joined the invitation and throttles repeated
 * clicks through a distributed cache. It then prices the selected types, passes the order to
 * OlstoreTicketHelper.afterTicketPaySuccess and opens the resulting bill. For the CASHORGIFTTICKET
 * activity type, pricing uses the invitation's tickettotalprice; for other types, it uses each
 * type's saleamount.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.OlinvitationHelper;
import kd.occ.ocbase.common.enums.ActivityTypeEnum;
import kd.occ.ocbase.common.enums.ticket.TicketUsageModeEnum;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.BigDecimalUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocpos.business.olstore.OlstoreTicketHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

/**
 * @description 仙券支付
 */
public class PosTicketOrderPayPlugin extends ExtListViewPlugin implements IBillWebApiPlugin {
    /**
     * Distributed cache shared by all instances. onClick keeps its click-throttling keys here.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ocpos-olstore-cache");
    private final static int WAIKTING_SECONDS = 15;
    private static Log logger = LogFactory.getLog(PosTicketOrderPayPlugin.class);
    private static final int MIN_CLICK_DELAY_TIME = 8000;
    private static final String cid_activitytype = "activitytype";
    private static final String ASYN_POSTICKETPAY = "asynPosTicketPay";

    private static final String cid_tickettypelist = "tickettypelist";//分录
    private static final String cid_thumbnail = "thumbnail";
    private static final String cid_ticketname = "ticketname";
    private static final String cid_retailprice = "retailprice";
    private static final String cid_retailpricename = "retailpricename";
    private static final String cid_ticketvalue = "ticketvalue";
    private static final String cid_currency = "currency";//币别
    private static final String cid_ticketvaluename = "ticketvaluename";
    private static final String cid_qty = "qty";//张数
    private static final String cid_billno = "billno";
    private static final String cid_tickettypeid = "tickettypeid";
    private static final String cid_invitationtype = "invitationtype";
    private static final String cid_olinvitationid = "olinvitationid";
    private static final String cid_amount = "amount";//价格
    private static final String cid_name = "name";

    /**
     * Always returns a failed ApiResult carrying a localized message, whatever params are passed.
     */
    public ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.fail(ResManager.loadKDString("回调通知异常。", "MiniPayApiService_3", "occ-ocdbd-webapi", new Object[0]));
    }

    @Override
    public ListDataSet<?> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);
        // olinvitationid must be a numeric string: getOlinvitationById parses it with
        // Long.parseLong, which throws if it is missing or not numeric.
        String olinvitationId = event.getCustomParam().getString("olinvitationid");
        String activityType = event.getCustomParam().getString(cid_activitytype);
        logger.info("预存券下单onDataLoad：olinvitationId：" + olinvitationId + ", activityType:" + activityType);
        ((ListFormData) this.billData).updateValue("memberid", event.getCustomParam().getString("memberid"));
        ((ListFormData) this.billData).updateValue("guideid", event.getCustomParam().getString("guideid"));
        ((ListFormData) this.billData).updateValue(cid_olinvitationid, olinvitationId);
        ((ListFormData) this.billData).updateValue(cid_invitationtype, activityType);
        ((ListFormData) this.billData).updateValue("totalamount", BigDecimal.ZERO);
        DynamicObjectCollection pageData = getOlinvitationById(olinvitationId, activityType);
        if (pageData.size() == 0) {
            ((ExtListView) this.view).hide("cart_none_panel", false);
            ((ExtListView) this.view).hide(cid_tickettypelist, true);
        } else {
            ((ExtListView) this.view).hide("cart_none_panel", true);
            ((ExtListView) this.view).hide(cid_tickettypelist, false);
        }
        if (pageData != null && pageData.size() > 0) {
            listDataSet.setRows(pageData);
        }
        return listDataSet;
    }

    /**
     * 获取预存券下单礼券信息
     */
    private DynamicObjectCollection getOlinvitationById(String olinvitationId, String invitationType) {
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        DynamicObject olinvitation = OlinvitationHelper.getOlinvitationById(Long.parseLong(olinvitationId));
        ((ListFormData) this.billData).updateValue(cid_name, olinvitation.getString("name"));
        DynamicObjectCollection tickettypeentry = olinvitation.getDynamicObjectCollection("tickettypeentry");
        for (int i = 0; i < tickettypeentry.size(); i++) {
            DynamicObject entryData = ((ListFormData) this.getBillData()).createNewEntryDynamicObject(cid_tickettypelist);
            DynamicObject ticketType = tickettypeentry.get(i);
            entryData.set(cid_ticketname, ticketType.getString("tickettypeid.name"));
            // Trailing zeros are removed without scientific notation. For example, 100.00 becomes
            // "100" and 12.50 becomes "12.5".
            entryData.set(cid_ticketvalue, ticketType.getBigDecimal("tickettypeid.ticketvalue").stripTrailingZeros().toPlainString());
            // For item-convert ticket types, the row hides its value, currency and value-label
            // fields, since the face value is not shown for them.
            if (TicketUsageModeEnum.ITEM_CONVERT.getName().equals(ticketType.getString("tickettypeid.usagemode"))) {
                ((ExtListView) this.view).hide("ticketvalue", true, i);
                ((ExtListView) this.view).hide(cid_currency, true, i);
                ((ExtListView) this.view).hide(cid_ticketvaluename, true, i);
            } else {
                ((ExtListView) this.view).hide("ticketvalue", false, i);
                ((ExtListView) this.view).hide(cid_currency, false, i);
                ((ExtListView) this.view).hide(cid_ticketvaluename, false, i);
            }
            // The row id is the ticket type id. onClick looks up the type's price in priceMap by
            // this id.
            entryData.set("id", ticketType.getString("tickettypeid.id"));
            // Every row starts with a quantity of one.
            entryData.set(cid_qty, BigDecimal.ONE);

            // One load per row fetches the ticket type's style. A blank style falls back to the
            // bundled default image.
            DynamicObject ticketTypeDyn = BusinessDataServiceHelper.loadSingle(ticketType.getString("tickettypeid.id"), "ocdbd_ticketstype");
            String ticketstyle = ticketTypeDyn.getString("ticketstyle");
            if (StringUtils.isNotBlank(ticketstyle)) {
                entryData.set(cid_thumbnail, ticketstyle);
            } else {
                entryData.set(cid_thumbnail, "/static/image/olstore/ticketstyle.png");
            }
            // For activity types other than CASHORGIFTTICKET, each row gets its own billno
            // (billno0, billno1, …) and its saleamount. For CASHORGIFTTICKET, all rows share
            // "billno" and carry the invitation's tickettotalprice.
            if (!invitationType.equals(ActivityTypeEnum.CASHORGIFTTICKET.getValue())) {
                entryData.set(cid_billno, cid_billno + i);
                entryData.set(cid_amount, ticketType.getBigDecimal("saleamount"));
            } else {
                entryData.set(cid_billno, cid_billno);
                entryData.set(cid_amount, olinvitation.getBigDecimal("tickettotalprice"));
            }
            entryList.add(entryData);
        }
        return entryList;
    }

    @Override
    protected void onRowSelected(SelectAllEvent event) {
        // If rows are selected, the total is recomputed and the method returns without calling
        // super. Super runs only after the total is reset to zero for an empty selection.
        DynamicObjectCollection selectdata = ((ListFormData) this.getBillData()).getEntryRowData(cid_tickettypelist, event.getSelections());
        if (selectdata != null && selectdata.size() > 0) {
            countTotalAmount(selectdata);
            return;
        }
        ((ListFormData) this.billData).updateValue("totalamount", BigDecimal.ZERO);
        super.onRowSelected(event);
    }

    /**
     * For activity types other than CASHORGIFTTICKET, the total is the sum of amount × qty over
     * the given rows; for example, 20×2 plus 15×1 gives 55. For CASHORGIFTTICKET, each pass
     * replaces the total with the current selected row's amount × qty, so the result is that one
     * product however many rows are passed.
     */
    private void countTotalAmount(List<DynamicObject> selectedArray) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        String invitationType = ((ListFormData) this.billData).getString(cid_invitationtype);
        for (DynamicObject object : selectedArray) {
            if (!invitationType.equals(ActivityTypeEnum.CASHORGIFTTICKET.getValue())) {
                BigDecimal amount = object.getBigDecimal(cid_amount);
                BigDecimal qty = object.getBigDecimal(cid_qty);
                totalAmount = totalAmount.add(amount.multiply(qty));
            } else {
                BigDecimal amount = ((ListFormData) this.getBillData()).getCurrentSelectedRowData().getBigDecimal(cid_amount);
                BigDecimal qty = ((ListFormData) this.getBillData()).getCurrentSelectedRowData().getBigDecimal(cid_qty);
                totalAmount = amount.multiply(qty);
            }
        }
        ((ListFormData) this.getBillData()).updateValue("totalamount", totalAmount);
    }

    @Override
    protected void onDataChange(DataChangeEvent event) {
        String eventId = event.getId();
        int row;
        switch (eventId) {
            // A quantity edit also selects the edited row. The total is recomputed only when the
            // event param carries selections.
            case cid_qty:
                row = event.getRow();
                ((ExtListView) this.view).setRowSelection(cid_tickettypelist, row, true);
                DynamicObject currentRow = ((ListFormData) this.getBillData()).getEntryRowData(cid_tickettypelist, row);
                BigDecimal qty = BigDecimalUtil.toBigDecimal(event.getValue());
                Map<String, List<Map>> selections = (Map) event.getEventParam().get("selections");
                if (selections != null && selections.size() > 0) {
                    List<Map> selectMap = (List) selections.get(cid_tickettypelist);
                    List<DynamicObject> selectEntry = new ArrayList<>();

                    for (Map select : selectMap) {
                        // row is reused as the loop variable. Each entry is compared with the
                        // edited row index from the event.
                        row = Integer.parseInt(select.get("row").toString());
                        if (row != event.getRow()) {
                            selectEntry.add(((ListFormData) this.getBillData()).getEntryRowData(cid_tickettypelist, row));
                        } else {
                            // The edited row gets the event's new quantity before summing, so the
                            // total reflects the value just typed.
                            currentRow.set(cid_qty, qty);
                            selectEntry.add(currentRow);
                        }
                    }
                    this.countTotalAmount(selectEntry);
                }
                break;
            default:
                break;
        }
        // Super runs for every changed field, after the quantity handling.
        super.onDataChange(event);
    }

    @Override
    protected void onClick(ClickEvent event) {
        //门店信息
        JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
        // The current store's id is used as customerId, which is logged and passed to the payment
        // helper.
        Long customerId = currentStore.getLong("id");
        Long memberId;
        String eventId = event.getId();
        logger.info("认筹邀约门店id：" + customerId);
        switch (eventId) {
            case "settleaccount":
                long olinvitationId = ((ListFormData) this.billData).getLong(cid_olinvitationid);
                String invitationType = ((ListFormData) this.billData).getString(cid_invitationtype);
                DynamicObject olinvitation = OlinvitationHelper.getOlinvitationById(olinvitationId);
                String suMemberId = ((ListFormData) this.billData).getString("memberid");

                // A member id stored in billData from the custom params takes precedence over the
                // logged-in member.
                memberId = StringUtils.isNotBlank(suMemberId) ? Long.parseLong(suMemberId) : ((ExtListView) this.getView()).getExtCtx().getMemberId();
                // An existing publish bill for this invitation and member stops the purchase with
                // a toast, so each member can join an invitation only once.
                QFilter publishFilter = new QFilter("olinvitateid.id", "=", olinvitationId);
                publishFilter.and("entryentity.ticketid.vipid", "=", memberId);
                DynamicObjectCollection publishDynArr = QueryServiceHelper.query("ocgcm_ticketspublish", "id,billstatus,billno,entryentity.ticketid.id,entryentity.ticketid.ticketstatus", publishFilter.toArray());
                if (publishDynArr != null && publishDynArr.size() > 0) {
                    ((ExtListView) this.view).showMessage("您已参与该认筹邀约活动。", MessageBoxType.Toast);
                    return;
                }
                // Two throttling keys are used. The per-member key has a timeout of 4 and blocks
                // with a toast. The member-plus-invitation key has a timeout of 30 and blocks
                // silently. The second key is plain concatenation, so member 12 and invitation 345
                // give "12345".
                String olinvitationIdKey = String.valueOf(memberId) + String.valueOf(olinvitationId);
                String memberIdKey = "PosTicketOrderPayPlugin_payMoneyKey" + memberId;
                if (CACHE.contains(memberIdKey)) {
                    ((ExtListView) this.view).showMessage("请勿频繁点击", MessageBoxType.Toast);
                    return;
                } else {
                    CACHE.put(memberIdKey, memberIdKey, 4);
                    if (CACHE.contains(olinvitationIdKey)) {
                        return;
                    }
                    CACHE.put(olinvitationIdKey, olinvitationIdKey, 30);
                    // Rows for pricing come from the event selections. The rows passed to the
                    // helper are rebuilt separately from selectionRowIds.
                    DynamicObjectCollection ticketTypes = ((ListFormData) this.getBillData()).getEntryRowData(cid_tickettypelist, event.getSelections());
                    List<Integer> selectionRowIds = event.getSelectionRowIds();
                    if (ticketTypes != null && ticketTypes.size() != 0) {
                        // Prices come from the invitation's ticket-type entries, keyed by type id,
                        // not from the amount field shown on the rows.
                        Map<String, BigDecimal> priceMap = new HashMap(10);
                        DynamicObjectCollection tickettypeentry = olinvitation.getDynamicObjectCollection("tickettypeentry");
                        for (int i = 0; i < tickettypeentry.size(); i++) {
                            DynamicObject ticketType = tickettypeentry.get(i);
                            priceMap.put(ticketType.getString(cid_tickettypeid + ".id"), ticketType.getBigDecimal("saleamount"));
                        }

                        BigDecimal totalrealamount = BigDecimal.ZERO;
                        // For CASHORGIFTTICKET, the whole invitation price applies. Otherwise the
                        // total adds one saleamount per selected type and does not read the row
                        // quantity; for example, types priced 30 and 20 give 50.
                        if (invitationType.equals(ActivityTypeEnum.CASHORGIFTTICKET.getValue())) {
                            totalrealamount = olinvitation.getBigDecimal("tickettotalprice");
                        } else {
                            for (DynamicObject object : ticketTypes) {
                                BigDecimal amount = priceMap.get(object.getString("id"));
                                // A selected type with no configured price stops the click with a
                                // toast. Both cache keys set above stay until their timeouts pass.
                                if (amount == null) {
                                    ((ExtListView) this.view).showMessage("该礼券没有配置价格。", MessageBoxType.Toast);
                                    return;
                                }
                                totalrealamount = totalrealamount.add(amount);
                            }
                        }
                        String guideId = ((ListFormData) this.billData).getString("guideid");
                        JSONObject paramJson = new JSONObject();
                        paramJson.put("memberId", memberId);
                        paramJson.put("suMemberId", suMemberId);
                        paramJson.put("guideId", guideId);
                        paramJson.put("olinvitationId", olinvitationId);
                        paramJson.put("customerId", customerId);
                        paramJson.put("totalrealamount", totalrealamount);
                        long startTime = System.currentTimeMillis();
                        // The helper receives the parameters and the selected rows, and its result
                        // must contain billId. How long the call took is logged in milliseconds.
                        JSONObject result = OlstoreTicketHelper.afterTicketPaySuccess(paramJson, this.getTicketType(selectionRowIds));
                        logger.info("认筹邀约支付耗时afterTicketPaySuccess：" + (System.currentTimeMillis() - startTime) + " 毫秒");

                        OpenParam openParam = new OpenParam();
                        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                        openParam.setShowTitle(Boolean.TRUE);
                        openParam.setViewId("ocpos_ticketorder_info");
                        String billId = result.getString("billId");
                        openParam.addCustomParam("billId", billId);
                        // The detail view opens in a new window with a title and without history,
                        // keyed by the new bill id.
                        openParam.setEnabelHistory(false);
                        ((ExtListView) this.view).showView(openParam);
                    } else {
                        ((ExtListView) this.view).showMessage("请勾选需购买的礼券。");
                        return;
                    }
                }
                break;
            case "thumbnail":
            default:
                break;
        }

        super.onClick(event);
    }


    /**
     * Maps row indices to entry rows in the given order. A null list yields an empty collection.
     */
    private DynamicObjectCollection getTicketType(List<Integer> selectionRowIds) {
        if (selectionRowIds != null) {
            DynamicObjectCollection result = new DynamicObjectCollection();
            for (Integer row : selectionRowIds) {
                DynamicObject entryRowData = ((ListFormData) this.getBillData()).getEntryRowData(cid_tickettypelist, row.intValue());
                result.add(entryRowData);
            }
            return result;
        }
        return new DynamicObjectCollection();
    }

    /**
     * Fills the given JSON in place with ids read from billData, the store, trade numbers, amount
     * and pay way. Here memberId always comes from the context, never from billData.
     */
    private void putCacheFactory(JSONObject paramJson, Long customerId, String outTradeNo, String tradeNo, String totalrealamount, long payWay) {
        long memberId = ((ExtListView) this.view).getExtCtx().getMemberId();
        String suMemberId = ((ListFormData) this.billData).getString("memberid");
        String guideId = ((ListFormData) this.billData).getString("guideid");
        long olinvitationId = ((ListFormData) this.billData).getLong(cid_olinvitationid);

        paramJson.put("memberId", memberId);
        paramJson.put("suMemberId", suMemberId);
        paramJson.put("guideId", guideId);
        paramJson.put("olinvitationId", olinvitationId);
        paramJson.put("customerId", customerId);
        paramJson.put("outTradeNo", outTradeNo);
        paramJson.put("tradeNo", tradeNo);
        paramJson.put("totalrealamount", totalrealamount);
        paramJson.put("payWay", payWay);
    }
}
