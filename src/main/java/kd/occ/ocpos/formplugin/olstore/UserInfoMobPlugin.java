/*
 * Builds the online store's mobile personal page. After data load it shows the member's avatar and
 * name, or a login prompt when no member is signed in. For a signed-in member with a current
 * store, it also loads recommended items into the "recomitemlist" entry. afterBindData hides the
 * exit panel for anonymous visitors. onClick maps control ids to other views opened in new
 * windows, logs out on "exit", and for a recommended-item row either opens the item detail or adds
 * one unit to the cart. addCart reads the "customerid" value that afterDataLoad stored, so it
 * relies on that load step having run.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreCartHelper;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.common.enums.RecomItemTypeEnum;
import kd.occ.ocpos.common.util.OlstoreUtil;

/**
 * @Description 首页-个人页面动态表单插件
 */
public class UserInfoMobPlugin extends ExtBillViewPlugin {

    /**
     * Form field keys written at the end of afterDataLoad; the same strings also arrive as click
     * ids in onClick and open account settings.
     */
    private static final String node_username = "username";
    private static final String node_userimage = "userimage";

    protected static Log logger = LogFactory.getLog(UserInfoMobPlugin.class);

    @Override
    public void afterDataLoad(LoadDataEvent event) {
        // The parent's onDataLoad runs first, and its returned object is not used here.
        super.onDataLoad(event);

        ExtWebContext ext = ((ExtBillView) getView()).getExtCtx();
        // A member id of 0 is treated as no signed-in member, both here and in afterBindData.
        long memberId = ext.getMemberId();

        // These defaults stay when no member is signed in or the WeChat lookup gives no usable
        // data.
        String userImage = "/static/image/olstore/user_pic.png";
        String userName = "点击登录账户";
        if(memberId != 0){
            // The WeChat user info is looked up with the appid from the store configuration and
            // the current member id.
            DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
            String appId = olstoreCogInfo.getString("appid");
            JSONObject jsonObject = OlstoreMemberHelper.queryWechatUserInfo(appId, memberId);
            // Only a response whose code is 0 replaces the defaults; any other code keeps the
            // placeholder image and the login prompt.
            if(jsonObject != null && jsonObject.getInteger("code").intValue() == 0) {
                JSONObject userInfo = jsonObject.getJSONObject("data");
                if (userInfo != null) {
                    // Both values are overwritten from "data" as returned, even if either field is
                    // absent.
                    userImage = userInfo.getString("avatarUrl");
                    userName = userInfo.getString("name");
                }
            }
        }

        JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
        // Recommendations need both a current store and a positive member id; otherwise the
        // recommendation panel is hidden.
        if(currentStore != null && memberId > 0) {
            // The store id is saved as "customerid" in the form data, because addCart later reads
            // it back from there.
            Long customerId = currentStore.getLong("id");
            ((BillFormData) billData).updateValue("customerid", customerId);
            initItemRecom(customerId);
        }else{
            ((ExtBillView) view).hide("recompanel", true);
        }


        ((BillFormData) billData).updateValue(node_userimage, userImage);
        ((BillFormData) billData).updateValue(node_username, userName);
    }

    /**
     * 商品推荐信息
     *
     */
    private void initItemRecom(long customerId){
        // Fetches the recommendation list for the "my info" recommendation type; a null result
        // hides the panel.
        JSONObject result = OlstoreConfigHelper.getItemRecomList(customerId, RecomItemTypeEnum.RECOMITEM_MYINFO.getValue());
        if(result != null) {
            JSONArray itemRecomList = result.getJSONArray("itemRecomList");
            // The panel is shown only when at least one item came back, and its title comes from
            // "operatingsubject".
            if (itemRecomList != null && itemRecomList.size() > 0) {
                ((BillFormData) billData).updateValue("recompanelname", result.getString("operatingsubject"));

                // Each JSON item becomes one new "recomitemlist" row, in the same order as the
                // returned array.
                for (int i = 0; i < itemRecomList.size(); i++) {
                    JSONObject itemRecom = itemRecomList.getJSONObject(i);

                    DynamicObject dataObject = ((BillFormData) getBillData()).createNewEntryDynamicObject("recomitemlist");
                    dataObject.set("recomitemid", itemRecom.getLong("itemid"));
                    dataObject.set("recomauxptyid", itemRecom.getLong("auxptyid"));
                    dataObject.set("recomspuid", itemRecom.getLong("spuid"));
                    dataObject.set("recomunitid", itemRecom.getLong("unitid"));
                    dataObject.set("recombarcodeid", itemRecom.getLong("barcodeid"));
                    dataObject.set("recomitemname", itemRecom.getString("itemname"));
                    // The stored thumbnail path is turned into a server picture URL before it goes
                    // into the row.
                    dataObject.set("recomitemthumbnail", PictureUtil.getServerPictureUrl(itemRecom.getString("thumbnail")));
                    // The price shown is the item's "minmemberprice".
                    dataObject.set("recomitemprice", itemRecom.getBigDecimal("minmemberprice"));

                    ((BillFormData) getBillData()).addEntryRow("recomitemlist", dataObject);
                }
                ((ExtBillView) view).hide("recompanel", false);
            }else{
                ((ExtBillView) view).hide("recompanel", true);
            }
        }else{
            ((ExtBillView) view).hide("recompanel", true);
        }
    }

    @Override
    public void afterBindData(LoadDataEvent event) {
        // After binding, the exit panel is hidden exactly when memberId is 0 and shown otherwise.
        super.afterBindData(event);

        ExtWebContext ext = ((ExtBillView) getView()).getExtCtx();
        long memberId = ext.getMemberId();

        ((ExtBillView) view).hide("exitpanel", memberId == 0);
    }

    @Override
    protected void onClick(ClickEvent event) {

        ((ExtBillView) getView()).getExtCtx();
        // This first OpenParam is used only by the account-setting branch; every other branch
        // builds a fresh one.
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);

        String eventId = event.getId();
        switch (eventId){
            case "username":
            case "userimage":
            case "edituserinfo":
                openParam.setViewId("ocpos_accountsetting");
                ((ExtBillView) getView()).showView(openParam);
                break;
            case "allorderbtn":
            case "orderall":
            case "status_a":
            case "status_b":
            case "status_c":
            case "complete_d":
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_orderlistm");
                // The status is the part after the underscore, in upper case. For example,
                // "status_a" splits into "status" and "a" and sends "A", and "complete_d" sends
                // "D". The two all-order ids open the list with no status param.
                if(!"allorderbtn".equals(eventId) && !"orderall".equals(eventId)){
                    // 订单状态取事件id下划线后的部分
                    openParam.addCustomParam("status", eventId.split("_")[1].toUpperCase());
                }
                ((ExtBillView) getView()).showView(openParam);
                break;
            // "status_d" is not in the order group above, so it opens the after-sales list rather
            // than the order list with status "D".
            case "status_d"://售后
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_postsalelist");
                ((ExtBillView) getView()).showView(openParam);
                break;
            case "latestnews":
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_latestnews_list");
                ((ExtBillView) getView()).showView(openParam);
                break;
            case "promotion":
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_promotion");
                ((ExtBillView) getView()).showView(openParam);
                break;
            case "address":
            case "address_icon":
            case "address_right":
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_deliveryaddresslistm");
                ((ExtBillView) getView()).showView(openParam);
                break;
            case "aboutus":
            case "aboutus_icon":
            case "aboutus_right":
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_aboutinfom");
                ((ExtBillView) getView()).showView(openParam);
                break;
            case "vip":
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_membercardm");
                ((ExtBillView) getView()).showView(openParam);
                break;

            case "coupon":
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_ticketlistm");
                ((ExtBillView) getView()).showView(openParam);
                break;
            // After logging out, the view is refreshed so the page is rebuilt for the logged-out
            // context.
            case "exit":
                //退出
                ((ExtBillView) getView()).getExtCtx().logout();
                ((ExtBillView) getView()).refresh();
                break;
            // Before opening the service view, "isInitSearchStatus" is set to "1" in local
            // storage.
            case "service":
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_service");
                ((ExtBillView) view).putLocalStorage("isInitSearchStatus", "1");
                ((ExtBillView) getView()).showView(openParam);
                break;
            case "giftpromotion"://赠品营销列表
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_gift_marketing_list");
                ((ExtBillView) getView()).showView(openParam);
                break;
            case "getcoupons"://领券列表
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_receiveticket_list");
                ((ExtBillView) getView()).showView(openParam);
                break;
            case "ticketorderlist"://券订单列表
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                // Only the ticket-order list is opened with its title shown.
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocpos_ticketorder_list");
                ((ExtBillView) getView()).showView(openParam);
                break;

            case "recomitemthumbnail" ://推荐商品图片
            case "recomitemname" ://推荐商品名称
                // event.getCurrentRow() selects the clicked recommendation row; its ids are passed
                // to the item detail view as strings.
                DynamicObject data = ((BillFormData) getBillData()).getEntryRowData("recomitemlist", event.getCurrentRow());
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_itemdetails");
                openParam.addCustomParam("itemid", data.getString("recomitemid"));
                openParam.addCustomParam("auxptyid", data.getString("recomauxptyid"));
                openParam.addCustomParam("spuid", data.getString("recomspuid"));
                ((ExtBillView) getView()).showView(openParam);

                break;

            case "addcart" ://推荐商品加入购物车
                // The clicked row is handed to addCart, which reads the item, aux property, unit
                // and barcode ids from it.
                DynamicObject recomItemData = ((BillFormData) getBillData()).getEntryRowData("recomitemlist", event.getCurrentRow());
                addCart(recomItemData);
                break;
        }


        // The parent's onClick always runs after the switch, including for ids that match no case.
        super.onClick(event);
    }

    /**
     * 推荐商品加入购物车
     * @param data
     */
    private void addCart(DynamicObject data){

        // Adds exactly one unit of the recommended item to the cart of the current member and
        // store.
        long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
        long customerId = ((BillFormData) billData).getLong("customerid");
        long itemId = data.getLong("recomitemid");
        long auxptyId = data.getLong("recomauxptyid");
        long unitId = data.getLong("recomunitid");
        long barcodeId = data.getLong("recombarcodeid");
        BigDecimal qty = BigDecimal.ONE;

        // Success is judged by comparing this item's cart count before and after the add, not by
        // any return value of addCart.
        int preCartSumCount = OlstoreCartHelper.getOlstoreCartCount(customerId, memberId, itemId, auxptyId,0).intValue();

        OlstoreCartHelper.addCart(customerId, memberId, itemId, unitId, auxptyId, barcodeId, qty,0);

        int cartSumCount = OlstoreCartHelper.getOlstoreCartCount(customerId, memberId, itemId, auxptyId,0).intValue();

        // For example, a count of 2 before and 3 after sets "cartcount" to 3 and shows the success
        // toast; an unchanged count shows the failure toast and leaves "cartcount" alone.
        if(preCartSumCount != cartSumCount){
            ((BillFormData) billData).updateValue("cartcount", cartSumCount);
            ((ExtBillView) view).showMessage("加入购物车成功。", MessageBoxType.Toast);
        }else{
            ((ExtBillView) view).showMessage("加入购物车失败。", MessageBoxType.Toast);
        }
    }
}
