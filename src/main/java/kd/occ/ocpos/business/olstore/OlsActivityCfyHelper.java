/*
 * Returns the picture of the first running online-store campaign that applies to a given store and
 * item. Campaigns are checked in ascending id order, so when several match, the lowest id wins.
 */
package kd.occ.ocpos.business.olstore;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 线上门店的活动配置（ocpos_olsactivitycfg：已审核 billstatus C、有效 enable 1、生效中 activitystatus 1；适用门店树形分录 branchreeentryentity（门店 branchid）为空时各店都有；
 * 商品选择方式 itemselected 1 全部商品、2 清单外的商品、3 清单内的商品，清单 itemlistentry 为商品 itemid 或商品分类 itemclassid；活动图 picture）
 */
public final class OlsActivityCfyHelper {

    private OlsActivityCfyHelper() {
    }

    /** 门店里该商品参与的活动的活动图，没有为 null */
    public static String getActivityPic(long customerId, long itemId) {
        // Class ids come back as strings, so class rows are compared through String.valueOf.
        List<String> classIds = OlstoreConfigHelper.getItemClassByItemId(itemId);
        QFilter filter = new QFilter("billstatus", "=", "C").and("enable", "=", "1").and("activitystatus", "=", "1");
        for (DynamicObject activity : BusinessDataServiceHelper.load("ocpos_olsactivitycfg", "", filter.toArray(), "id")) {
            if (!activity.getDynamicObjectCollection("branchreeentryentity").isEmpty() && activity.getDynamicObjectCollection("branchreeentryentity").stream()
                    .noneMatch(row -> DynamicObjectUtils.getPkValue(row, "branchid") == customerId)) {
                continue;
            }
            // An item counts as listed when a row names the item itself or one of its classes.
            boolean listed = activity.getDynamicObjectCollection("itemlistentry").stream().anyMatch(row -> DynamicObjectUtils.getPkValue(row, "itemid") == itemId
                || classIds.contains(String.valueOf(DynamicObjectUtils.getPkValue(row, "itemclassid"))));
            String selected = activity.getString("itemselected");
            // && binds tighter than ||, so each mode is tested on its own, e.g. mode 2 with a
            // listed item moves on to the next campaign.
            if ("1".equals(selected) || "2".equals(selected) && !listed || "3".equals(selected) && listed) {
                return activity.getString("picture");
            }
        }
        return null;
    }
}
