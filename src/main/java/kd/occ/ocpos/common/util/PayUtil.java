/*
 * Reads cashier roles (ocdbd_cashierrole) for checkout: loads roles with their authority entries,
 * and turns a role's pay-mode entries into pay options filtered by display position and sale
 * direction. The JSON overload does the filtering. The DynamicObject overload reuses it and loads
 * each chosen pay mode record again by the id it put in the JSON. Every call loads from the
 * service; nothing is cached.
 */
package kd.occ.ocpos.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收银支付：收银角色（ocdbd_cashierrole）及其权限项分录（entryentity：authority 权限项，isoperate 可操作）
 */
public final class PayUtil {

    private PayUtil() {
    }

    /**
     * 收银角色，含权限项分录
     */
    public static DynamicObject[] getCashierRoleList(Object[] cashierRoleIds) {
        // Only id and the two authority entry fields are loaded. The array holds just the roles
        // that match the ids, so its length can be shorter than the input.
        return BusinessDataServiceHelper.load("ocdbd_cashierrole", "id,entryentity.authority,entryentity.isoperate",
                new QFilter("id", "in", cashierRoleIds).toArray());
    }

    /**
     * 收银角色可用的支付方式，按支付方式分录（paymodeentity：payway 支付方式，displaytype 显示位置 main 快捷栏 /
     * more 更多，isdefault 默认，saleoption 1 收款 0 退款、空为两者）的顺序；displayType、saleOption 为空时不限。
     * 每项含 id、number、name、isdefault、isallowfinalpay（终态单据可用）、iselectronicpay
     */
    public static java.util.List<com.alibaba.fastjson.JSONObject> getDisplayPayModeData(long cashierRoleId, long posId,
            String displayType, String saleOption) {
        java.util.List<com.alibaba.fastjson.JSONObject> payModes = new java.util.ArrayList<>();
        DynamicObject cashierRole = BusinessDataServiceHelper.loadSingle(cashierRoleId, "ocdbd_cashierrole");
        // A role without the paymodeentity property gives an empty list, as a missing role does.
        if (cashierRole == null || !cashierRole.containsProperty("paymodeentity")) {
            return payModes;
        }
        for (DynamicObject entry : cashierRole.getDynamicObjectCollection("paymodeentity")) {
            DynamicObject payWay = entry.getDynamicObject("payway");
            String option = entry.getString("saleoption");
            // Since && binds tighter than ||, an entry is skipped when it has no payway, when a
            // displayType is given and differs, or when a saleOption is given and the entry has a
            // different non-empty option. Example: with saleOption "1", entries marked "1" or left
            // empty stay and entries marked "0" are skipped.
            if (payWay == null || !org.apache.commons.lang3.StringUtils.isEmpty(displayType) && !displayType.equals(entry.getString("displaytype"))
                    || !org.apache.commons.lang3.StringUtils.isEmpty(saleOption) && !org.apache.commons.lang3.StringUtils.isEmpty(option) && !saleOption.equals(option)) {
                continue;
            }
            // An ordered JSONObject keeps the keys in the order written below, which fixes their
            // order in the serialized output.
            com.alibaba.fastjson.JSONObject payMode = new com.alibaba.fastjson.JSONObject(true);
            // The id is the payway's primary key; the other overload uses it to reload the
            // ocdbd_paymode record.
            payMode.put("id", payWay.getPkValue());
            payMode.put("number", payWay.getString("number"));
            payMode.put("name", payWay.getString("name"));
            payMode.put("isdefault", entry.getBoolean("isdefault"));
            payMode.put("isallowfinalpay", payWay.getBoolean("isallowfinalpay"));
            payMode.put("iselectronicpay", payWay.getBoolean("iselectronicpay"));
            payModes.add(payMode);
        }
        return payModes;
    }

    /**
     * 收银角色可用的支付方式（记录本身），筛选同上
     */
    public static java.util.List<DynamicObject> getDisplayPayModeData(long cashierRoleId, String displayType, String saleOption) {
        java.util.List<DynamicObject> payWays = new java.util.ArrayList<>();
        // Reloads one ocdbd_paymode record per kept entry, in entry order, so the result lines up
        // with the JSON overload's list.
        for (com.alibaba.fastjson.JSONObject payMode : getDisplayPayModeData(cashierRoleId, 0L, displayType, saleOption)) {
            payWays.add(BusinessDataServiceHelper.loadSingle(payMode.get("id"), "ocdbd_paymode"));
        }
        return payWays;
    }

    /**
     * 收银角色的权限项分录，无该角色时为空
     */
    public static DynamicObjectCollection getAuthItemData(long cashierRoleId) {
        DynamicObject cashierRole = BusinessDataServiceHelper.loadSingle(cashierRoleId, "ocdbd_cashierrole");
        // A missing role gives a new empty collection, so callers can iterate without a null
        // check.
        return cashierRole == null ? new DynamicObjectCollection() : cashierRole.getDynamicObjectCollection("entryentity");
    }
}
