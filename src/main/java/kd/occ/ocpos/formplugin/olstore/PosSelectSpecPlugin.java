/*
 * Runs a spec-selection popup for an online-store item. On load it copies the caller's custom
 * parameters into the popup's bill data: item, SKU auxiliary property, SPU, store name, ticket and
 * quantity. It then looks up price, unit and barcode for the chosen spec and checks stock, either
 * for store pickup or for district delivery. The result enables or disables the add-to-cart and
 * quick-order buttons. Clicks and preorder or login message callbacks lead to adding the SKU to
 * the cart, opening the order confirmation view or opening a grant page. The parent form's bill
 * data is shared state: spec, price, images, stock flag and quantity are pushed back to it.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.BigDecimalUtil;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.CloseEvent;
import kd.occ.ocepfp.core.form.event.CustomEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.GetEnableGroupEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.AbstractFormData;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocpos.business.olstore.OlstoreCartHelper;
import kd.occ.ocpos.business.olstore.OlstoreInventoryHelper;
import kd.occ.ocpos.business.olstore.OlstoreItemHelper;
import kd.occ.ocpos.business.olstore.OlstoreTicketHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.StringUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * 本地动态表单端选规格插件
 */
public class PosSelectSpecPlugin extends ExtBillViewPlugin {

    /**
     * Upper bound of the picture loop in updateParantData. Indexes 1 to 9 are read, so at most
     * nine images come from the picture fields.
     */
    public static final int PICTURE_NUM = 10;
    private static Log logger = LogFactory.getLog(PosSelectSpecPlugin.class);

    /**
     * Entry key of the parent form's model list. updateAttributeAndDetail clears it and refills it
     * on every parent refresh.
     */
    private static final String modellist = "modellist";

    /**
     * Panel on the parent view that is hidden when the item has no model entries.
     */
    private static final String modelpanel = "modelpanel";

    /**
     * Panel on the parent view that is hidden when the item's description is blank.
     */
    private static final String detailpanel = "detailpanel";

    private static final String loginpanel = "loginpanel";

    @Override
    public boolean initView(InitViewEvent initViewEvent) {
        return super.initView(initViewEvent);
    }

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        // Custom parameters from the opener are copied into this form's bill data, and later
        // handlers read them back from there rather than from the event.
        DynamicObject data = super.onDataLoad(event);
        // The customer id is the current store's id, not a custom parameter.
        long customerId = OlstoreUtil.getCurrentStore(event).getLong("id");
        long auxptyId = event.getCustomParam().getLong("auxptyid");
        long materielId = event.getCustomParam().getLong("materielid");
        long itemId = event.getCustomParam().getLong("itemid");
        long spuId = event.getCustomParam().getLong("spuid");
        String storeName = event.getCustomParam().getString("storename");
        String ticketId = event.getCustomParam().getString("ticketid");
        int productCount = event.getCustomParam().getInt("productcount");
        BigDecimal qty = event.getCustomParam().getBigDecimal("qty");
        // Boxed Boolean, so it can be null. updateFlexGroup treats only TRUE as "already known in
        // stock" and otherwise queries stock.
        Boolean isInventory = event.getCustomParam().getBoolean("isinventory");
        long districtId = event.getCustomParam().getLong("districtid");
        // 填充数据
        ((BillFormData) getBillData()).updateValue("materialid", materielId);
        ((BillFormData) getBillData()).updateValue("materialid", materielId);
        ((BillFormData) getBillData()).updateValue("customerid", customerId);
        ((BillFormData) getBillData()).updateValue("item", itemId);
        ((BillFormData) getBillData()).updateValue("ticketid", ticketId);
        ((BillFormData) getBillData()).updateValue("spu", spuId);
        ((BillFormData) getBillData()).updateValue("spuid", spuId);
        ((BillFormData) getBillData()).updateValue("districtid", districtId);
        ((BillFormData) getBillData()).updateValue("qty", qty);
        ((BillFormData) getBillData()).updateValue("productcount", productCount);
        ((BillFormData) getBillData()).updateValue("storename", storeName);
        ((BillFormData) getBillData()).updateValue("ordernumber", qty.intValue());
        ((BillFormData) billData).updateValue("cartcount", getCartSumCount());

        // With a preselected SKU (auxptyId > 0), the spec lookup starts from the material id and
        // marks the SKU control. Otherwise it starts from the item id, and updateFlexGroup takes
        // its non-SKU branch when auxptyId is 0.
        if (auxptyId > 0) {
            ((BillFormData) getBillData()).updateValue("skutest", auxptyId);

			updateFlexGroup(materielId, auxptyId, isInventory, storeName, ticketId);
        } else {
            updateFlexGroup(itemId, auxptyId, isInventory, storeName, ticketId);
        }
        ((BillFormData) billData).updateValue("cartcount", getCartSumCount());

        return data;
    }

    @Override
    protected void onClick(ClickEvent event) {
        // Lowercased so the switch below matches the button ids regardless of case.
        String btn = event.getId().toLowerCase();

		// These values come from fields that updateFlexGroup filled for the currently resolved
		// spec.
		long auxptyId = ((BillFormData) billData).getLong("auxptyid");
		long spuId = ((BillFormData) getBillData()).getLong("spuid");
        int productCount = ((BillFormData) getBillData()).getInt("productcount");
		long itemId = ((BillFormData) billData).getLong("itemid");
        long customerId = ((BillFormData) getBillData()).getLong("customerid");
        long barcodeId = ((BillFormData) billData).getLong("barcodeid");

        // Only items with more than one product push a selection into the auxiliary-property
        // control: the SPU id for SPU items, otherwise the SKU auxptyId. A zero auxptyId shows a
        // toast asking for a spec and stops here, so neither action runs.
        if (productCount > 1) {
            if (spuId > 0) {
                ((BillFormData) billData).updateAuxpty(event.getParentAuxptyId(), "sputest", spuId);
            } else {
                if (auxptyId == 0) {
                    ((ExtBillView) view).showMessage("请选择商品规格", MessageBoxType.Toast);
                    return;
                }
                ((BillFormData) billData).updateAuxpty(event.getParentAuxptyId(), "skutest", auxptyId);
            }
        }
        // 判断商品是否线上销售
        boolean olstoreSale = OlstoreItemHelper.isOlstoreSale(customerId, barcodeId, itemId);
        switch (btn) {
            case "quickorder":
                if (olstoreSale) {
                    quickOrder();
                } else {
                    ((ExtBillView) view).showMessage("该商品未上架，请到线下门店完成购买。", MessageBoxType.Toast);
                }
                break;
            case "addcart":
                if (olstoreSale) {
                    addCart();
                } else {
                    ((ExtBillView) view).showMessage("该商品未上架，请到线下门店完成购买。", MessageBoxType.Toast);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessageCallBack(MessageCallBackEvent event) {
        // The callback payload carries the dialog result and the button that triggered the dialog.
        Map<String, Object> messageBackMap = (Map<String, Object>) event.getEventParam().get("messageback");
        // A missing result defaults to 0, so an absent answer is handled like a refusal.
        int result = (int) messageBackMap.getOrDefault("result", 0);
        String btn = (String) messageBackMap.get("btn");
        String actionKey = event.getActionKey();
        // "preorder" with result 1 replays the original button through its callback variant, and
        // any other result shows a no-stock notice. "login" with result 1 opens the grant page,
        // and other results do nothing.
        switch (actionKey) {
            case "preorder":
                if (result == 1) {
                    if ("addcart".equals(btn)) {
                        addCartFromCallback();
                    } else if ("quickorder".equals(btn)) {
                        quickOrderFromCallback();
                    }
                } else {
                    ((ExtBillView) view).showMessage("不预订，没有库存");
                }
                break;
            case "login":
                if (result == 1) {
                    goPage("ocpos_mpgrant");
                }
                break;

            default:
                break;
        }
    }

    private void goPage(String pagename) {
        // Opens the given view id in a new window. No custom parameters are passed.
        OpenParam openParam = new OpenParam();
        openParam.setViewId(pagename);
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        ((ExtBillView) view).showView(openParam);
    }

	/**
	 * 加入购物车
	 */
	private void addCart() {
        // Adds the resolved SKU, with its unit, barcode and quantity, to the current member's
        // cart, reports the outcome, refreshes the parent form and closes the popup.
        long customerId = ((BillFormData) billData).getLong("customerid");
        long unitId = ((BillFormData) billData).getLong("unitid");
        long barcodeId = ((BillFormData) billData).getLong("barcodeid");
        long itemId = ((BillFormData) billData).getLong("itemid");
        long auxptyId = ((BillFormData) billData).getLong("auxptyid");
        long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
        ((BillFormData) getBillData()).getLong("spuid");
        BigDecimal qty = ((BillFormData) getBillData()).getBigDecimal("qty");

		// Success is judged by comparing the cart count for this customer, member, item and
		// auxiliary property before and after addCart. For example, 3 before and 3 after is
		// reported as a failure, and only a changed count updates cartcount.
		int preCartSumCount = OlstoreCartHelper.getOlstoreCartCount(customerId, memberId, itemId, auxptyId, 0).intValue();
		OlstoreCartHelper.addCart(customerId, memberId, itemId, unitId, auxptyId, barcodeId, qty, 0);
		int cartSumCount = OlstoreCartHelper.getOlstoreCartCount(customerId, memberId, itemId, auxptyId, 0).intValue();
		if (preCartSumCount != cartSumCount) {
            ((BillFormData) billData).updateValue("cartcount", cartSumCount);
            ((ExtBillView) view).showMessage("加入购物车成功。", MessageBoxType.Toast);
        } else {
            ((ExtBillView) view).showMessage("加入购物车失败。", MessageBoxType.Toast);
        }
        // The parent is refreshed while this form's bill data still holds the chosen spec, before
        // the popup closes.
        updateParantData();
        ((ExtBillView) view).closeView();
    }

    /**
     * 立即下单
     */
    private void quickOrder() {

        // Opens order confirmation in a new titled window. Item, SPU, spec and quantity come from
        // this form. Address, store name, pickup and delivery times and ticket come from the
        // parent form.
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);

        AbstractExtFormPlugin parentForm = ((ExtBillView) view).getParentForm();
        AbstractFormData parentFormData = (AbstractFormData) parentForm.getBillData();
        openParam.addCustomParam("itemid", String.valueOf(((BillFormData) getBillData()).getBigDecimal("itemId")));
        openParam.addCustomParam("spuid", String.valueOf(((BillFormData) getBillData()).getBigDecimal("spuId")));
        openParam.addCustomParam("auxptyid", String.valueOf(((BillFormData) getBillData()).getBigDecimal("auxptyid")));
        openParam.addCustomParam("qty", ((BillFormData) getBillData()).getBigDecimal("qty"));
        openParam.addCustomParam("addressid", parentFormData.getString("addressid"));
        openParam.addCustomParam("storename", parentFormData.getString("storename"));
        openParam.addCustomParam("pickuptime", parentFormData.getDate("pickuptime"));
        openParam.addCustomParam("deliverytime", parentFormData.getDate("deliverytime"));
        openParam.addCustomParam("ticketid", parentFormData.getString("ticketid"));
        // The confirmation view is told the order started from the item details view.
        openParam.addCustomParam("sourceviewid", "ocpos_itemdetails");
        openParam.setViewId("ocpos_confirmorder");
        ((ExtBillView) view).showView(openParam);

        // After the confirmation view opens, the parent is synced with the chosen spec and the
        // popup closes.
        updateParantData();
        ((ExtBillView) view).closeView();

    }

    /**
     * 加入购物车 回调
     */
    private void addCartFromCallback() {
        // Same cart add and count comparison as addCart, used after a preorder confirmation. The
        // difference is that the parent refresh and close happen before the success or failure
        // toast is shown.
        long customerId = ((BillFormData) billData).getLong("customerid");
        long unitId = ((BillFormData) billData).getLong("unitid");
        long barcodeId = ((BillFormData) billData).getLong("barcodeid");
        long itemId = ((BillFormData) billData).getLong("itemid");
        long auxptyId = ((BillFormData) billData).getLong("auxptyid");
        long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
        ((BillFormData) getBillData()).getLong("spuid");
        BigDecimal qty = ((BillFormData) getBillData()).getBigDecimal("qty");

		int preCartSumCount = OlstoreCartHelper.getOlstoreCartCount(customerId, memberId, itemId, auxptyId, 0).intValue();
		OlstoreCartHelper.addCart(customerId, memberId, itemId, unitId, auxptyId, barcodeId, qty, 0);
		int cartSumCount = OlstoreCartHelper.getOlstoreCartCount(customerId, memberId, itemId, auxptyId, 0).intValue();
        updateParantData();
        ((ExtBillView) view).closeView();

		if (preCartSumCount != cartSumCount) {
            ((BillFormData) billData).updateValue("cartcount", cartSumCount);
            ((ExtBillView) view).showMessage("加入购物车成功。", MessageBoxType.Toast);
        } else {
            ((ExtBillView) view).showMessage("加入购物车失败。", MessageBoxType.Toast);
        }
    }

    /**
     * 立即下单 回调
     */
    private void quickOrderFromCallback() {
        // Used after a preorder confirmation. It refreshes the parent and closes first, then opens
        // order confirmation with only spec ids, quantity and source view. Parent address, times
        // and ticket are not passed.
        updateParantData();
        ((ExtBillView) view).closeView();

        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);

        openParam.addCustomParam("itemid", String.valueOf(((BillFormData) getBillData()).getBigDecimal("itemId")));
        openParam.addCustomParam("spuid", String.valueOf(((BillFormData) getBillData()).getBigDecimal("spuId")));
        openParam.addCustomParam("auxptyid", String.valueOf(((BillFormData) getBillData()).getBigDecimal("auxptyid")));
        openParam.addCustomParam("qty", ((BillFormData) getBillData()).getBigDecimal("qty"));
        openParam.addCustomParam("sourceviewid", "ocpos_itemdetails");
        openParam.setViewId("ocpos_confirmorder");
        ((ExtBillView) view).showView(openParam);

    }

    @Override
    public void afterUpdateFlexGroup(GetEnableGroupEvent event, long basefieldId, long auxptyId) {
        // Called when the user picks another spec. isInventory is passed as null so stock is
        // always queried again, and store name and ticket are read back from bill data.
        updateFlexGroup(basefieldId, auxptyId, null,((BillFormData) getBillData()).getString("storename"),((BillFormData) getBillData()).getString("ticketid"));
        // The base handler runs only after this form's fields reflect the new spec.
        super.afterUpdateFlexGroup(event, basefieldId, auxptyId);
    }

    private void updateFlexGroup(long basefieldId, long auxptyId, Boolean isInventory, String storeName, String ticketId) {
        // Resolves the product for a spec, writes its price, thumbnail, unit, barcode, item,
        // material and auxptyid into bill data, then sets stock state and button enablement.
        logger.info("商品规格变化updateFlexGroup， basefieldId：" + basefieldId + ", auxptyId:" + auxptyId + ",isInventory:" + isInventory);
        // Read as a string, so a length of 0 or 1 (for example "0") counts as "no SPU".
        String spuId = ((BillFormData) getBillData()).getString("spuid");
        long customerId = ((BillFormData) getBillData()).getLong("customerid");

        JSONObject product;
		// Non-SPU item with a chosen SKU: the item comes from the "item" field and is matched by
		// auxptyId. The auxiliary property's name becomes spumapname, or a "not provided" text
		// when no product matches.
		if (spuId.length() <= 1 && auxptyId != 0) {
            DynamicObject item = ((BillFormData) getBillData()).getDynamicObject("item");
            long itemId = (Long) item.getPkValue();
			product = getProductInfo(itemId, auxptyId);
			if (product != null) {
				String auxptyName = ((BillFormData) billData).getAuxpty(auxptyId, false).getAuxptyName();
				((BillFormData) getBillData()).updateValue("skutest", auxptyId);
				((BillFormData) getBillData()).updateValue("retailprice", product.getBigDecimal("retailprice"));
				((BillFormData) getBillData()).updateValue("memberprice", product.getBigDecimal("memberprice"));
				((BillFormData) getBillData()).updateValue("thumbnail", PictureUtil.getFileServerUrl() + product.getString("thumbnail"));
				((BillFormData) getBillData()).updateValue("unitid", product.getLong("unitid"));
				((BillFormData) getBillData()).updateValue("barcodeid", product.getLong("barcodeid"));
				((BillFormData) getBillData()).updateValue("itemid", product.getLong("itemid"));
				((BillFormData) getBillData()).updateValue("materialid", product.getLong("materielid"));
				((BillFormData) getBillData()).updateValue("auxptyid", product.getLong("auxptyid"));
                ((BillFormData) getBillData()).updateValue("spumapname", auxptyName);
			} else {
				((BillFormData) getBillData()).updateValue("spumapname", "该规格商品暂未提供");
			}
		} else {
			// SPU item, or no SKU chosen: basefieldId (an item or material id from the caller) is
			// used for the lookup. The spec map name is fetched only for SPU items.
			product = getProductInfo(basefieldId, auxptyId);
			if (product != null) {
				((BillFormData) getBillData()).updateValue("retailprice", product.getBigDecimal("retailprice"));
				((BillFormData) getBillData()).updateValue("memberprice", product.getBigDecimal("memberprice"));
				((BillFormData) getBillData()).updateValue("thumbnail", PictureUtil.getFileServerUrl() + product.getString("thumbnail"));
				((BillFormData) getBillData()).updateValue("unitid", product.getLong("unitid"));
				((BillFormData) getBillData()).updateValue("barcodeid", product.getLong("barcodeid"));
				((BillFormData) getBillData()).updateValue("itemid", product.getLong("itemid"));
				((BillFormData) getBillData()).updateValue("materialid", product.getLong("materielid"));
				((BillFormData) getBillData()).updateValue("auxptyid", product.getLong("auxptyid"));
				if (spuId.length() > 1) {
					DynamicObject spuMapName = OlstoreItemHelper.getSpuMapName(basefieldId, auxptyId);
					String mapName = spuMapName.getString("entryentity_specmap.spumapname");
					((BillFormData) getBillData()).updateValue("spumapname", mapName);
				}
			}
		}

        // No matching product shows a "not listed" message and skips the stock check and the
        // button changes.
        if (product == null) {
            ((ExtBillView) view).showMessage("该规格商品未上架。");
            return;
        }

        // TRUE from the opener means stock is already known to be available, so the buttons are
        // enabled without a query.
        if (isInventory != null && isInventory == true) {
            ((ExtBillView) view).hide("noinventorypanel", true);
            ((ExtBillView) view).disable("addcart", false);
            ((ExtBillView) view).disable("quickorder", false);
        } else {
			// The sales organization is read from the channel record of the current customer and
			// feeds the inventory-type default and the stock query.
			DynamicObject branchDyn = BusinessDataServiceHelper.loadSingle(customerId, "ocdbd_channel", "saleorg");
			long saleOrgId = DynamicObjectUtils.getPkValue(branchDyn, "saleorg");

			long invTypeId;
			// A ticket's own inventory type wins when it is positive. Otherwise the system default
			// for this sales org and customer is used. A non-numeric ticket id makes
			// Long.parseLong throw.
			if (StringUtils.isNotBlank(ticketId)) {
				Long inventoryTypeByTicket = OlstoreTicketHelper.getInventoryTypeByTicket(Long.parseLong(ticketId));
				if (inventoryTypeByTicket != null && inventoryTypeByTicket > 0) {
                    invTypeId = inventoryTypeByTicket;
                } else {
                    invTypeId = SystemParamUtil.getSaleOrderDefInvTypeId(saleOrgId, customerId);
                }
			} else {
				invTypeId = SystemParamUtil.getSaleOrderDefInvTypeId(saleOrgId, customerId);
            }
			// A non-blank store name means a pickup check against the store's warehouse. Otherwise
			// delivery stock is checked for the form's district.
			if (StringUtils.isNotBlank(storeName)) {
                checkPickUp(product, saleOrgId, customerId, invTypeId);
			} else {
				long districtId = ((BillFormData) billData).getLong("districtid");
				checkInventory(product, saleOrgId, customerId, districtId, invTypeId);
            }
        }

		// With a ticket, add-to-cart stays disabled whatever the stock result. Without a ticket,
		// it is re-enabled only when the opener passed TRUE.
		if (StringUtils.isNotBlank(ticketId)){
			((ExtBillView) view).disable("addcart", true);
		} else if (isInventory != null && isInventory == true) {
			((ExtBillView) view).disable("addcart", false);
		}
    }



    private void checkPickUp(JSONObject itemInfo, long saleOrgId, long customerId, long invTypeId) {
		// Stock is queried against the default ERP stock organization and warehouse mapped to the
		// store's channel. If there is no mapping, a message is shown and buttons and the stock
		// flag are left unchanged.
		DynamicObject wareHouse = OlstoreInventoryHelper.getIdsFromOcocicWareHouse(customerId);
		if (wareHouse == null) {
			((ExtBillView) view).showMessage("当前门店未配置渠道仓库对应的默认发货仓库，无法查询库存");
			return;
		}

		long erpStockOrgid = wareHouse.getLong("erpstockorgid.id"); // 发货库存组织
		long erpWarehouseId = wareHouse.getLong("erpwarehouseid.id");   // 发货仓库
        BigDecimal qty = ((BillFormData) getBillData()).getBigDecimal("qty");

		// The query uses the product, sales org, customer, warehouse, inventory type and the
		// current quantity from bill data.
		List<JSONObject> inventoryParam = OlstoreInventoryHelper.buildInventoryParam(itemInfo, saleOrgId, customerId, erpStockOrgid, erpWarehouseId, invTypeId, qty);
		logger.info("扫码购库存查询参数 param ：" + inventoryParam);

		List<JSONObject> inventoryResult = SaleOrderDeliveryInfoHelper.getInventoryInfo(inventoryParam);
		logger.info("扫码购库存查询结果 result ：" + inventoryResult);
        ((ExtBillView) view).updateFrontValue("noinventorypanel", "该商品在当前门店暂无库存");
        AbstractExtFormPlugin parentForm = ((ExtBillView) view).getParentForm();
        AbstractFormData parentFormData = (AbstractFormData) parentForm.getBillData();
        // An empty result counts as out of stock: panel shown, both buttons disabled, isinventory
        // false here and on the parent.
        if (CollectionUtils.isEmpty(inventoryResult)) {
            ((ExtBillView) view).hide("noinventorypanel", false);
            ((ExtBillView) view).disable("addcart", true);
            ((ExtBillView) view).disable("quickorder", true);
            ((BillFormData) getBillData()).updateValue("isinventory", false);
            parentFormData.updateValue("isinventory", false, true);
        } else {
            // Only the first result row is checked. Its invstatus must equal "1" to count as in
            // stock; any other value, including null, counts as out of stock.
            JSONObject inventoryItem = inventoryResult.get(0);
            String invStatus = inventoryItem.getString("invstatus");
            if (!StringUtils.equals(invStatus, "1")){
                ((ExtBillView) view).hide("noinventorypanel", false);
                ((ExtBillView) view).disable("addcart", true);
                ((ExtBillView) view).disable("quickorder", true);
                ((BillFormData) getBillData()).updateValue("isinventory", false);
                parentFormData.updateValue("isinventory", false, true);
            } else {
                ((ExtBillView) view).hide("noinventorypanel", true);
                ((ExtBillView) view).disable("addcart", false);
                ((ExtBillView) view).disable("quickorder", false);
                ((BillFormData) getBillData()).updateValue("isinventory", true);
                parentFormData.updateValue("isinventory", true, true);
            }
        }
		// Pushes the parent's changed isinventory value to its form.
		parentFormData.updateFormData();

	}


    private void checkInventory(JSONObject itemInfo, long saleOrgId, long customerId, long districtId,
                                long invTypeId) {
        // Delivery stock depends on the parent's delivery time as well as district, quantity and
        // inventory type.
        AbstractExtFormPlugin parentForm = ((ExtBillView) view).getParentForm();
        AbstractFormData parentFormData = (AbstractFormData) parentForm.getBillData();
        Date deliveryTime = parentFormData.getDate("deliverytime");
        BigDecimal qty = ((BillFormData) getBillData()).getBigDecimal("qty");

        // 查询库存参数
		Map<String, Object> deliveryParams = OlstoreInventoryHelper.getDeliveryParams(itemInfo, saleOrgId, customerId,
				districtId, qty, deliveryTime, invTypeId);
        logger.info(("商品详情规格库存查询参数 param ：") + deliveryParams);

        // 查询库存
        Map<String, Object> deliveryResult = SaleOrderDeliveryInfoHelper.getDeliveryInfo(deliveryParams, false);
        logger.info(("商品详情规格库存查询结果 result ：") + deliveryResult);

		// 更新页面显示
		updateDeliveryShow(deliveryResult);

	}

	private void updateDeliveryShow(Map<String, Object> deliveryResult) {
        // Maps the delivery query result onto the same UI state that checkPickUp sets: panel,
        // buttons and isinventory on both forms.
        AbstractExtFormPlugin parentForm = ((ExtBillView) view).getParentForm();
        AbstractFormData parentFormData = (AbstractFormData) parentForm.getBillData();
        // An empty or null result map counts as out of stock.
        if (CollectionUtils.isEmpty(deliveryResult)) {
            ((ExtBillView) view).hide("noinventorypanel", false);
            ((ExtBillView) view).disable("addcart", true);
            ((ExtBillView) view).disable("quickorder", true);
            ((BillFormData) getBillData()).updateValue("isinventory", false);
            parentFormData.updateValue("isinventory", false, true);
        } else {
            // The isSuccess entry is converted to a boolean, and anything that does not convert to
            // true counts as out of stock.
            boolean isSuccess = CommonUtil.formatObjectToBoolean(deliveryResult.get("isSuccess"));
            if (!isSuccess) {
                ((ExtBillView) view).hide("noinventorypanel", false);
                ((ExtBillView) view).disable("addcart", true);
                ((ExtBillView) view).disable("quickorder", true);
                ((BillFormData) getBillData()).updateValue("isinventory", false);
                parentFormData.updateValue("isinventory", false, true);
            } else {
                ((ExtBillView) view).hide("noinventorypanel", true);
                ((ExtBillView) view).disable("addcart", false);
                ((ExtBillView) view).disable("quickorder", false);
                ((BillFormData) getBillData()).updateValue("isinventory", true);
                parentFormData.updateValue("isinventory", true, true);
            }
        }
        // Pushes the parent's changed isinventory value to its form.
        parentFormData.updateFormData();
    }


    private JSONObject getProductInfo(long itemId, long auxptyId) {
        // Fetches item detail for this customer and the form's SPU id and picks the product
        // matching the requested spec. It returns null on a non-matching response code, an empty
        // list or no match.
        logger.info("商品规格变化getProductInfo， itemId：" + itemId + ", auxptyId:" + auxptyId);
        String spuId = ((BillFormData) getBillData()).getString("spuid");
        Long customerId = ((BillFormData) getBillData()).getLong("customerid");

        // Extra query parameters appended to the item detail request.
        String appendStr = OlstoreUtil.buildItemParamAppendStr();
        JSONObject returnData = OlstoreItemHelper.getItemDetail(String.valueOf(customerId), spuId, String.valueOf(itemId), appendStr);
        logger.info("商品规格变化getItemDetail， returnData：" + returnData);

        // Only a response whose code equals this literal is read. Any other code returns null.
        if ("0000".equals(returnData.get("code").toString())) {
            JSONArray products = returnData.getJSONArray("data");
            List<JSONObject> list = JSONObject.parseArray(products.toJSONString(), JSONObject.class);
            if (list == null || list.size() == 0) {
                return null;
            }
            // A single-entry list is returned without checking its itemid or auxptyid against the
            // arguments.
            if (list.size() == 1) {
                return list.get(0);
            } else {
                // With several entries, the first whose itemid and auxptyid equal the arguments is
                // chosen.
                JSONObject product = list.stream().filter(p -> p.getLong("itemid").equals(itemId) && p.getLong("auxptyid").equals(auxptyId)).findFirst().orElse(null);
                logger.info("商品规格变化getItemDetail， product：" + product);
                if (product == null) {
                    return null;
                }
                // Prices are rewritten through getBigDecimal so the stored values are BigDecimal
                // for later readers.
                product.put("memberprice", product.getBigDecimal("memberprice"));
                product.put("retailprice", product.getBigDecimal("retailprice"));
                return product;
            }
        }
        return null;
    }

    private int getCartSumCount() {
        // Same count query used by the cart actions: keyed by customer, member, item and auxiliary
        // property, with 0 as the last argument.
        long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
        return OlstoreCartHelper.getOlstoreCartCount(((BillFormData) billData).getLong("customerid"),
                memberId, ((BillFormData) billData).getLong("itemid"), ((BillFormData) billData).getLong("auxptyid"), 0).intValue();
    }

    @Override
    public void afterClose(CloseEvent event) {
        // The parent is synced with the current spec whenever the popup closes.
        updateParantData();
        super.afterClose(event);
    }

    private void updateParantData() {
        // Copies the resolved spec back to the parent: images, titles, price, unit, barcode, spec
        // text, cart count, model list and description. All of this is done only when the product
        // lookup succeeds.
        long spuId = ((BillFormData) getBillData()).getLong("spuid");
        long itemId = ((BillFormData) getBillData()).getLong("itemid");
        long auxptyId = ((BillFormData) getBillData()).getLong("auxptyid");

        JSONObject itemInfo = getProductInfo(itemId, auxptyId);
        AbstractExtFormPlugin parentForm = ((ExtBillView) view).getParentForm();
        AbstractFormData parentFormData = (AbstractFormData) parentForm.getBillData();
        if (itemInfo != null) {
			List<ImgObject> imgObjects = new ArrayList<>();
			// Reads picture1 through picture9 and prefixes each present value with the file server
			// URL.
			for (int i = 1; i < PICTURE_NUM; i++) {
				String picture = itemInfo.getString("picture" + i);
				if (StringUtil.isNotNull(picture)) {
					ImgObject img = new ImgObject();
					img.setSrc(PictureUtil.getFileServerUrl() + picture);
					imgObjects.add(img);
				}
			}
			// Falls back to the thumbnail as the only image when no picture field is present.
			if (imgObjects.size() == 0) {
				String thumbnail = itemInfo.getString("thumbnail");
				if (thumbnail != null) {
					ImgObject img = new ImgObject();
					img.setSrc(PictureUtil.getFileServerUrl() + thumbnail);
					imgObjects.add(img);
				}
            }

            parentFormData.updateImgGroup("itemimgs", imgObjects);
            parentFormData.updateValue("shorttitle", itemInfo.getString("shorttitle"));
            parentFormData.updateValue("itemid", itemId);
            parentFormData.updateValue("itemname", itemInfo.getString("itemname"));
            // SPU items show "spec map name，quantity unit", for example a map name followed by
            // "，2" and the unit name. Non-SPU items join the auxiliary-property name, quantity and
            // unit with no separator.
            if (spuId > 0) {
                parentFormData.updateValue("spuid", itemInfo.get("spuid"));
                parentFormData.updateValue("selectspec", getSpuMapName(itemId, auxptyId) + "，" + qtyAndUnit(itemInfo.getLong("unitid")));
            } else {
                String auxptyName = ((BillFormData) billData).getAuxpty(auxptyId, false).getAuxptyName();
                parentFormData.updateValue("selectspec", auxptyName + qtyAndUnit(itemInfo.getLong("unitid")));
            }
            parentFormData.updateValue("auxptyid", auxptyId);
            parentFormData.updateValue("unitid", itemInfo.getLong("unitid"));
            parentFormData.updateValue("barcodeid", itemInfo.getLong("barcodeid"));
            parentFormData.updateValue("materialid", itemInfo.get("materielid"));
            parentFormData.updateValue("memberprice", itemInfo.getBigDecimal("memberprice"));
            parentFormData.updateValue("retailprice", itemInfo.getBigDecimal("retailprice"));
            parentFormData.updateValue("thumbnail", itemInfo.getString("thumbnail"));
            // Cart count is recomputed with this form's current item and auxiliary property.
            parentFormData.updateValue("cartcount", getCartSumCount());

        // 商品属性及详情
		updateAttributeAndDetail(String.valueOf(itemId), parentForm);

		parentFormData.updateFormData();
	}
}

	private void updateAttributeAndDetail(String itemId, AbstractExtFormPlugin parentForm) {
		ExtDynamicView parentView = parentForm.getDynamicView();
		AbstractFormData parentBillData = (AbstractFormData) parentForm.getBillData();

		// Loads the item record by id to read its description and model entries.
		DynamicObject itemInfo = BusinessDataServiceHelper.loadSingle(itemId, "ocdbd_iteminfo");
        String description = itemInfo.getString("description_tag");
        DynamicObjectCollection itemModelList = itemInfo.getDynamicObjectCollection("itemmodelentry");
        DynamicObjectCollection entryRowData = parentBillData.getEntryRowData(modellist);

		// Every existing row index 0..n-1 is deleted first, so model rows from a previous spec do
		// not accumulate.
		List<Integer> delList = new ArrayList<>(entryRowData.size());
		for (int i = 0; i < entryRowData.size(); i++) {
            delList.add(i);
        }
		parentBillData.delEntryRow(modellist, delList);

		// Each model entry's key and value become a parent row. The model panel is shown only when
		// at least one entry exists.
		if (itemModelList != null && itemModelList.size() > 0) {
            DynamicObject model;
            for (DynamicObject itemModel : itemModelList) {
                model = parentBillData.createNewEntryDynamicObject(modellist);
                model.set("modelkey", itemModel.getString("modelkey"));
                model.set("modelvalue", itemModel.getString("modelvalue"));
                parentBillData.addEntryRow(modellist, model);
            }
			parentView.hide(modelpanel, false);
        } else {
			parentView.hide(modelpanel, true);
        }

		// The description panel is shown and filled only when the description is not blank.
		if (StringUtils.isNotBlank(description)){
			parentView.hide(detailpanel, false);
			parentBillData.updateValue("description", itemInfo.getString("description_tag"));
        } else {
			parentView.hide(detailpanel, true);
        }
	}

    private String qtyAndUnit(long unitId) {
        // Loads the measurement unit by id and uses its name.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(unitId, "bd_measureunits");
        String unit = dy.getString("name");

        // Quantity is read as an int, so for example 2 and a unit name give "2" followed by that
        // name.
        int qty = ((BillFormData) billData).getInt("qty");
        return qty + unit;
    }

    private String getSpuMapName(long itemId, long auxptyId) {
        // Reads the spec map name from the SPU spec-map entry matched by item and auxiliary
        // property.
        DynamicObject spuMapName = OlstoreItemHelper.getSpuMapName(itemId, auxptyId);
        return spuMapName.getString("entryentity_specmap.spumapname");
    }

    @Override
    protected void onDataChange(DataChangeEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            // A quantity change updates ordernumber on the changed row and queues the
            // "specInventory" custom event, so stock is re-checked for the new quantity.
            case "qty":
                BigDecimal qty = BigDecimalUtil.toBigDecimal(event.getValue());
                ((BillFormData) getBillData()).updateValue("ordernumber", event.getRow(), qty);
                // 更新规格数量库存
                ((ExtBillView) view).addCustomEvent(new CustomEvent("specInventory"));

                AbstractExtFormPlugin parentForm = ((ExtBillView) view).getParentForm();
                AbstractFormData parentFormData = (AbstractFormData) parentForm.getBillData();
                // The parent form gets the same quantity right away.
                parentFormData.updateValue("qty", qty);
                parentFormData.updateFormData();

                break;

            default:
                break;
        }

        // The base handler runs after the quantity has been copied to the parent.
        super.onDataChange(event);
    }

    @Override
    protected void onCustomEvent(CustomEvent event) {
        // Handles any custom event, including "specInventory", by re-resolving the product for the
        // current item and spec and repeating the stock check chosen by store name.
        long itemId = ((BillFormData) billData).getLong("itemid");
        long auxptyId = ((BillFormData) getBillData()).getLong("auxptyid");
        long customerId = ((BillFormData) getBillData()).getLong("customerid");
        String ticketId = ((BillFormData) getBillData()).getString("ticketid");

        JSONObject product = getProductInfo(itemId, auxptyId);

        String storeName = ((BillFormData) getBillData()).getString("storename");

		DynamicObject branchDyn = BusinessDataServiceHelper.loadSingle(customerId, "ocdbd_channel", "saleorg");
		long saleOrgId = DynamicObjectUtils.getPkValue(branchDyn, "saleorg");
        long invTypeId;

		// Same inventory-type rule as updateFlexGroup: a positive ticket type wins, otherwise the
		// system default.
		if (StringUtils.isNotBlank(ticketId)) {
			Long inventoryTypeByTicket = OlstoreTicketHelper.getInventoryTypeByTicket(Long.parseLong(ticketId));
			if (inventoryTypeByTicket != null && inventoryTypeByTicket > 0) {
                invTypeId = inventoryTypeByTicket;
            } else {
                invTypeId = SystemParamUtil.getSaleOrderDefInvTypeId(saleOrgId, customerId);
            }
		} else {
			invTypeId = SystemParamUtil.getSaleOrderDefInvTypeId(saleOrgId, customerId);
        }

		if (StringUtils.isNotBlank(storeName)) {
            checkPickUp(product, saleOrgId, customerId, invTypeId);
		} else {
			long districtId = ((BillFormData) billData).getLong("districtid");
			checkInventory(product, saleOrgId, customerId, districtId, invTypeId);
        }

		// A ticket keeps add-to-cart disabled. Otherwise it is re-enabled when the stock check
		// just set isinventory to TRUE.
		if (StringUtils.isNotBlank(ticketId)){
			((ExtBillView) view).disable("addcart", true);
		} else if (Boolean.TRUE.equals(((BillFormData) getBillData()).getBoolean("isinventory"))) {
			((ExtBillView) view).disable("addcart", false);
		}

		// The base handler runs after stock and button state are refreshed.
		super.onCustomEvent(event);
	}

}
