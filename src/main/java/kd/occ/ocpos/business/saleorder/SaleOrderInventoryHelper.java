/*
 * Checks available stock against the quantities on a retail order form and shows a tip when stock
 * falls short. Both checks, for goods rows and for delivery rows, end in realBalance. realBalance
 * builds a filter for the inventory query service and sums the available quantity across every
 * balance row it returns. availableQty decides which organization, warehouse and stock type a
 * goods row is checked against. The delivery address update stands apart: it only writes fields
 * onto a delivery row.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

/**
 * 零售单库存：按即时库存的可用量（库存查询服务的 avbbqty，即 im_inv_realbalance 的 qty - reserveqty）查商品行的可用库存
 */
public final class SaleOrderInventoryHelper {

    private SaleOrderInventoryHelper() {
    }

    /**
     * 商品行的可用库存不足其基本单位数量时提示。库存组织、仓库与库存类型取行的首个配送行（inventoryorgid、erpstockid、deliverystocktype），
     * 无配送行时取行的库存组织（keeperid），物料取行的 materielid
     */
    public static void saleOrderInventoryAvaiable(IFormView view, DynamicObject goods, int rowIndex) {
        // The row is read fresh from the model by index; goods only supplies the display name for
        // the message.
        DynamicObject row = view.getModel().getEntryRowEntity("goodsentryentity", rowIndex);
        BigDecimal available = availableQty(row);
        // If the base unit quantity is zero, the sale quantity is used instead. The tip is shown
        // only when available is strictly less than need, so equal stock passes.
        BigDecimal need = row.getBigDecimal("baseunitqty").signum() != 0 ? row.getBigDecimal("baseunitqty") : row.getBigDecimal("saleqty");
        if (available.compareTo(need) < 0) {
            NotificationUtil.showDefaultTipNotify(String.format("%s库存不足，可用库存%s。", DynamicObjectUtils.getString(goods, "name"),
                available.stripTrailingZeros().toPlainString()), view);
        }
    }

    /**
     * 更新配送行地址：区域 districtid（有值时）、详细地址 address，完整地址 fulladdress 为区域（bd_admindivision）全称加详细地址
     */
    public static void upadateDeliveryAddress(DynamicObject deliveryEntity, String adminDivisionId, String address) {
        DynamicObject district = null;
        // An id that is null, empty or "0" loads no division and leaves districtid as it was;
        // address and fulladdress are still written.
        if (adminDivisionId != null && !adminDivisionId.isEmpty() && !"0".equals(adminDivisionId)) {
            district = BusinessDataServiceHelper.loadSingle(Long.valueOf(adminDivisionId), "bd_admindivision");
            deliveryEntity.set("districtid", district);
        }
        deliveryEntity.set("address", address);
        // Full address is the division's full name directly followed by the detail address, with
        // no separator.
        deliveryEntity.set("fulladdress", DynamicObjectUtils.getString(district, "fullname") + address);
    }

    /**
     * 配送行的可用库存（其库存组织、仓库、库存类型、物料的即时库存）不足其发货数量时提示；未定库存组织的不查
     */
    public static void deliveryInventory(IFormView view, int rowIndex, int parentRowIndex) {
        // parentRowIndex selects the goods row and rowIndex selects the delivery row under it. The
        // message shows rowIndex + 1 as a one-based row number.
        DynamicObject goods = view.getModel().getEntryEntity("goodsentryentity").get(parentRowIndex);
        DynamicObject delivery = goods.getDynamicObjectCollection("salesorderdelivery").get(rowIndex);
        long orgId = DynamicObjectUtils.getPkValue(delivery, "inventoryorgid");
        // With no inventory organization there is nothing to query, so no check or tip is
        // produced.
        if (orgId == 0L) {
            return;
        }
        BigDecimal available = realBalance(DynamicObjectUtils.getPkValue(delivery, "deliverymaterial"), orgId,
            DynamicObjectUtils.getPkValue(delivery, "erpstockid"), DynamicObjectUtils.getPkValue(delivery, "deliverystocktype"));
        if (available.compareTo(delivery.getBigDecimal("deliversaleqty")) < 0) {
            NotificationUtil.showDefaultTipNotify(String.format("第%d行配送库存不足，可用库存%s。", rowIndex + 1,
                available.stripTrailingZeros().toPlainString()), view);
        }
    }

    /**
     * Only the first delivery row is consulted; any further delivery rows are ignored here.
     * Without delivery rows the organization falls back to keeperid, while the warehouse and stock
     * type are still read from the null delivery.
     */
    static BigDecimal availableQty(DynamicObject row) {
        DynamicObject delivery = DynamicObjectUtils.getDynamicObjectCollection(row, "salesorderdelivery").isEmpty() ? null
            : DynamicObjectUtils.getDynamicObjectCollection(row, "salesorderdelivery").get(0);
        long orgId = delivery != null ? DynamicObjectUtils.getPkValue(delivery, "inventoryorgid") : DynamicObjectUtils.getPkValue(row, "keeperid");
        return realBalance(DynamicObjectUtils.getPkValue(row, "materielid"), orgId, DynamicObjectUtils.getPkValue(delivery, "erpstockid"),
            DynamicObjectUtils.getPkValue(delivery, "deliverystocktype"));
    }

    /**
     * 物料在库存组织、仓库、库存类型（后两者 0 为不限）的可用库存：库存查询服务（InvAccQueryService）各行的可用量 avbbqty
     * （qty - reserveqty）之和
     */
    @SuppressWarnings("unchecked")
    public static BigDecimal realBalance(long materialId, long orgId, long stockId, long invTypeId) {
        // The map keys material, org, warehouse and invtype each wrap a one-element id list under
        // "id".
        Map<String, Object> data = new HashMap<>(4);
        data.put("material", Collections.singletonMap("id", Collections.singletonList(materialId)));
        data.put("org", Collections.singletonMap("id", Collections.singletonList(orgId)));
        // A zero warehouse or stock type adds no key, so the query spans all warehouses or types
        // for that material and organization.
        if (stockId != 0L) {
            data.put("warehouse", Collections.singletonMap("id", Collections.singletonList(stockId)));
        }
        if (invTypeId != 0L) {
            data.put("invtype", Collections.singletonMap("id", Collections.singletonList(invTypeId)));
        }
        // If the service returns no rows the result stays zero, which any positive need will fail
        // against.
        BigDecimal qty = BigDecimal.ZERO;
        for (Map<String, Object> balance : (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "im", "InvAccQueryService",
                "invAccQueryExtForInner", new Object[] {Collections.singletonMap("data", data)})) {
            // Each row's avbbqty is assumed to be a BigDecimal; the values are summed across
            // warehouses, for example 3 + 2 = 5.
            qty = qty.add((BigDecimal) balance.get("avbbqty"));
        }
        return qty;
    }
}
