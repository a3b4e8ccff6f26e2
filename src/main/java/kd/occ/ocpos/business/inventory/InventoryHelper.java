/*
 * Supplies default inventory settings for stock bills. It finds the enabled inventory transaction
 * for a bill form and business type, and reads the default status and type from that transaction's
 * inbound and outbound entries. It also picks the default keeper and owner from the keeper or
 * owner type. Outbound keeper and owner follow the same rules as inbound.
 */
package kd.occ.ocpos.business.inventory;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 库存事务（im_invscheme）的默认库存状态、库存类型，及按类型取默认的保管者、货主
 */
public final class InventoryHelper {

    private InventoryHelper() {
    }

    /**
     * 单据与业务类型对应的库存事务：billform 为单据、分录 bitypeentry 中有该业务类型的可用（enable 1）im_invscheme，
     * 按编码取第一个的 id，无则为 0
     */
    public static long getInvSchemeByEntityAndBizType(String billFormId, long bizTypeId) {
        QFilter filter = new QFilter("billform", "=", billFormId).and("bitypeentry.biztype", "=", bizTypeId).and("enable", "=", "1");
        DynamicObject[] schemes = BusinessDataServiceHelper.load("im_invscheme", "id", filter.toArray(), "number");
        // Ordering by number makes the choice repeatable when several transactions match.
        return schemes.length == 0 ? 0L : (Long) schemes[0].getPkValue();
    }

    /** 收货的默认库存状态：库存事务分录 invstatusentry 中标为默认（invstatusisdefault）的，无则第一行的 invstatus */
    public static DynamicObject getDefaultInvStatus(DynamicObject invScheme) {
        return defaultOf(invScheme, "invstatusentry", "invstatusisdefault", "invstatus");
    }

    /** 收货的默认库存类型：分录 invtypeentry 的默认 invtype */
    public static DynamicObject getDefaultInvType(DynamicObject invScheme) {
        return defaultOf(invScheme, "invtypeentry", "invtypeisdefault", "invtype");
    }

    /** 发货的默认库存状态：分录 outinvstatusentry 的默认 outinvstatus */
    public static DynamicObject getDefaultOutInvStatus(DynamicObject invScheme) {
        return defaultOf(invScheme, "outinvstatusentry", "outinvstatusisdefault", "outinvstatus");
    }

    /** 发货的默认库存类型：分录 outinvtypeentry 的默认 outinvtype */
    public static DynamicObject getDefaultOutInvType(DynamicObject invScheme) {
        return defaultOf(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outinvtype");
    }

    /** 收货保管者：组织类型为该库存组织，客户、供应商类型为所给的往来方（0 为无） */
    public static Object getDefaultKeeper(String keeperType, long orgId, long partnerId) {
        // The result is a boxed id or null, so callers can set it straight into a base-data field;
        // any type other than bos_org is treated as a partner.
        return "bos_org".equals(keeperType) ? (Object) orgId : partner(partnerId);
    }

    /** 收货货主：组织类型为该库存组织所属的公司（无则组织本身），客户、供应商类型为所给的往来方（0 为无） */
    public static Object getDefaultOwner(String ownerType, long orgId, long partnerId) {
        if (!"bos_org".equals(ownerType)) {
            return partner(partnerId);
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        // Falls back to the organization itself when it has no company or the company map has no
        // id.
        return company == null || company.get("id") == null ? (Object) orgId : company.get("id");
    }

    /** 发货保管者，同收货保管者 */
    public static Object getDefaultOutKeeper(String keeperType, long orgId, long partnerId) {
        return getDefaultKeeper(keeperType, orgId, partnerId);
    }

    /** 发货货主，同收货货主 */
    public static Object getDefaultOutOwner(String ownerType, long orgId, long partnerId) {
        return getDefaultOwner(ownerType, orgId, partnerId);
    }

    private static Object partner(long partnerId) {
        // 0 means no partner and becomes null, so the field is cleared.
        return partnerId == 0L ? null : (Object) partnerId;
    }

    private static DynamicObject defaultOf(DynamicObject invScheme, String entry, String defaultFlag, String field) {
        DynamicObjectCollection rows = DynamicObjectUtils.getDynamicObjectCollection(invScheme, entry);
        // Picks the first row flagged default, otherwise the first row, and an empty entry gives
        // null; rows [A, B*] give B, while rows [A, B] give A.
        DynamicObject chosen = rows.stream().filter(row -> row.getBoolean(defaultFlag)).findFirst().orElse(rows.isEmpty() ? null : rows.get(0));
        return chosen == null ? null : chosen.getDynamicObject(field);
    }
}
