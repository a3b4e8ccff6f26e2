/*
 * Resolves the inventory organizations and the warehouse tied to a store, or to a sales or
 * purchase organization. The default lookups first ask the org delegation view (03 or 02 to 05)
 * through OrgUnitServiceHelper. They fall back to the source org itself only when it carries
 * function 05, and use 0 for none. The list lookups merge the delegated orgs with the source org
 * by the same rule. Methods that return DynamicObject load the resolved id from bos_org and give
 * null when the id is 0.
 */
package kd.occ.ocpos.common.saleorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 库存组织
 */
public final class InventoryUtils {

    private InventoryUtils() {
    }

    /**
     * 门店的默认渠道仓库（ococic_warehouse：所属渠道 ownerchannelid，默认 isdefault 优先），无则为 null
     */
    public static DynamicObject getDefaultChannelStock(DynamicObject branch) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("ownerchannelid", "=", kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(branch));
        // Sorting by isdefault descending puts a default warehouse first when one exists;
        // otherwise the first returned row is taken, and only the id field is loaded.
        DynamicObject[] stocks = BusinessDataServiceHelper.load("ococic_warehouse", "id", filter.toArray(), "isdefault desc");
        return stocks.length == 0 ? null : stocks[0];
    }

    /**
     * 门店的库存组织：门店销售组织（saleorg）的默认库存组织，无则为 null
     */
    public static DynamicObject getInvOrg(DynamicObject branch) {
        long invOrgId = getDefaultInvOrgId(kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(branch, "saleorg"));
        // An id of 0 means no inventory org was found, and null is returned without a load.
        return invOrgId == 0L ? null : BusinessDataServiceHelper.loadSingle(invOrgId, "bos_org");
    }

    /**
     * 库存组织的默认货主：其所属公司，无则为组织本身；无库存组织为 null
     */
    public static DynamicObject getDefaultOwner(long invOrgId) {
        // An id of 0 short-circuits to null without calling InventoryHelper.
        Object ownerId = invOrgId == 0L ? null : kd.occ.ocpos.business.inventory.InventoryHelper.getDefaultOwner("bos_org", invOrgId, 0L);
        return ownerId == null ? null : BusinessDataServiceHelper.loadSingle(ownerId, "bos_org");
    }

    /**
     * 销售组织的默认库存组织：销售（03）到库存（05）视图的默认委托关系，无则销售组织自身有库存职能（05）时为其本身，否则为 0
     */
    public static long getDefaultInvOrgId(long saleOrgId) {
        // A non-null delegated org wins outright, even when the sales org itself also has function
        // 05.
        Long invOrgId = OrgUnitServiceHelper.getToOrg("03", "05", saleOrgId, true);
        if (invOrgId != null) {
            return invOrgId;
        }
        // The non-zero check keeps a missing org from being queried for its functions.
        return saleOrgId != 0L && OrgUnitServiceHelper.checkOrgFunction(saleOrgId, "05") ? saleOrgId : 0L;
    }

    /**
     * 按取数范围的库存组织：范围 1 仅默认库存组织，其余为全部库存组织
     */
    public static java.util.List<Long> getInvOrgIds(long saleOrgId, String invQueryRange) {
        // Only the exact text "1" narrows the result to the default org; null or any other value
        // falls through to all delegated orgs.
        if ("1".equals(invQueryRange)) {
            long invOrgId = getDefaultInvOrgId(saleOrgId);
            // Both branches return a fresh mutable ArrayList. With no default org the list is
            // empty, and F7Util still wraps it in an id-in filter.
            return invOrgId == 0L ? new java.util.ArrayList<>() : new java.util.ArrayList<>(java.util.Collections.singletonList(invOrgId));
        }
        return getInvOrgIds(saleOrgId);
    }

    /**
     * 仓库已启用的库存组织（仓库启用记录 im_warehousesetup：org、warehouse）
     */
    public static java.util.List<Long> getInvOrgIdsByStock(long stockId) {
        java.util.List<Long> orgIds = new java.util.ArrayList<>();
        // Each im_warehousesetup row whose warehouse equals stockId contributes its org, in query
        // order.
        for (DynamicObject setup : kd.bos.servicehelper.QueryServiceHelper.query("im_warehousesetup", "org",
                new kd.bos.orm.query.QFilter("warehouse", "=", stockId).toArray())) {
            orgIds.add(setup.getLong("org"));
        }
        return orgIds;
    }

    /**
     * 销售组织的全部库存组织：销售（03）到库存（05）视图的委托关系，销售组织自身有库存职能（05）时含其本身
     */
    public static java.util.List<Long> getInvOrgIds(long saleOrgId) {
        java.util.List<Long> invOrgIds = new java.util.ArrayList<>(OrgUnitServiceHelper.getAllToOrg("03", "05", saleOrgId));
        // The contains check stops the sales org being listed twice when it is both delegated and
        // has function 05. For example, delegations [101, 102] for sales org 100 with function 05
        // give [101, 102, 100].
        if (saleOrgId != 0L && OrgUnitServiceHelper.checkOrgFunction(saleOrgId, "05") && !invOrgIds.contains(saleOrgId)) {
            invOrgIds.add(saleOrgId);
        }
        return invOrgIds;
    }

    /**
     * 采购组织的默认库存组织：采购（02）到库存（05）视图的默认委托关系，无则采购组织自身有库存职能（05）时为其本身，否则为 0
     */
    public static long getDefaultInvOrgIdByPur(long purOrgId) {
        // Same fallback rule as getDefaultInvOrgId, with view 02 as the source.
        Long invOrgId = OrgUnitServiceHelper.getToOrg("02", "05", purOrgId, true);
        if (invOrgId != null) {
            return invOrgId;
        }
        return purOrgId != 0L && OrgUnitServiceHelper.checkOrgFunction(purOrgId, "05") ? purOrgId : 0L;
    }
}
