/*
 * Runs the retail-bill promotion matching for online stores and reshapes each matched promotion
 * into a result object. Each result carries header data, the goods covered and the rule tiers. For
 * every matched JSON record, the promotion bill is loaded again for its activity name, priority
 * and type number. The comma-separated row numbers are mapped back to item ids, and rules() builds
 * the tier and gift-group tree. The list is finally sorted by priority.
 */
package kd.occ.ocpos.business.promotion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.entity.request.CxPromotionRequestEntity;
import kd.occ.ocpos.common.entity.request.CxPromotionResultEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.entity.request.PromoteRuleGiftResultEntity;
import kd.occ.ocpos.common.entity.request.PromoteRuleGroupResultEntity;
import kd.occ.ocpos.common.entity.request.PromoteRuleResultEntity;

/**
 * 线上门店的促销匹配：按零售单的促销匹配规则匹配，结果为各促销（类型为促销类型编码）、参与的商品与各档规则
 * （ocdpm_promote_rule：promotebillid 为促销，seqno 为档，每档按 groupno 分赠品组，pickqty 为可选件数，giftitementry 为赠品），
 * 优先级数小的在前
 */
public final class OlstorePromotionHelper {

    private OlstorePromotionHelper() {
    }

    public static List<CxPromotionResultEntity> matchPromotion(CxPromotionRequestEntity request) {
        List<CxPromotionResultEntity> results = new ArrayList<>();
        // Only the matched records become results; the promotions the shared matcher reports as
        // unmatched are ignored here.
        for (JSONObject matched : SaleorderPromotionHelper.matchPromotion(request).getResMultiPromotion()) {
            DynamicObject promote = BusinessDataServiceHelper.loadSingle(matched.get("promotionid"), "ocdpm_promote");
            CxPromotionResultEntity result = new CxPromotionResultEntity();
            result.setId(matched.getString("promotionid"));
            result.setBillNo(matched.getString("promotionnum"));
            result.setName(matched.getString("promotionname"));
            result.setActName(promote.getString("actname"));
            result.setPriority(promote.getInt("priority"));
            result.setTypeId(matched.getLong("promotiontype"));
            // The type number is read only when promotiontype holds a loaded data object.
            // Otherwise the type name stays null, while the type id still comes from the match
            // record.
            DynamicObject type = promote.get("promotiontype") instanceof DynamicObject ? promote.getDynamicObject("promotiontype") : null;
            result.setTypeName(type == null ? null : type.getString("number"));
            for (String seq : matched.getString("goodsseq").split(",")) {
                for (MaterialEntryEntity material : request.getMaterialEntries()) {
                    // Row numbers in goodsseq are 1-based, hence index + 1. The contains check
                    // keeps each item id once, so if rows 1 and 3 hold the same goods, that item
                    // is added a single time.
                    if (String.valueOf(material.getIndex() + 1).equals(seq) && !result.getItemList().contains(material.getItemId())) {
                        result.getItemList().add(material.getItemId());
                    }
                }
            }
            result.getPromoteRuleList().addAll(rules(matched.getLongValue("promotionid")));
            results.add(result);
        }
        // Smaller priority numbers sort first. The sort is stable, so equal priorities keep the
        // order the matcher returned.
        results.sort(Comparator.comparingInt(CxPromotionResultEntity::getPriority));
        return results;
    }

    /**
     * Rows are loaded ordered by seqno and grouped in a LinkedHashMap, so tiers come out in seqno
     * order. The first row of a seqno supplies the tier's id, name and group number. Every row,
     * including that first one, then adds one gift group with its pick quantity and gift list.
     */
    private static List<PromoteRuleResultEntity> rules(long promoteId) {
        Map<String, PromoteRuleResultEntity> bySeq = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("ocdpm_promote_rule", "", new QFilter("promotebillid", "=", promoteId).toArray(), "seqno")) {
            PromoteRuleResultEntity rule = bySeq.computeIfAbsent(row.getString("seqno"), seq -> {
                PromoteRuleResultEntity made = new PromoteRuleResultEntity();
                made.setPromoteRuleId(row.getLong("id"));
                made.setPromoteRuleName(row.getString("name"));
                made.setItemGroup(row.getString("groupno"));
                return made;
            });
            PromoteRuleGroupResultEntity group = new PromoteRuleGroupResultEntity();
            group.setPickQty(row.getBigDecimal("pickqty"));
            for (DynamicObject giftRow : row.getDynamicObjectCollection("giftitementry")) {
                DynamicObject item = giftRow.getDynamicObject("gitemid");
                PromoteRuleGiftResultEntity gift = new PromoteRuleGiftResultEntity();
                gift.setGiftId(String.valueOf(DynamicObjectUtils.getPkValue(giftRow, "gitemid")));
                gift.setGiftName(item == null ? null : item.getString("name"));
                gift.setBarCode(String.valueOf(DynamicObjectUtils.getPkValue(giftRow, "gbarcodeid")));
                gift.setInventoryType(String.valueOf(DynamicObjectUtils.getPkValue(giftRow, "gdeliverystocktype")));
                // The unit falls back to "0" when the gift row has no item, because there is then
                // no sale unit to read.
                gift.setUnit(String.valueOf(item == null ? 0L : DynamicObjectUtils.getPkValue(item, "saleunit")));
                group.getGiftList().add(gift);
            }
            rule.getGroupList().add(group);
        }
        return new ArrayList<>(bySeq.values());
    }
}
