/*
 * Lists the gift activities running for one store and loads a single activity in full. The list
 * query loads every audited, enabled activity whose start and end dates strictly enclose the
 * current time, ordered by id. It keeps those whose branchentry is empty or contains the store,
 * then pages over that filtered sequence in memory.
 */
package kd.occ.ocpos.business.olstore;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;

/**
 * 线上门店的礼品活动（ocdbd_giftset）：已审核、启用且在起止日期内的活动；门店分录 branchentry 为空时各店都有
 */
public final class PosGiftSetHelper {

    private static final String GIFT_SET = "ocdbd_giftset";

    private PosGiftSetHelper() {
    }

    /** 门店进行中的礼品活动（id、名称、活动图），第 page 页（从 1 起） */
    public static DynamicObjectCollection getPosGiftSetList(long storeId, int page, int pageSize) {
        Date now = TimeServiceHelper.now();
        QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue()).and("enable", "=", EnableStatusEnum.ENABLE.getValue())
            .and("startdate", "<", now).and("enddate", ">", now);
        DynamicObjectCollection sets = new DynamicObjectCollection();
        // Page numbers below 1 act as page 1. For page 3 with pageSize 10, the first 20 activities
        // open to the store are passed over.
        int skip = Math.max(0, page - 1) * pageSize;
        for (DynamicObject set : BusinessDataServiceHelper.load(GIFT_SET, "id,name,schemeimg,branchentry", filter.toArray(), "id")) {
            DynamicObjectCollection branches = set.getDynamicObjectCollection("branchentry");
            // skip is decremented only for activities open to the store, because the branch test
            // short-circuits first.
            if ((branches.isEmpty() || branches.stream().anyMatch(row -> row.getLong("branch_id") == storeId)) && skip-- <= 0 && sets.size() < pageSize) {
                sets.add(set);
            }
        }
        return sets;
    }

    /** 一个礼品活动，含礼品分录 goodsentry（goodsid、priority、singgelimit 每次领取数、singleqty 可领总数）；无则为 null */
    public static DynamicObject getGiftDetailByGiftId(long giftId) {
        return BusinessDataServiceHelper.loadSingle(giftId, GIFT_SET);
    }
}
