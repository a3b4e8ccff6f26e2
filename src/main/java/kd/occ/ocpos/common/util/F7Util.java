/*
 * Builds QFilter conditions that limit the base data pickers (F7) on retail forms. Most methods
 * first collect ids and wrap them in an id-in filter. The ids come from queries or loaded
 * entities: sale content barcodes, inventory-enabled materials, warehouse locations, user
 * departments, or organizations from InventoryUtils. The other methods are fixed field conditions.
 * getMaterialFilter and getBillTypeFilter can return null, so callers must check before combining
 * them.
 */
package kd.occ.ocpos.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.PosItemUtil;

/**
 * F7 选择的过滤条件
 */
public final class F7Util {

    private F7Util() {
    }

    /** 商品的条码：门店该币别启用的销售内容（ocdbd_itemsalecontent）中该商品（itemid）的条码（barcodeid） */
    public static QFilter getBarCodeByGoodsIdFilter(long branchId, long currencyId, long goodsId) {
        // The empty third argument is passed to PosItemUtil as is, and the goods condition is then
        // added onto the filter it returns.
        QFilter filter = PosItemUtil.getSaleContentFilter(branchId, currencyId, "");
        filter.and("itemid", "=", goodsId);
        List<Object> barCodeIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_itemsalecontent", "barcodeid", filter.toArray())) {
            // Barcode ids are gathered in query order, and duplicates are not removed.
            barCodeIds.add(row.get("barcodeid"));
        }
        return new QFilter("id", "in", barCodeIds);
    }

    /** 物料库存信息：已审核、可用 */
    public static QFilter getMaterialInvFilter() {
        // Status C and enable "1" are the two fixed conditions, reused by getMaterialFilter.
        return new QFilter("status", "=", "C").and("enable", "=", "1");
    }

    /**
     * 商品：字段所指物料有已审核、可用的库存信息；没有任何这样的库存信息时为 null
     */
    public static QFilter getMaterialFilter(String materialField) {
        List<Object> materialIds = new ArrayList<>();
        // Every qualifying inventory info row is read, and its masterid value is collected.
        for (DynamicObject info : QueryServiceHelper.query("bd_materialinventoryinfo", "masterid", getMaterialInvFilter().toArray())) {
            materialIds.add(info.get("masterid"));
        }
        // Returns null rather than an empty in-list when no row qualifies, so the caller decides
        // what having no filter means.
        return materialIds.isEmpty() ? null : new QFilter(materialField, "in", materialIds);
    }

    /** 仓位：仓库（bd_warehouse）分录中的仓位 */
    public static QFilter getErpStockPositionidFilter(long stockId) {
        List<Object> locationIds = new ArrayList<>();
        // The whole warehouse is loaded just to read the location of each entry row.
        DynamicObject stock = BusinessDataServiceHelper.loadSingle(stockId, "bd_warehouse");
        for (DynamicObject row : DynamicObjectUtils.getDynamicObjectCollection(stock, "entryentity")) {
            locationIds.add(DynamicObjectUtils.getPkValue(row, "location"));
        }
        return new QFilter("id", "in", locationIds);
    }

    /** 导购开单门店：当前用户为启用收银员或销售员的门店 */
    public static QFilter getBranchSalerFilterToStore() {
        return new QFilter("id", "in", OwnerUtil.getOwnerIdsToStore());
    }

    /** 销售员：门店启用的销售员（渠道用户） */
    public static QFilter getSalerFilter(long branchId) {
        // Three conditions: the owner is the branch, the record is enabled, and it is flagged as
        // saler.
        return new QFilter("owner", "=", branchId).and("enable", "=", "1").and("issaler", "=", Boolean.TRUE);
    }

    /** 配送方式：启用的；商品限定了配送方式（distributionmodes）时只取这些 */
    public static QFilter getDistributionModeFilter(DynamicObject goods) {
        QFilter filter = new QFilter("enable", "=", "1");
        List<Object> modeIds = new ArrayList<>();
        for (DynamicObject row : DynamicObjectUtils.getDynamicObjectCollection(goods, "distributionmodes")) {
            modeIds.add(DynamicObjectUtils.getPkValue(row, "fbasedataid"));
        }
        // An empty distributionmodes list leaves only the enable condition, so all enabled modes
        // are offered.
        return modeIds.isEmpty() ? filter : filter.and("id", "in", modeIds);
    }

    /** 库存组织：按取数范围的库存组织 */
    public static QFilter getStockOrgFilter(long saleOrgId, String invQueryRange) {
        // Range "1" limits the picker to the default inventory org, and any other value allows all
        // orgs, as decided in InventoryUtils.
        return new QFilter("id", "in", kd.occ.ocpos.common.saleorder.InventoryUtils.getInvOrgIds(saleOrgId, invQueryRange));
    }

    /** 销售部门：销售员的系统用户任职的部门 */
    public static QFilter getSaleDeptFilter(DynamicObject saler) {
        long userId = DynamicObjectUtils.getPkValue(saler, "sysuser");
        // A saler without sysuser skips the load, which leaves no entry rows and an empty
        // department list.
        DynamicObject user = userId == 0L ? null : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        List<Object> deptIds = new ArrayList<>();
        for (DynamicObject post : DynamicObjectUtils.getDynamicObjectCollection(user, "entryentity")) {
            // Each post row contributes its dpt, so a user posted in several departments yields
            // several ids.
            deptIds.add(DynamicObjectUtils.getPkValue(post, "dpt"));
        }
        return new QFilter("id", "in", deptIds);
    }

    /** 配送门店的仓库：门店库存组织已启用的仓库 */
    public static QFilter getStockIdFilter(DynamicObject branch) {
        DynamicObject invOrg = kd.occ.ocpos.common.saleorder.InventoryUtils.getInvOrg(branch);
        // The branch's inventory org id is wrapped in a one-element list because the service takes
        // a list of orgs.
        List<Long> orgIds = java.util.Collections.singletonList(DynamicObjectUtils.getPkValue(invOrg));
        // The IWareHouseService result from the im service is used directly as the in-list of
        // warehouse ids.
        return new QFilter("id", "in", kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("scmc", "im", "IWareHouseService",
            "getAllSetupWarehouseIDs", new Object[]{orgIds}));
    }

    /** 基库仓存位置：所属仓库（stock）为该仓库的 */
    public static QFilter getStockPositionidFilter(long stockId) {
        return new QFilter("stock", "=", stockId);
    }

    /** 门店（按业务员）：当前用户作为渠道用户所属的门店，同 getBranchIdFilter */
    public static QFilter getBranchSalerFilter() {
        // Delegates without change, so both pickers show the same branches.
        return getBranchIdFilter();
    }

    /** 门店：当前用户的归属门店 */
    public static QFilter getBranchIdFilter() {
        return new QFilter("id", "in", OwnerUtil.getOwnerIds());
    }

    /**
     * 选单的单据类型（bos_billtype 按编码）：源单页面类型可选的零售单据类型，与其选单范围一致；未知类型不限
     */
    public static QFilter getBillTypeFilter(String type) {
        kd.occ.ocpos.common.enums.BillTypeEnum[] types;
        // Each source page code maps to the retail bill types it may pick from, and codes sharing
        // a case share the same set.
        switch (type) {
            case "DGD":
                types = new kd.occ.ocpos.common.enums.BillTypeEnum[]{kd.occ.ocpos.common.enums.BillTypeEnum.STORE};
                break;
            case "YDWKD":
            case "CANCELORDER":
                types = new kd.occ.ocpos.common.enums.BillTypeEnum[]{kd.occ.ocpos.common.enums.BillTypeEnum.RESERVE};
                break;
            case "SXD":
            case "CVTSALE":
                types = new kd.occ.ocpos.common.enums.BillTypeEnum[]{kd.occ.ocpos.common.enums.BillTypeEnum.RETAIL, kd.occ.ocpos.common.enums.BillTypeEnum.RESERVE,
                    kd.occ.ocpos.common.enums.BillTypeEnum.CVTSALE, kd.occ.ocpos.common.enums.BillTypeEnum.GUIDE, kd.occ.ocpos.common.enums.BillTypeEnum.GROUP};
                break;
            case "LSWKD":
            case "RETURNSALE":
            case "CHANGE":
                types = new kd.occ.ocpos.common.enums.BillTypeEnum[]{kd.occ.ocpos.common.enums.BillTypeEnum.RETAIL, kd.occ.ocpos.common.enums.BillTypeEnum.CVTSALE,
                    kd.occ.ocpos.common.enums.BillTypeEnum.GUIDE, kd.occ.ocpos.common.enums.BillTypeEnum.GROUP};
                break;
            default:
                return null;
        }
        List<String> numbers = new ArrayList<>();
        for (kd.occ.ocpos.common.enums.BillTypeEnum billType : types) {
            // Bill types are matched on bos_billtype by each enum's number code, not by id.
            numbers.add(billType.getNumber());
        }
        return new QFilter("number", "in", numbers);
    }
}
