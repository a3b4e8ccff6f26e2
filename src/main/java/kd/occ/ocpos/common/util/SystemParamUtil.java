/*
 * Reads store system parameters from ocpos_store_sysparam. A single lookup tries the row for the
 * organization and branch, then the organization-level row with branch 0. The typed getters call
 * that lookup with a fixed field key and turn the raw value into a boolean, long, string or
 * BigDecimal through CommonUtil. Each getter makes its own loads, up to two queries per call, so
 * reading many parameters makes many round trips.
 */
package kd.occ.ocpos.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 门店系统参数（ocpos_store_sysparam）：先取组织+门店的参数，无则取组织级（门店为空）的参数
 */
public final class SystemParamUtil {

    private SystemParamUtil() {
    }

    /**
     * 参数值，无参数或无该字段时为 null
     */
    public static Object getSystemParamValue(long orgId, long branchId, String key) {
        // The branch is tried first, then 0. Example: org 1 and branch 5 with no branch row reads
        // the row for org 1 and branch 0. With branchId 0, the same query runs twice.
        for (long branch : new long[]{branchId, 0L}) {
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("branch", "=", branch);
            // Only the requested field is loaded.
            DynamicObject[] params = BusinessDataServiceHelper.load("ocpos_store_sysparam", key, filter.toArray());
            // The first row found decides. A branch row whose field is empty does not fall back to
            // the organization row; the empty value is returned.
            if (params.length > 0) {
                return params[0].containsProperty(key) ? params[0].get(key) : null;
            }
        }
        return null;
    }

    /**
     * 是否控制最大找零金额（iscontrolcashreturn）
     */
    public static boolean isControlCashReturn(long orgId, long branchId) {
        // The raw value, which can be null when no row exists, is converted by CommonUtil. The
        // same pattern repeats in every boolean getter below, with only the field key changed.
        return CommonUtil.formatObjectToBoolean(getSystemParamValue(orgId, branchId, "iscontrolcashreturn"));
    }

    /**
     * 最大找零金额（maxcashreturn），未设置为 null
     */
    public static BigDecimal getMaxCashReturn(long orgId, long branchId) {
        Object value = getSystemParamValue(orgId, branchId, "maxcashreturn");
        // Null or empty text gives null. Any other text must parse as a number, or the BigDecimal
        // constructor throws NumberFormatException.
        return value == null || "".equals(value.toString()) ? null : new BigDecimal(value.toString());
    }

    /**
     * 退货默认的渠道库存状态（invstatus）的 id，未设置为 0
     */
    public static long getInvStatus(long orgId, long branchId) {
        // The stored reference is converted by CommonUtil to its id as a long.
        return CommonUtil.formatObejctToLong(getSystemParamValue(orgId, branchId, "invstatus"));
    }

    /**
     * 门店默认客户（defaultcustomer，bd_customer），未设置为 null
     */
    public static Object getDefaultCustomer(long orgId, long branchId) {
        long customerId = CommonUtil.formatObejctToLong(getSystemParamValue(orgId, branchId, "defaultcustomer"));
        // An id of 0 returns null without loading. Otherwise the full bd_customer record is
        // loaded, so the Object result is that DynamicObject.
        return customerId == 0L ? null : BusinessDataServiceHelper.loadSingle(customerId, "bd_customer");
    }

    /**
     * 会员是否必录（ismustinputmember）
     */
    public static boolean getIsMustInputMember(long orgId, long branchId) {
        return CommonUtil.formatObjectToBoolean(getSystemParamValue(orgId, branchId, "ismustinputmember"));
    }

    /**
     * 销售员是否必录（issalermustinput）
     */
    public static boolean getIsSaleMustInput(long orgId, long branchId) {
        return CommonUtil.formatObjectToBoolean(getSystemParamValue(orgId, branchId, "issalermustinput"));
    }

    /**
     * 退货原因是否必录（isreturnreasonmustinput）
     */
    public static boolean getIsReturnReasonMustInput(long orgId, long branchId) {
        return CommonUtil.formatObjectToBoolean(getSystemParamValue(orgId, branchId, "isreturnreasonmustinput"));
    }

    /**
     * 库存组织查询取数范围（invqueryrange）：1 仅默认库存组织，其余为销售组织的全部库存组织
     */
    public static String getInvQueryRange(long orgId, long branchId) {
        // Callers compare the result with "1" as text, since the value is returned as a string.
        return CommonUtil.formatStringToEmpty(getSystemParamValue(orgId, branchId, "invqueryrange"));
    }

    /**
     * 是否启用人员可销范围控制（isenableuserscopes）
     */
    public static boolean getIsEnableUserScopes(long orgId, long branchId) {
        return CommonUtil.formatObjectToBoolean(getSystemParamValue(orgId, branchId, "isenableuserscopes"));
    }

    /**
     * 结算后是否自动打印（isautoprint）
     */
    public static boolean getIsAutoPrint(long orgId, long branchId) {
        return CommonUtil.formatObjectToBoolean(getSystemParamValue(orgId, branchId, "isautoprint"));
    }

    /**
     * 退货优惠处理方式（retdiscounthandleway），未设置为空串
     */
    public static Object getRetDiscountHandleWay(long orgId, long branchId) {
        // The declared type is Object, but the value comes from formatStringToEmpty.
        return CommonUtil.formatStringToEmpty(getSystemParamValue(orgId, branchId, "retdiscounthandleway"));
    }

    /**
     * 非赠品是否允许零单价销售（isallowzerosalenotgift）
     */
    public static boolean getIsAllowZeroSaleNotGift(long orgId, long branchId) {
        return CommonUtil.formatObjectToBoolean(getSystemParamValue(orgId, branchId, "isallowzerosalenotgift"));
    }

    /**
     * 是否允许整单零金额结算（isallowzerosettleorder）
     */
    public static boolean getIsAllowZeroSettleOrder(long orgId, long branchId) {
        return CommonUtil.formatObjectToBoolean(getSystemParamValue(orgId, branchId, "isallowzerosettleorder"));
    }

    /**
     * 是否启用开单导购（isenablecounselor）
     */
    public static boolean getEnableCounselor(long orgId, long branchId) {
        return CommonUtil.formatObjectToBoolean(getSystemParamValue(orgId, branchId, "isenablecounselor"));
    }

    /**
     * 会员消费查询范围（queryvipconsumescope），未设置为 null
     */
    public static Object getQueryVipConsumeScope(long orgId, long branchId) {
        // Returns the raw value with no conversion, so its type depends on how the field is
        // defined.
        return getSystemParamValue(orgId, branchId, "queryvipconsumescope");
    }

    /**
     * 赠送商品价值控制（nogiftvaluecontrol）：2 询问，3 不允许，其他（含未设置，为空串）不控制
     */
    public static String getNoGiftValueControl(long orgId, long branchId) {
        // The codes are compared as strings; an empty string means no control.
        return CommonUtil.formatStringToEmpty(getSystemParamValue(orgId, branchId, "nogiftvaluecontrol"));
    }

    /**
     * 是否启用价格政策（isenblepricepolicy）
     */
    public static boolean getisEnablePricePolicy(long orgId, long branchId) {
        return CommonUtil.formatObjectToBoolean(getSystemParamValue(orgId, branchId, "isenblepricepolicy"));
    }

    /**
     * 批号规则（loccoderule）的 id，未设置为 0
     */
    public static long getLocCodeRuleId(long orgId, long branchId) {
        return CommonUtil.formatObejctToLong(getSystemParamValue(orgId, branchId, "loccoderule"));
    }

    /**
     * 零售默认库存类型（saleorderdefinvtype）的 id，未设置为 0
     */
    public static long getSaleOrderDefInvTypeId(long orgId, long branchId) {
        return CommonUtil.formatObejctToLong(getSystemParamValue(orgId, branchId, "saleorderdefinvtype"));
    }

    /**
     * 换货残次默认库存类型（changedefectdefinvtype），未设置为 null
     */
    public static Object getChangeDefectDefInvType(long orgId, long branchId) {
        // Like getQueryVipConsumeScope, returns the raw value and leaves conversion to the caller.
        return getSystemParamValue(orgId, branchId, "changedefectdefinvtype");
    }

    /**
     * 退货是否按售后退货规则控制（isctrlwithreturnrule）
     */
    public static boolean getIsCtrlWithReturnRule(long orgId, long branchId) {
        return CommonUtil.formatObjectToBoolean(getSystemParamValue(orgId, branchId, "isctrlwithreturnrule"));
    }

    /**
     * 退货时赠送的礼券（cashcouponreturnmode）或积分（pointreturnmode）的处理方式，未设置为空串
     */
    public static String getReturnMode(long orgId, long branchId, String key) {
        // The caller picks the field key, normally one of the two named in the comment, and any
        // other field of the parameter entity also works.
        return CommonUtil.formatStringToEmpty(getSystemParamValue(orgId, branchId, key));
    }
}
