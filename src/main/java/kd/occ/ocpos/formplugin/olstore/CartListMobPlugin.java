/*
 * Drives a mobile online-store cart page and keeps the bill fields customerid, carttype,
 * districtid, addressid and totalamount in step with the grid. On load it reads a per-member,
 * per-store flag from local storage to pick store cart A or delivery cart B. It resolves either
 * the store name or a delivery address, loads up to 200 cart records, enriches each with item
 * detail and adds the rows to the cart grid, stock rows first. It also fills a recommended-item
 * grid. Clicks open detail, store, address, promotion and order views, delete rows, switch cart
 * type or add recommended items. Quantity edits and row selections save quantities, recompute
 * totalamount from memberprice × qty and query promotions again.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.util.CalendarUtil;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.OpenParam.OpenTarget;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.common.util.BigDecimalUtil;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.AbstractQueryFilterEvent;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocepfp.core.service.admindivision.AdminDivisionHelper;
import kd.occ.ocpos.business.olstore.OlstoreCartHelper;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.business.olstore.OlstoreInventoryHelper;
import kd.occ.ocpos.business.olstore.OlstoreItemHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.business.olstore.OlstorePromotionTransferHelper;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.common.enums.RecomItemTypeEnum;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.StringUtil;

/**
 * 线上门店-购物车列表
 */
public class CartListMobPlugin extends ExtBillViewPlugin {

    /**
     * Shared logger; it records the stored purchase flag and dumps local storage when the address
     * falls back to coordinates.
     */
    private static Log logger = LogFactory.getLog(CartListMobPlugin.class);

    /**
     * Key of the cart grid entry; per-row view calls below address it by row index, so indexes
     * must match the order in which rows are added.
     */
    private static final String cid_cartlist = "cartlist";
    /**
     * The key "address" shows the store name when cart A is active and the delivery address text
     * in cart B. The same id is the click that opens store or address selection, and a data-change
     * id that rebuilds the list.
     */
    private static final String cid_storename = "address";
    /**
     * Tab bar valued "A" or "B"; its value is copied to carttype and mapped to cart type 1 or 0
     * for the cart query.
     */
    private static final String cid_carttypebar = "carttypebar";
    private static final String cid_carttype = "carttype";
    /**
     * Row field holding promotion text from OlstorePromotionTransferHelper; the "more" click
     * passes it to the promotion popup.
     */
    private static final String cid_promotion = "promotion";
    /**
     * Per-row panel shown only when that row's promotion text is non-empty.
     */
    private static final String cid_promotionpanel = "promotionpanel";

    /**
     * Builds the first view of the page. The mode flag is read from key "isonlinepurchase" +
     * memberId + customerId: member 7 and store 100 give "isonlinepurchase7100". A missing flag
     * defaults to "0", which is delivery cart B.
     */
    @Override
    public void afterDataLoad(LoadDataEvent event) {
        // 门店id
        long customerId = OlstoreUtil.getStoreId(event);
        // A memberId of 0 means no member is logged in; it selects the login layout below and is
        // also part of the storage key.
        long memberId = ((ExtBillView) this.getView()).getExtCtx().getMemberId();
        // Stored because onDataChange and addCart read the store id back from the bill instead of
        // from an event.
        billData.updateValue("customerid", customerId);
        // Not changed anywhere in this method, so each row built below is marked in stock and goes
        // to stockItemList.
        boolean inventoryStatus = true;

        // 默认为B-到货购 配送购物车
        this.view.setActiveByValue(cid_carttypebar, "B");

        // 是否是线上门店-A
        String isOnlinePurchase = event.getLocalStorage().getString("isonlinepurchase" + memberId + customerId, "0");

        logger.info("线上门店购物车isOnlinePurchase:" + isOnlinePurchase);
        // "1" selects cart A and shows the store name; any other value selects cart B and resolves
        // a delivery address, which also writes districtid, addressid and deliverytime.
        if (isOnlinePurchase.equals("1")) {
            view.setActiveByValue(cid_carttypebar, "A");
            billData.updateValue(cid_carttype, "A");
            view.updateFrontValue(cid_storename, OlstoreUtil.getStoreName(event));
        } else {
            view.setActiveByValue(cid_carttypebar, "B");
            billData.updateValue(cid_carttype, "B");
            getCurDistrictId(event, customerId);
        }

        // The isscan config flag decides whether the user may switch cart types at all; when it is
        // false the tab bar is hidden and only the type chosen above applies.
        DynamicObject olstoreConfig = OlstoreConfigHelper.getOlstoreConfig();
        if (olstoreConfig.getBoolean("isscan")) {
            this.view.hide(cid_carttypebar, false);
        } else {
            this.view.hide(cid_carttypebar, true);
        }
        // Guest layout: only the login panel is visible, and no cart or recommendation query is
        // made.
        if (memberId == 0) {
            this.view.hide(cid_cartlist, true);
            this.view.hide("btn_panel", true);
            this.view.hide("select_panel", true);
            this.view.hide("cart_none_panel", true);
            this.view.hide("login_panel", false);
            this.view.hide("recompanel", true);
            this.view.hide("sum", true);
        } else {
            this.view.hide("login_panel", true);
            this.view.hide("sum", false);
            // The parsed flag, 1 for A and 0 for B, is the cart type argument; Integer.parseInt
            // throws NumberFormatException if storage holds non-numeric text. Only records from
            // offset 0, at most 200 of them, are loaded.
            DynamicObjectCollection olstoreCartList = OlstoreCartHelper.getOlstoreCartList(memberId, customerId,
                    Integer.parseInt(isOnlinePurchase), 0, 200);

            // isShow comes from the raw query, so it stays true even when every record is later
            // dropped for lacking item detail; the list panels then show with no rows.
            boolean isShow = (olstoreCartList != null) && olstoreCartList.size() > 0 ? true : false;
            DynamicObjectCollection stockItemList = new DynamicObjectCollection();
            DynamicObjectCollection noStockItemList = new DynamicObjectCollection();
            if (isShow) {
                for (int index = 0; index < olstoreCartList.size(); index++) {
                    DynamicObject cartItem = olstoreCartList.get(index);
                    // A fresh entry object per cart record, filled here and added to the grid only
                    // in the steps below.
                    DynamicObject finCartItem = ((BillFormData) this.getBillData())
                            .createNewEntryDynamicObject(cid_cartlist);
                    String itemId = cartItem.getString("itemid");
                    String auxptyId = cartItem.getString("auxptyid");
                    // Returns null when the detail call fails, has no data, or no product matches
                    // the auxpty; such a cart record is skipped and never reaches the grid.
                    JSONObject itemInfo = getItemInfo(itemId, auxptyId, customerId);
                    // 商品详情
                    if (itemInfo != null) {
                        // The cart row's values come first, so thumbnail and itemname are then
                        // taken from itemInfo.
                        copyToDynamicObject(cartItem, finCartItem);
                        // This member price is what countTotalAmount multiplies by qty.
                        finCartItem.set("memberprice", itemInfo.getBigDecimal("memberprice"));
                        finCartItem.set("specname", querySpecName(itemInfo));
                        // The relative thumbnail path from item detail is joined to the file
                        // server prefix.
                        finCartItem.set("thumbnail", PictureUtil.getFileServerUrl() + itemInfo.getString("thumbnail"));
                        finCartItem.set("itemname", itemInfo.getString("itemname"));

                        // 无货时，库存图片显示
                        finCartItem.set("nostock", "/static/image/olstore/no_stock.png");
                        // countTotalAmount and the createorderbtn click both ignore rows whose
                        // inventorystatus is false.
                        finCartItem.set("inventorystatus", inventoryStatus);
                        if (inventoryStatus) {
                            stockItemList.add(finCartItem);
                        } else {
                            noStockItemList.add(finCartItem);
                        }
                    }
                }

                // step1 先有货商品根据数据，然后设置无货面板不显示
                if (stockItemList.size() > 0) {
                    // Stock rows are added first, so each row's grid index equals its index in
                    // stockItemList; that index enables the selection box and shows price and
                    // quantity.
                    for (int index = 0; index < stockItemList.size(); index++) {
                        DynamicObject stockItem = stockItemList.get(index);
                        ((BillFormData) this.getBillData()).addEntryRow(cid_cartlist, stockItem);
                        this.view.disableGridSelBox(cid_cartlist, false, index);// 可以选中
                        this.view.hide("nostockpanel", true, index);// 不显示无货面板
                        this.view.hide("memberprice", false, index);// 会员价显示
                        this.view.hide("qty", false, index);// 数量显示
                    }
                }

                // No-stock rows follow, so their grid index is offset by the stock count: with 3
                // stock rows, the first no-stock row is grid row 3.
                int stockItemSize = stockItemList.size();
                // step2 无货商品根据数据，然后设置无货面板显示
                if (noStockItemList.size() > 0) {
                    for (int index = 0; index < noStockItemList.size(); index++) {
                        DynamicObject noStockItem = noStockItemList.get(index);
                        ((BillFormData) this.getBillData()).addEntryRow(cid_cartlist, noStockItem);
                        this.view.disableGridSelBox(cid_cartlist, true, stockItemSize + index);// 不能选中
                        this.view.hide("nostockpanel", false, stockItemSize + index);// 显示无货面板
                        this.view.hide("memberprice", true, stockItemSize + index);// 会员价不显示
                        this.view.hide("qty", true, stockItemSize + index);// 数量不显示
                        this.view.hide("promotionpanel", true, stockItemSize + index); // 促销面板不显示
                    }
                }

                // step3 设置可以购买的商品的活动信息
                for (int index = 0; index < stockItemList.size(); index++) {
                    // The whole stockItemList and the row index go to the helper; the same index
                    // addresses the row's promotion panel, which is valid because stock rows
                    // occupy grid indexes 0 to n-1.
                    DynamicObject itemRow = stockItemList.get(index);
                    if (itemRow.getBoolean("inventorystatus")) {
                        String promotion = OlstorePromotionTransferHelper.queryPromotion(stockItemList, index,
                                customerId, memberId, true);
                        if (StringUtil.isNotNull(promotion)) {
                            this.view.hide(cid_promotionpanel, false, index);
                            // The text is set on the same object that was passed to addEntryRow in
                            // step 1.
                            itemRow.set(cid_promotion, promotion);
                        } else {
                            this.view.hide(cid_promotionpanel, true, index);
                        }
                    }
                }

            }

            // Recommendations are loaded only here for a logged-in member; switching cart type
            // later rebuilds the cart grid but not this list.
            initItemRecom(customerId);

            // With an empty cart only cart_none_panel stays visible; otherwise the list, buttons
            // and select-all bar show.
            view.hide("cartlist", !isShow);
            view.hide("btn_panel", !isShow);
            view.hide("select_panel", !isShow);
            view.hide("cart_none_panel", isShow);

            ((BillFormData) this.getBillData()).updateValue("totalamount", BigDecimal.ZERO); // 默认所有商品都是未选中的

        }
    }

    /**
     * 获取配送地址
     */
    private long getCurDistrictId(AbstractQueryFilterEvent event, Long customerId) {
        // Resolves the delivery district in three tiers: the cached current address, then the
        // member's default delivery address, then a division looked up from latitude and longitude
        // in local storage. It writes districtid, addressid and the address text, sets
        // deliverytime to the next day and returns the district id.
        billData.updateValue("customerid", customerId);
        long districtId = 0;
        // When a cached address exists it wins; its districtid must be numeric text, because
        // Long.parseLong throws NumberFormatException on null or other text.
        JSONObject curArrDistrict = OlstoreUtil.getCurrentAddress(event);
        if (curArrDistrict != null) {
            // 设置地址缓存值
            billData.updateValue("districtid", curArrDistrict.getString("districtid"));
            this.view.updateFrontValue(cid_storename, curArrDistrict.getString("address"));
            billData.updateValue("addressid", curArrDistrict.getString("addressid"));
            districtId = Long.parseLong(curArrDistrict.getString("districtid"));

        } else {
            // 设置默认配送地址
            JSONObject addressObject = OlstoreMemberHelper
                    .queryDefaultDeliveryAddress(((ExtBillView) this.view).getExtCtx().getMemberId());
            String addressName;
            String addressId;
            // In the default-address branch the raw district id is passed through
            // getNewListrictId, and the display text is the division name followed by the detailed
            // address.
            if (addressObject != null) {
                districtId = OlstoreStoreInfoHelper.getNewListrictId(addressObject.getLong("districtId"));
                String districtName = AdminDivisionHelper.getDivisionName(districtId);
                addressName = districtName + addressObject.getString("detailedAddress");
                addressId = addressObject.getString("id");
            } else {
                // The last fallback uses stored coordinates, so no member address backs it and
                // addressid is null.
                SimpleMap<String, Object> localStorage = event.getLocalStorage();
                String latitude = localStorage.getString("latitude");
                String longitude = localStorage.getString("longitude");
                logger.info("商品详情插件-获取本地缓存所有数据：" + JSONObject.toJSONString(localStorage));
                JSONObject division = OlstoreInventoryHelper.getDivisionIdByLatLng(latitude, longitude);
                districtId = division.getLong("districtId");
                addressName = division.getString("address");
                addressId = null;
            }
            // Both fallback results are written to the bill and then cached through
            // setCurrentAddress as JSON with the keys districtid (as text), address and addressid,
            // the same keys the cached branch reads.
            billData.updateValue("districtid", districtId);
            this.view.updateFrontValue(cid_storename, addressName);
            billData.updateValue("addressid", addressId);
            JSONObject addressJson = new JSONObject();
            addressJson.put("districtid", String.valueOf(districtId));
            addressJson.put("address", addressName);
            addressJson.put("addressid", addressId);
            OlstoreUtil.setCurrentAddress((ExtDynamicView) this.view, addressJson.toJSONString());
        }
        // 默认送货时间
        billData.updateValue("deliverytime", CalendarUtil.getNextDayTime());

        // All three branches reach this return; the cart-type click in onClick passes the id on to
        // updateCartList.
        return districtId;
    }

    /**
     * 初始化推荐商品
     */
    private void initItemRecom(long customerId) {
        // Loads recommendations for the store using the cart recommendation type and adds one
        // recomitemlist row per entry. recompanel shows only when itemRecomList has at least one
        // entry, and operatingsubject supplies the panel title; a null result or an empty list
        // hides it.
        JSONObject result = OlstoreConfigHelper.getItemRecomList(customerId,
                RecomItemTypeEnum.RECOMITEM_CART.getValue());
        if (result != null) {
            JSONArray itemRecomList = result.getJSONArray("itemRecomList");
            if (itemRecomList != null && itemRecomList.size() > 0) {
                billData.updateValue("recompanelname", result.getString("operatingsubject"));
                for (int i = 0; i < itemRecomList.size(); i++) {
                    JSONObject itemRecom = itemRecomList.getJSONObject(i);
                    DynamicObject dataObject = ((BillFormData) this.getBillData())
                            .createNewEntryDynamicObject("recomitemlist");
                    // Ids are stored as longs; the detail click reads them back as strings and
                    // addCart reads them as longs.
                    dataObject.set("recomitemid", itemRecom.getLong("itemid"));
                    dataObject.set("recomauxptyid", itemRecom.getLong("auxptyid"));
                    dataObject.set("recomspuid", itemRecom.getLong("spuid"));
                    dataObject.set("recomunitid", itemRecom.getLong("unitid"));
                    dataObject.set("recombarcodeid", itemRecom.getLong("barcodeid"));
                    dataObject.set("recomitemname", itemRecom.getString("itemname"));
                    // Recommended thumbnails go through getServerPictureUrl, whereas cart rows
                    // join the file server prefix to the path.
                    dataObject.set("recomitemthumbnail", PictureUtil.getServerPictureUrl(itemRecom.getString("thumbnail")));
                    dataObject.set("recomitemprice", itemRecom.getBigDecimal("minmemberprice"));
                    ((BillFormData) this.getBillData()).addEntryRow("recomitemlist", dataObject);
                }
                this.view.hide("recompanel", false);
            } else {
                this.view.hide("recompanel", true);
            }
        } else {
            this.view.hide("recompanel", true);
        }
    }
    /**
     * 将表体数据复制到新表头dy
     *
     * @param row
     * @param dataObject
     */
    private void copyToDynamicObject(DynamicObject row, DynamicObject dataObject) {
        // Copies the cart record's id, unit, item and quantity into the grid row. The thumbnail
        // and name taken from the item reference path are then overwritten by the caller with
        // item-detail values.
        dataObject.set("id", row.getString("id"));
        dataObject.set("thumbnail", row.getString("itemid.thumbnail"));
        dataObject.set("itemname", row.getString("itemid.name"));
        dataObject.set("unitid", row.getString("unitid"));
        dataObject.set("itemid", row.getString("itemid"));
        dataObject.set("qty", row.getBigDecimal("qty"));
    }

    /**
     * 根据AuxpTy、spu的信息，查询其商品规格
     *
     * @param itemInfoJSON
     * @return
     */
    private String querySpecName(JSONObject itemInfoJSON) {
        // Picks the spec text source by the length of spuid: longer than one character uses the
        // SPU spec mapping for the item and auxpty. Otherwise the auxpty name is used, so spuid
        // "0" turns "颜色:红" into "颜色：红". A missing spuid gives null, and length() then throws
        // NullPointerException.
        String spuId = itemInfoJSON.getString("spuid");
        Long itemId = itemInfoJSON.getLong("itemid");
        Long auxptyId = itemInfoJSON.getLong("auxptyid");

        if (spuId.length() > 1) {
            DynamicObject spuMapName = OlstoreItemHelper.getSpuMapName(itemId, auxptyId);
            // Reads the mapped spec name through the specmap entry path of the returned object.
            return spuMapName.getString("entryentity_specmap.spumapname");
        } else {
            // 多规格
            String auxptyName = ((BillFormData) this.billData).getAuxpty(auxptyId, false).getAuxptyName();
            // Every ASCII colon is replaced by a full-width colon.
            return auxptyName.replace(':', '：');
        }

    }



    /**
     * Queries item detail for the store with "0" as the second argument and the shared append
     * string, then returns one product JSON or null.
     */
    private JSONObject getItemInfo(String itemId, String auxptyId, long customerId) {
        String appendStr = OlstoreUtil.buildItemParamAppendStr();
        JSONObject returnData = OlstoreItemHelper.getItemDetail(String.valueOf(customerId), "0", itemId, appendStr);
        // Success needs code "0000" and a non-empty data array; any other response returns null,
        // and the caller then drops the cart record.
        if ("0000".equals(returnData.get("code").toString()) && returnData.getJSONArray("data").size() > 0) {
            JSONArray products = returnData.getJSONArray("data");
            // 一个item有多个auxpty，通过Stream API查找指定属性
            if (StringUtil.isNotNull(auxptyId) && auxptyId.length() > 1) {
                // The array is parsed again into a typed list so the stream filter can read fields
                // from each product.
                List<JSONObject> list = JSONObject.parseArray(products.toJSONString(), JSONObject.class);
                Optional<JSONObject> result = list.stream().filter(p -> p.getString("itemid").equals(itemId)
                        && p.getString("auxptyid").equals(auxptyId)).findFirst();
                return result.orElse(null);
            } else {
                return products.getJSONObject(0);
            }

        }
        return null;
    }

    /**
     * Dispatches on the clicked control id, with memberId and customerId read fresh on each click;
     * here customerId comes from the event, not from the bill. The createorderbtn click with no
     * valid selection and the carttypebar click for a guest return early and skip super.onClick.
     */
    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        long memberId = ((ExtBillView) this.getView()).getExtCtx().getMemberId();
        long customerId = OlstoreUtil.getStoreId(event);
        switch (eventId) {
            case "thumbnail":
            case "nostockpanel":
                // 这里一行只有一个商品
                int rowid = event.getCurrentRow().getRow();
                DynamicObject currentRow = ((BillFormData) this.getBillData()).getEntryRowData(cid_cartlist, rowid);
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenTarget.NewWindow);
                openParam.setViewId("ocpos_itemdetails");
                openParam.addCustomParam("itemid", String.valueOf(currentRow.getLong("itemid")));
                openParam.addCustomParam("auxptyid", String.valueOf(currentRow.getLong("auxptyid")));
                this.getView().showView(openParam);
                break;
            case cid_storename:
                // Same storage key as afterDataLoad. "1" opens store selection with this view as
                // source; any other value opens an address popup preselected with the current
                // addressid.
                String isOnlinePurchase = event.getLocalStorage()
                        .getString("isonlinepurchase" + memberId + customerId, "0");
                logger.info("线上门店购物车isOnlinePurchase:" + isOnlinePurchase);
                if (isOnlinePurchase.equals("1")) {
                    OpenParam openParam0 = new OpenParam();
                    openParam0.setTarget(OpenTarget.NewWindow);
                    openParam0.setViewId("ocpos_selectstore");
                    openParam0.addCustomParam("sourceviewid", this.view.getViewId());
                    this.getView().showView(openParam0);
                } else {
                    OpenParam openParam0 = new OpenParam();
                    openParam0.setTarget(OpenTarget.Pop);
                    openParam0.setShowTitle(Boolean.TRUE);
                    openParam0.addCustomParam("addressid", ((BillFormData) billData).getString("addressid"));
                    openParam0.setViewId("ocpos_memberaddressm");
                    this.getView().showView(openParam0);

                }
                break;
            case "createorderbtn":
                // The confirm view receives the cart type letter, a fixed source view id and the
                // address id; cart ids are added after the checks below.
                openParam = new OpenParam();
                openParam.setTarget(OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocpos_confirmorder");
                openParam.addCustomParam(cid_carttype, ((BillFormData) billData).getString(cid_carttype));
                openParam.addCustomParam("sourceviewid", "ocpos_cartlistm");
                openParam.addCustomParam("addressid", ((BillFormData) billData).getString("addressid"));
                StringBuilder cartIds = new StringBuilder();
                List<Integer> selectionRowIds = event.getSelectionRowIds();
                // 如果当前没有选择行或者选择的商品数量为0，则直接返回，不进行后续操作
                BigDecimal totalamount = this.getBillData().getBigDecimal("totalamount");
                // A zero total also blocks ordering; because totals count only in-stock rows, a
                // selection made only of no-stock rows is refused.
                if (selectionRowIds == null || selectionRowIds.size() == 0 || totalamount.compareTo(BigDecimal.ZERO) == 0) {
                    this.getView().showMessage("请至少选择一件有库存的商品");
                    return;
                }
                // Only in-stock selected rows contribute, and each id is followed by a comma: ids
                // 11 and 13 give "11,13,".
                for (int row : selectionRowIds) {
                    DynamicObject entryRowData = ((BillFormData) this.getBillData()).getEntryRowData(cid_cartlist, row);
                    if (entryRowData.getBoolean("inventorystatus")) {
                        cartIds.append(entryRowData.getString("id")).append(',');
                    }
                }
                openParam.addCustomParam("cartIds", cartIds.toString());
                this.getView().showView(openParam);
                break;

            case "deletebtn":
                // The cart record is deleted by primary key before its grid row is removed.
                // Promotions must be recomputed after delEntryRow, because updatePromotionByQty
                // walks the grid's current rows and indexes.
                Object cartId = event.getCurrentRow().getPkValue();
                List<Object> lstCartId = new ArrayList<>();
                lstCartId.add(cartId);
                OlstoreCartHelper.deleteCartById(lstCartId);
                ((BillFormData) this.billData).delEntryRow(cid_cartlist, event.getCurrentRow().getRow());
                // 更新商品的参与的活动及满减信息
                updatePromotionByQty(customerId);
                break;
            case "scancode":
                // Shows a message, hides the scan button and forces the tab bar back to B.
                view.showMessage("功能开发中。。。");
                view.hide("scancode", true);
                view.setActiveByValue(cid_carttypebar, "B", false);
                break;
            case cid_carttypebar:
                // 防止闪现
                view.hide("cart_none_panel", true);
                // Stays 0 for cart A, since no delivery address is resolved there.
                long curDistrictId = 0;
                // The tab choice is written to local storage before the login check, so even a
                // guest's choice is what the next afterDataLoad reads.
                if ("A".equals(event.getBillData().getString(cid_carttypebar))) {
                    // 设置数据
                    view.putLocalStorage("isonlinepurchase" + memberId + customerId, "1");
                    view.updateFrontValue(cid_storename, OlstoreUtil.getStoreName(event));
                } else {
                    view.putLocalStorage("isonlinepurchase" + memberId + customerId, "0");
                    curDistrictId = getCurDistrictId(event, customerId);
                }
                // 检查用户登录信息
                if (memberId == 0) {
                    return;
                }
                // "A" maps to cart type 1 and anything else to 0, the same mapping as the stored
                // flag.
                int cartType = "A".equals(event.getBillData().getString(cid_carttypebar)) ? 1 : 0;
                billData.updateValue(cid_carttype, event.getBillData().getString(cid_carttypebar));
                // Clears the grid and rebuilds it for the newly chosen cart type.
                updateCartList(cartType, customerId, curDistrictId);
                break;
            case "login":
                openParam = new OpenParam();
                openParam.setTarget(OpenTarget.NewWindow);
                openParam.setViewId("ocpos_cartlistm_login");
                openParam.setEnabelHistory(false);
                this.getView().showView(openParam);
                break;
            case "more":
                openParam = new OpenParam();
                // Reads the row by the current-row object and passes its promotion text to the
                // popup.
                DynamicObject entryRowData = ((BillFormData) this.getBillData()).getEntryRowData(cid_cartlist,
                        event.getCurrentRow());
                openParam.setTarget(OpenTarget.Pop);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.addCustomParam(cid_promotion, entryRowData.getString(cid_promotion));
                openParam.setViewId("ocpos_cartpromotion");
                this.getView().showView(openParam);
                break;
            case "recomitemthumbnail":
            case "recomitemname":
                DynamicObject data = ((BillFormData) this.getBillData()).getEntryRowData("recomitemlist",
                        event.getCurrentRow());
                openParam = new OpenParam();
                openParam.setTarget(OpenTarget.NewWindow);
                openParam.setViewId("ocpos_itemdetails");
                // Recommended items open with their spuid as well as item and auxpty ids.
                openParam.addCustomParam("itemid", data.getString("recomitemid"));
                openParam.addCustomParam("auxptyid", data.getString("recomauxptyid"));
                openParam.addCustomParam("spuid", data.getString("recomspuid"));
                this.getView().showView(openParam);
                break;
            case "addcart":
                data = ((BillFormData) this.getBillData()).getEntryRowData("recomitemlist", event.getCurrentRow());
                addCart(data);
                break;
        }
        super.onClick(event);
    }

    /**
     * Adds one unit of a recommended item to cart type 0 and judges success by comparing that
     * item's cart count before and after. A count of 2 before and 3 after writes 3 to cartcount
     * and shows the success toast; equal counts show the failure toast. customerId is read from
     * the bill field set in afterDataLoad.
     */
    private void addCart(DynamicObject data) {
        long memberId = ((ExtBillView) this.view).getExtCtx().getMemberId();
        long customerId = ((BillFormData) this.billData).getLong("customerid");
        long itemId = data.getLong("recomitemid");
        long auxptyId = data.getLong("recomauxptyid");
        long unitId = data.getLong("recomunitid");
        long barcodeId = data.getLong("recombarcodeid");
        BigDecimal qty = BigDecimal.ONE;
        int preCartSumCount = OlstoreCartHelper
                .getOlstoreCartCount(customerId, memberId, itemId, auxptyId, 0)
                .intValue();
        OlstoreCartHelper.addCart(customerId, memberId, itemId, unitId, auxptyId, barcodeId, qty, 0);

        int cartSumCount = OlstoreCartHelper
                .getOlstoreCartCount(customerId, memberId, itemId, auxptyId, 0)
                .intValue();
        if (preCartSumCount != cartSumCount) {
            this.billData.updateValue("cartcount",cartSumCount);
            ((ExtBillView) this.view).showMessage("加入购物车成功。", MessageBoxType.Toast);
        }else{
            ((ExtBillView) this.view).showMessage("加入购物车失败。", MessageBoxType.Toast);
        }
    }

    /**
     * 更新商品的配置的满减促销互动信息
     *
     * @param customerId
     */
    private void updatePromotionByQty(long customerId) {
        // Queries promotion text again for every grid row, including rows marked as having no
        // stock, writes it into the promotion field by index and shows or hides each row's
        // promotion panel. Runs after quantity changes and deletes.
        long memberId = ((ExtBillView) this.view).getExtCtx().getMemberId();
        DynamicObjectCollection entryRowData = ((BillFormData) this.billData).getEntryRowData(cid_cartlist);
        for (int index = 0; index < entryRowData.size(); index++) {
            String promotion = OlstorePromotionTransferHelper.queryPromotion(entryRowData, index, customerId, memberId,
                    true);
            this.billData.updateValue(cid_promotion, index, promotion);
            if (StringUtil.isNotNull(promotion)) {
                this.view.hide(cid_promotionpanel, false, index);
            } else {
                this.view.hide(cid_promotionpanel, true, index);
            }
        }

    }

    /**
     * 更新购物车，每次更改数量时，需要重新设置单据视图的购物车表格【根据数据和索引】
     *
     * @param cartType
     * @param customerId
     * @param curDistrictId
     */
    private void updateCartList(int cartType, long customerId, long curDistrictId) {
        // Setting the entry to null empties the grid first. The rebuild adds rows with addEntryRow
        // and styles them by indexes counted from zero, so leftover rows would shift every index.
        this.billData.updateValue(cid_cartlist, null);
        getCartListByCartType(cartType, customerId, curDistrictId); // 重新刷新采购车
    }

    /**
     * @param cartType      0 配送购物车 ，1 上门库存购物车
     * @param customerId
     * @param curDistrictId
     */
    private void getCartListByCartType(int cartType, long customerId, long curDistrictId) {
        // Rebuilds the grid with the same stock-first layout as afterDataLoad, but itemname comes
        // from the cart record's item reference, and auxptyid and barcodeid are carried on each
        // row.
        long memberId = ((ExtBillView) this.getView()).getExtCtx().getMemberId();
        // Not changed in this method, so every row built below is marked in stock.
        boolean inventoryStatus = true;

        DynamicObjectCollection olstoreCartList = OlstoreCartHelper.getOlstoreCartList(memberId, customerId, cartType,
                0, 200); // 构造购物车列表
        DynamicObjectCollection stockItemList = new DynamicObjectCollection();
        DynamicObjectCollection noStockItemList = new DynamicObjectCollection();
        // Records without item detail are skipped, so the grid can hold fewer rows than the query
        // returned.
        for (int index = 0; index < olstoreCartList.size(); index++) {
            DynamicObject olstoreCart = olstoreCartList.get(index);
            String itemId = olstoreCart.getString("itemid");
            String auxptyId = olstoreCart.getString("auxptyid");
            DynamicObject dataObject = ((BillFormData) this.getBillData()).createNewEntryDynamicObject(cid_cartlist);
            JSONObject itemInfo = getItemInfo(itemId, auxptyId, customerId);
            // 商品详情
            if (itemInfo != null) {
                dataObject.set("memberprice", itemInfo.getBigDecimal("memberprice"));
                dataObject.set("specname", querySpecName(itemInfo));
                dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + itemInfo.getString("thumbnail"));
                /* 其它属性 */
                dataObject.set("unitid", olstoreCart.getString("unitid"));
                dataObject.set("itemid", olstoreCart.getString("itemid"));
                dataObject.set("itemname", olstoreCart.getString("itemid.name"));
                dataObject.set("id", olstoreCart.getString("id"));
                // The quantity is passed as text from the cart record into the row's qty field.
                dataObject.set("qty", olstoreCart.getString("qty"));
                dataObject.set("auxptyid", olstoreCart.getString("auxptyid"));
                dataObject.set("barcodeid", olstoreCart.getString("barcodeid"));
                // 无货时，库存图片显示
                dataObject.set("nostock", "/static/image/olstore/no_stock.png");
                dataObject.set("inventorystatus", inventoryStatus);

                if (inventoryStatus) {
                    stockItemList.add(dataObject);
                } else {
                    noStockItemList.add(dataObject);
                }
            }

        }

        // step1 先有货商品根据数据，然后设置无货面板不显示
        if (stockItemList.size() > 0) {
            for (int index = 0; index < stockItemList.size(); index++) {
                DynamicObject stockItem = stockItemList.get(index);
                ((BillFormData) this.getBillData()).addEntryRow(cid_cartlist, stockItem);
                this.view.disableGridSelBox(cid_cartlist, false, index);// 可以选中
                this.view.hide("nostockpanel", true, index);// 不显示无货面板
                this.view.hide("memberprice", false, index);// 会员价显示
                this.view.hide("qty", false, index);// 数量显示
            }
        }

        // Offset for no-stock row indexes, as in afterDataLoad: 2 stock rows put the first
        // no-stock row at index 2.
        int stockItemSize = stockItemList.size();
        // step2 无货商品根据数据，然后设置无货面板显示
        if (noStockItemList.size() > 0) {
            for (int index = 0; index < noStockItemList.size(); index++) {
                DynamicObject noStockItem = noStockItemList.get(index);
                ((BillFormData) this.getBillData()).addEntryRow(cid_cartlist, noStockItem);
                this.view.disableGridSelBox(cid_cartlist, true, stockItemSize + index);// 不能选中
                this.view.hide("nostockpanel", false, stockItemSize + index);// 显示无货面板
                this.view.hide("memberprice", true, stockItemSize + index);// 会员价不显示
                this.view.hide("qty", true, stockItemSize + index);// 数量不显示
                this.view.hide("promotionpanel", true, stockItemSize + index); // 促销面板不显示
            }
        }


        // step3 设置可以购买的商品的活动信息
        for (int index = 0; index < stockItemList.size(); index++) {
            // The promotion is set for each stock row without the inventorystatus check used in
            // afterDataLoad; the result matches because every row here is marked in stock.
            DynamicObject cartItem = stockItemList.get(index);
            String promotion = OlstorePromotionTransferHelper.queryPromotion(stockItemList, index, customerId, memberId,
                    true);
            cartItem.set(cid_promotion, promotion);
            if (StringUtil.isNotNull(promotion)) {
                this.view.hide(cid_promotionpanel, false, index);
            } else {
                this.view.hide(cid_promotionpanel, true, index);
            }
        }

        // Panel visibility follows the raw query size, not the number of rows kept.
        if (olstoreCartList == null || olstoreCartList.size() == 0) {
            view.hide("cartlist", true);
            view.hide("btn_panel", true);
            view.hide("select_panel", true);
            view.hide("cart_none_panel", false);
        } else {
            view.hide("cartlist", false);
            view.hide("btn_panel", false);
            view.hide("select_panel", false);
            view.hide("cart_none_panel", true);
        }
    }

    @Override
    protected void onDataChange(DataChangeEvent event) {
        // Handles quantity edits and address changes, reading customerId from the bill set during
        // load.
        String eventId = event.getId();
        long memberId = ((ExtBillView) this.getView()).getExtCtx().getMemberId();
        long customerId = ((BillFormData) this.billData).getLong("customerid");

        switch (eventId) {
            // A quantity of zero or less is reset to 1, written back to the grid and saved, so
            // entering -2 stores 1.
            case "qty":
                // 修改了某行商品的数量之后，对其价格进行重新计算，合计；再次检查满减互动信息
                int rowId = event.getRow();
                // Marks the edited row as selected in the view.
                this.view.setRowSelection("cartlist", rowId, true);
                DynamicObject currentRow = ((BillFormData) this.getBillData()).getEntryRowData(cid_cartlist, rowId);
                BigDecimal qty = BigDecimalUtil.toBigDecimal(event.getValue());
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    qty = BigDecimal.ONE;
                    ((BillFormData) this.getBillData()).updateValue("qty", event.getRow(), qty);
                }
                // The quantity is saved at once by cart record id, before totals or promotions are
                // updated.
                OlstoreCartHelper.updateCartQtyById(currentRow.getLong("id"), qty);
                // 只按选中行计算合计
                Map<String, List<Map>> selections = (Map<String, List<Map>>) event.getEventParam().get("selections");
                // The total is recomputed only when the event carries selections. The edited row
                // uses currentRow with the checked qty set on it, and other selected rows come
                // from the grid. Price 12.50 at new qty 2 plus a selected 3.00 × 1 row gives
                // 28.00.
                if (selections != null && selections.size() > 0) {
                    List<Map> selectMap = selections.get(cid_cartlist);
                    List<DynamicObject> selectEntry = new ArrayList<DynamicObject>();
                    for (Map select : selectMap) {
                        rowId = Integer.parseInt(select.get("row").toString());
                        if (rowId != event.getRow()) {
                            selectEntry.add(((BillFormData) this.getBillData()).getEntryRowData(cid_cartlist, rowId));

                        } else {
                            currentRow.set("qty", qty);
                            selectEntry.add(currentRow);
                        }
                    }
                    countTotalAmount(selectEntry);
                }

                // 更新商品的参与的活动及满减信息
                updatePromotionByQty(customerId);

                break;
            case "districtid":
            case "address":
                // An address change rebuilds the list for the stored cart type using the bill's
                // districtid, then caches the address; here districtid is stored as a number.
                long districtid = ((BillFormData) billData).getLong("districtid");
                String isOnlinePurchase = event.getLocalStorage()
                        .getString("isonlinepurchase" + memberId + customerId, "0");
                // The stored flag gives the cart type, 1 for A and 0 for B, as in afterDataLoad.
                updateCartList(Integer.parseInt(isOnlinePurchase), customerId, districtid);
                // 设置地址缓存值
                JSONObject addressJson = new JSONObject();
                addressJson.put("districtid", districtid);
                addressJson.put("address", billData.getString("address"));
                addressJson.put("addressid", billData.getString("addressid"));
                OlstoreUtil.setCurrentAddress((ExtDynamicView) this.view, addressJson.toJSONString());
                break;
        }
        super.onDataChange(event);
    }

    /**
     * Totals the rows named in the event's selections. A non-empty selection returns before
     * super.onRowSelected; an empty one zeros the total and then calls it.
     */
    @Override
    protected void onRowSelected(SelectAllEvent event) {
        // 这里查询的是事件传的参数,要注意
        DynamicObjectCollection selectdata = ((BillFormData) this.getBillData())
                .getEntryRowData(cid_cartlist, event.getSelections());
        // 如果选中数据不为空,计算合计
        if (selectdata != null && selectdata.size() > 0) {
            countTotalAmount(selectdata);
            return;
        } else {
            // 否则合计清空
            ((BillFormData) this.getBillData()).updateValue("totalamount", BigDecimal.ZERO);
        }
        super.onRowSelected(event);
    }

    /**
     * 合计
     *
     * @param selectedArray
     */
    private void countTotalAmount(List<DynamicObject> selectedArray) {
        // Sums memberprice × qty over rows whose inventorystatus is true, and an empty list gives
        // zero: 12.50 × 2 and 3.00 × 1 give 28.00.
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject data : selectedArray) {
            if (data.getBoolean("inventorystatus")) {
                totalAmount = totalAmount.add(data.getBigDecimal("memberprice").multiply(data.getBigDecimal("qty")));
            }
        }
        ((BillFormData) this.getBillData()).updateValue("totalamount", totalAmount);
    }

    /**
     * Selecting all totals every grid row, where no-stock rows add nothing because
     * countTotalAmount skips them. Deselecting zeros the total and calls super.onRowSelectedAll.
     */
    @Override
    protected void onRowSelectedAll(SelectAllEvent event) {
        // 是否全选
        if (event.isAllSelected()) {
            DynamicObjectCollection dataList = ((BillFormData) this.getBillData()).getEntryRowData(cid_cartlist);
            // 计算合计
            countTotalAmount(dataList);
            return;
        } else {
            // 否则合计清空
            ((BillFormData) this.getBillData()).updateValue("totalamount", BigDecimal.ZERO);
        }
        super.onRowSelectedAll(event);
    }
}
