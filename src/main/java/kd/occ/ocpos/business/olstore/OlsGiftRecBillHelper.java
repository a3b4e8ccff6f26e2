/*
 * Records gift pickups and counts what has already been taken. createGiftRecBill checks each
 * requested gift against the per-gift limit using live database counts. It then saves one pickup
 * bill with a row per gift. Counts sum receivenum across saved bills. saveRecGiftsNum stores the
 * store-wide total as text in a distributed cache that queryAllGiftsNum reads first, and it is the
 * only writer of that cache, so it must be called after a pickup for cached totals to stay
 * current.
 */
package kd.occ.ocpos.business.olstore;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 礼品领取单（ocpos_giftrecbill：会员 member、门店 store、销售组织 org、电话 telephone、礼品活动 giftset、导购 guider，
 * 分录 entryentity 为领取的礼品 item 与数量 receivenum）。门店各礼品已领的总数另记在缓存中，领取后刷新。
 */
public final class OlsGiftRecBillHelper {

    private static final String BILL = "ocpos_giftrecbill";

    /**
     * Shared across sessions; entries are keyed by store, campaign and gift, and hold plain
     * decimal strings.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ocpos-olstore-cache");

    private OlsGiftRecBillHelper() {
    }

    /** 会员在门店该活动领过的该礼品数量 */
    public static BigDecimal queryGiftsNum(long storeId, long giftSetId, long itemId, long memberId) {
        QFilter filter = new QFilter("store", "=", storeId).and("giftset", "=", giftSetId).and("entryentity.item", "=", itemId);
        // A memberId of 0 drops the member condition, giving the total for everyone at the store.
        if (memberId != 0L) {
            filter.and("member", "=", memberId);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(BILL, "entryentity.receivenum", filter.toArray())) {
            total = total.add(row.getBigDecimal("entryentity.receivenum"));
        }
        return total;
    }

    /** 门店该活动该礼品已领的总数（memberId 非 0 时只算该会员的），按礼品：有缓存时取缓存 */
    public static Map<Long, BigDecimal> queryAllGiftsNum(long storeId, long giftSetId, long itemId, long memberId) {
        Map<Long, BigDecimal> counts = new HashMap<>();
        // The cache holds only store-wide totals, so a per-member request always queries the
        // database.
        String cached = memberId == 0L ? CACHE.get(key(storeId, giftSetId, itemId)) : null;
        // The map always has the single key itemId; a cache miss falls back to the live sum
        // without filling the cache.
        counts.put(itemId, cached == null ? queryGiftsNum(storeId, giftSetId, itemId, memberId) : new BigDecimal(cached));
        return counts;
    }

    /** 门店该活动该礼品已领的总数重新算出记入缓存 */
    public static void saveRecGiftsNum(long storeId, long giftSetId, long itemId) {
        CACHE.put(key(storeId, giftSetId, itemId), queryGiftsNum(storeId, giftSetId, itemId, 0L).toPlainString());
    }

    /** 会员在该活动领过几次 */
    public static int queryVipRecNum(long giftSetId, long memberId) {
        // Counts pickup bills, not gifts, so one bill with several gift rows counts once.
        return QueryServiceHelper.query(BILL, "id", new QFilter("giftset", "=", giftSetId).and("member", "=", memberId).toArray()).size();
    }

    /**
     * 生成礼品领取单。参数 memberid、storeid、orgid、telephone、activityname（礼品活动）、guiderId、singleQty（每个礼品可领总数）
     * 及 giftsList [{item, receivenum, guider, guidephone}]。未登录 code 101；领后超出礼品可领总数 code 102。结果 {success, code, message}
     */
    @SuppressWarnings("unchecked")
    public static JSONObject createGiftRecBill(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        long memberId = ((Number) params.get("memberid")).longValue();
        long storeId = ((Number) params.get("storeid")).longValue();
        long giftSetId = ((Number) params.get("activityname")).longValue();
        List<Map<String, Object>> gifts = (List<Map<String, Object>>) params.get("giftsList");
        // A member id of 0 is treated as not logged in, and nothing is saved.
        if (memberId == 0L) {
            return result(result, false, "101", "请先登录。");
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        for (Map<String, Object> gift : gifts) {
            long itemId = ((Number) gift.get("item")).longValue();
            // receivenum is parsed through its text form, so both numbers and numeric strings are
            // accepted.
            BigDecimal qty = new BigDecimal(gift.get("receivenum").toString());
            // Each gift is checked against the store-wide live total, e.g. 8 already taken plus 3
            // requested against a singleQty of 10 fails.
            if (queryGiftsNum(storeId, giftSetId, itemId, 0L).add(qty).compareTo((BigDecimal) params.get("singleQty")) > 0) {
                // Any failure returns before saving, so a request with one over-limit gift saves
                // none of its gifts.
                return result(result, false, "102", "领取数量超出限制。");
            }
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("item", itemId);
            row.set("receivenum", qty);
            row.set("guider", gift.get("guider"));
            row.set("guidephone", gift.get("guidephone"));
        }
        bill.set("member", memberId);
        bill.set("store", storeId);
        bill.set("org", params.get("orgid"));
        bill.set("telephone", params.get("telephone"));
        bill.set("giftset", giftSetId);
        bill.set("guider", params.get("guiderId"));
        bill.set("receivetime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return result(result, true, "0", "领取成功。");
    }

    private static String key(long storeId, long giftSetId, long itemId) {
        // For example, store 5, campaign 7 and item 9 give giftrec_5_7_9.
        return "giftrec_" + storeId + "_" + giftSetId + "_" + itemId;
    }

    /**
     * Fills the passed object in place and returns it, so callers can return in one line.
     */
    private static JSONObject result(JSONObject result, boolean success, String code, String message) {
        result.put("success", success);
        result.put("code", code);
        result.put("message", message);
        return result;
    }
}
