/*
 * Turns a scanned barcode into a one-unit add to the member's cart for the current store.
 * onScanCode requires a logged-in member, resolves the barcode record and queries the item detail.
 * It then checks stock in the store's default channel warehouse, adds to the cart, sets a
 * scan-purchase flag in local storage and opens the cart page. A scan without login shows a
 * confirm whose "login" action key is handled in onMessageCallBack to open the grant page.
 * afterBindData shows or hides the global scan action from the store config's isscan flag.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.common.entity.CallBackArgu;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.event.ScanCodeEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreCartHelper;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.business.olstore.OlstoreInventoryHelper;
import kd.occ.ocpos.business.olstore.OlstoreItemHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * 根据条码查询商品详情
 *
 */
public class PosScanCodePlugin extends ExtBillViewPlugin {

    private static Log logger = LogFactory.getLog(PosScanCodePlugin.class);

    @Override
    public void onScanCode(ScanCodeEvent event) {
        logger.info("PosScanCodePlugin onScanCode条形码：" + event.getCode());
        // 当前门店信息
        JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
        // The store id serves as the customer id for the channel load, item query, warehouse
        // lookup, cart calls and storage key.
        Long customerId = currentStore.getLong("id");
        long memberId = ((ExtBillView) this.view).getExtCtx().getMemberId();

        // A member id of 0 gets a confirm carrying action key "login", which onMessageCallBack
        // turns into opening the grant page.
        if (memberId == 0L) {
            CallBackArgu loginCallBack = new CallBackArgu();
            loginCallBack.setActionKey("login");
            ((ExtBillView) this.view).showMessage("请在登录后使用扫码购功能", MessageBoxType.Confirm, loginCallBack);
            return;
        }
        //附加参数
        String appendStr = OlstoreUtil.buildItemParamAppendStr();
        // The barcode must exist locally first; its record id, not the raw code, is sent to the
        // item query.
        DynamicObject barcode = getBarcodeId(event.getCode());
        if (barcode == null) {
            ((ExtBillView) this.view).showMessage("该商品不存在或未上架");
            return;
        }

        // The channel's sale org feeds both the default inventory type and the stock query.
        DynamicObject branchDyn = BusinessDataServiceHelper.loadSingle(customerId, "ocdbd_channel", "saleorg");
        long saleOrgId = DynamicObjectUtils.getPkValue(branchDyn, "saleorg");
        long invTypeId = SystemParamUtil.getSaleOrderDefInvTypeId(saleOrgId, customerId);
        JSONObject returnData = OlstoreItemHelper.queryItemDetailByBarcode(String.valueOf(customerId), barcode.getString("id"), appendStr);
        logger.info("PosScanCodePlugin onScanCode根据条形码查询商品接口返回值：" + returnData);
        // Only code "0000" with a non-empty data array continues; every other outcome shows the
        // same not-found message.
        if ("0000".equals(returnData.get("code").toString())) {
            //成功返回校验，是否有数据返回标志
            if (returnData.getJSONArray("data").size() > 0) {
                JSONArray products = returnData.getJSONArray("data");
                if (products.size() > 0) {
                    // Only the first returned product is used.
                    JSONObject itemInfo = products.getJSONObject(0);
                    //校验库存
                    DynamicObject wareHouse = OlstoreInventoryHelper.getIdsFromOcocicWareHouse(customerId);
                    if (wareHouse == null) {
                        ((ExtBillView) this.view).showMessage("当前门店未配置渠道仓库对应的默认发货仓库，无法查询库存");
                        return;
                    }
                    // ERP stock org and warehouse ids come from the channel's default delivery
                    // warehouse record.
                    long erpStockOrgid = wareHouse.getLong("erpstockorgid.id");
                    long erpWarehouseId = wareHouse.getLong("erpwarehouseid.id");
                    // Stock is queried for one unit, the same quantity addCart adds.
                    List<JSONObject> inventoryParam = OlstoreInventoryHelper.buildInventoryParam(itemInfo, saleOrgId, customerId, erpStockOrgid, erpWarehouseId, invTypeId, BigDecimal.ONE);
                    logger.info("扫码购库存查询参数 param ：" + inventoryParam);
                    List<JSONObject> inventoryResult = SaleOrderDeliveryInfoHelper.getInventoryInfo(inventoryParam);
                    logger.info("扫码购库存查询结果 result ：" + inventoryResult);
                    // An empty result and an invstatus other than "1" both block the add with the
                    // same message.
                    if (CollectionUtils.isEmpty(inventoryResult)) {
                        ((ExtBillView) getView()).showMessage("该商品未上架");
                        return;
                    }

                    JSONObject inventoryItem = inventoryResult.get(0);
                    String invStatus = inventoryItem.getString("invstatus");
                    if (!StringUtils.equals(invStatus, "1")) {
                        ((ExtBillView) getView()).showMessage("该商品未上架");
                        return;
                    }

                    //加购物车
                    addCart(itemInfo, customerId, memberId);
                    //标记为扫码购
                    ((ExtBillView) this.view).putLocalStorage("isonlinepurchase" + memberId + customerId, "1");

                    //跳转到购物车页面
                    goPage("ocpos_cartlistm");
                } else {
                    ((ExtBillView) this.view).showMessage("该商品不存在或未上架");
                }
            } else {
                ((ExtBillView) this.view).showMessage("该商品不存在或未上架");
            }
        } else {
            ((ExtBillView) this.view).showMessage("该商品不存在或未上架");
        }

        // Reached after a successful add or a not-found message; every early return skips
        // super.onScanCode.
        super.onScanCode(event);
    }

    /**
     * Opens the page in a new window with isonlinepurchase "1", alongside the local storage flag
     * set before the call.
     */
    private void goPage(String pageName) {
        OpenParam openParam = new OpenParam();
        openParam.setViewId(pageName);
        openParam.addCustomParam("isonlinepurchase", "1");
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        ((ExtBillView) this.view).showView(openParam);
    }

    @Override
    public void onMessageCallBack(MessageCallBackEvent event) {
        String actionKey = event.getActionKey();
        // Only "login" is handled, by opening ocpos_mpgrant in a new window; other keys go
        // straight to super.
        switch (actionKey) {
            case "login":
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_mpgrant");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            default:
                break;
        }
        super.onMessageCallBack(event);
    }

    /**
     * 根据条形码获取条形码数据
     *
     * @param barcode 条形码
     * @return 条形码数据，未找到时为 null
     */
    private DynamicObject getBarcodeId(String barcode) {
        // Exact match on the barcode field with only id loaded; when several records match, the
        // first is returned.
        QFilter filter = new QFilter("barcode", "=", barcode);
        DynamicObject[] dataArray = BusinessDataServiceHelper.load("ocdbd_item_barcode", "id", filter.toArray());
        if (dataArray != null && dataArray.length > 0) {
            return dataArray[0];
        }
        return null;
    }

    /**
     * 加入购物车操作
     */

    private void addCart(JSONObject itemInfo, long customerId, long memberId) {
        long itemId = itemInfo.getLong("itemid");
        long auxptyId = itemInfo.getLong("auxptyid");
        long unitId = itemInfo.getLong("unitid");
        long barcodeId = itemInfo.getLong("barcodeid");
        // Success is judged by the item's cart count before and after adding one unit, e.g. 2 then
        // 3 shows success and an unchanged count shows failure; onScanCode opens the cart page
        // either way.
        int preCartSumCount = OlstoreCartHelper.getOlstoreCartCount(customerId, memberId, itemId, auxptyId, 1).intValue();
        OlstoreCartHelper.addCart(customerId, memberId, itemId, unitId, auxptyId, barcodeId, BigDecimal.ONE, 1);
        int cartSumCount = OlstoreCartHelper.getOlstoreCartCount(customerId, memberId, itemId, auxptyId, 1).intValue();
        if (preCartSumCount != cartSumCount) {
            ((ExtBillView) this.view).showMessage("加入购物车成功。", MessageBoxType.Toast);
        } else {
            ((ExtBillView) this.view).showMessage("加入购物车失败。", MessageBoxType.Toast);
        }
    }

    @Override
    public void afterBindData(LoadDataEvent event) {

        DynamicObject olstoreConfig = OlstoreConfigHelper.getOlstoreConfig();
        // A missing config hides the scan action just as isscan false does.
        if (olstoreConfig != null && olstoreConfig.getBoolean("isscan")) {
            ((ExtBillView) this.view).invokeGlobalAction("scan", "hidden", false);
        } else {
            ((ExtBillView) this.view).invokeGlobalAction("scan", "hidden", true);
        }
    }
}
