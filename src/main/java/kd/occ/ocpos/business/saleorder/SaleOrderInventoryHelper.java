package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

/**
 * 零售单库存：按即时库存（im_inv_realbalance 的基本数量 baseqty）查商品行的可用库存
 */
public final class SaleOrderInventoryHelper {

    private SaleOrderInventoryHelper() {
    }

    /**
     * 商品行的可用库存不足其基本单位数量时提示。库存组织与仓库取行的首个配送行（inventoryorgid、erpstockid），
     * 无配送行时取行的库存组织（keeperid），物料取行的 materielid
     */
    public static void saleOrderInventoryAvaiable(IFormView view, DynamicObject goods, int rowIndex) {
        DynamicObject row = view.getModel().getEntryRowEntity("goodsentryentity", rowIndex);
        BigDecimal available = availableQty(row);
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
        if (adminDivisionId != null && !adminDivisionId.isEmpty() && !"0".equals(adminDivisionId)) {
            district = BusinessDataServiceHelper.loadSingle(Long.valueOf(adminDivisionId), "bd_admindivision");
            deliveryEntity.set("districtid", district);
        }
        deliveryEntity.set("address", address);
        deliveryEntity.set("fulladdress", DynamicObjectUtils.getString(district, "fullname") + address);
    }

    /**
     * 配送行的可用库存（其库存组织、仓库、物料的即时库存）不足其发货数量时提示；未定库存组织的不查
     */
    public static void deliveryInventory(IFormView view, int rowIndex, int parentRowIndex) {
        DynamicObject goods = view.getModel().getEntryEntity("goodsentryentity").get(parentRowIndex);
        DynamicObject delivery = goods.getDynamicObjectCollection("salesorderdelivery").get(rowIndex);
        long orgId = DynamicObjectUtils.getPkValue(delivery, "inventoryorgid");
        if (orgId == 0L) {
            return;
        }
        BigDecimal available = realBalance(DynamicObjectUtils.getPkValue(delivery, "deliverymaterial"), orgId,
            DynamicObjectUtils.getPkValue(delivery, "erpstockid"));
        if (available.compareTo(delivery.getBigDecimal("deliversaleqty")) < 0) {
            NotificationUtil.showDefaultTipNotify(String.format("第%d行配送库存不足，可用库存%s。", rowIndex + 1,
                available.stripTrailingZeros().toPlainString()), view);
        }
    }

    static BigDecimal availableQty(DynamicObject row) {
        DynamicObject delivery = DynamicObjectUtils.getDynamicObjectCollection(row, "salesorderdelivery").isEmpty() ? null
            : DynamicObjectUtils.getDynamicObjectCollection(row, "salesorderdelivery").get(0);
        long orgId = delivery != null ? DynamicObjectUtils.getPkValue(delivery, "inventoryorgid") : DynamicObjectUtils.getPkValue(row, "keeperid");
        return realBalance(DynamicObjectUtils.getPkValue(row, "materielid"), orgId, DynamicObjectUtils.getPkValue(delivery, "erpstockid"));
    }

    /**
     * 物料在库存组织、仓库（0 为不限）的即时库存基本数量
     */
    public static BigDecimal realBalance(long materialId, long orgId, long stockId) {
        QFilter filter = new QFilter("material", "=", materialId).and("org", "=", orgId);
        if (stockId != 0L) {
            filter.and("warehouse", "=", stockId);
        }
        BigDecimal qty = BigDecimal.ZERO;
        for (DynamicObject balance : BusinessDataServiceHelper.load("im_inv_realbalance", "baseqty", filter.toArray())) {
            qty = qty.add(balance.getBigDecimal("baseqty"));
        }
        return qty;
    }
}
