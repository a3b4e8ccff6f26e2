/*
 * Matches promotion bills against sales order goods rows and keeps the order's promotion entry in
 * step with the matches. It also computes promotion discounts and gift detail lines.
 * matchPromotion is the core that the form-side and online-store helpers use. setPromotionInfo and
 * clearUnMatchPromotion apply its two result lists to the promotion entry.
 * executePromotionCalcRule spreads the discounts of executed promotions over the rows, then lets
 * SaleOrderAmountHelper recalculate amounts. Rows are referenced as 1-based positions in
 * comma-separated text.
 */
package kd.occ.ocpos.business.promotion;

import java.math.BigDecimal;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.common.entity.request.CxRequestEntity;
import kd.occ.ocpos.common.entity.request.CxResultEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.bos.form.IFormView;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.SaleOrderAmountHelper;

/**
 * 零售单促销：按商品行匹配促销，商品行变化后撤销已执行的促销
 */
public final class SaleorderPromotionHelper {

    private SaleorderPromotionHelper() {
    }

    /**
     * 促销匹配：生效的已审核促销（ocdpm_promote：billstatus C，startdate 至 enddate 含单据日期，org 为空或为请求组织）中，
     * 商品范围（itementity 的 item 或 itemclass，无行为全部商品）含本次录入商品（未指定时为任一商品行）的为匹配结果，
     * 带上其适用的商品行序号；不适用任何商品行的促销为未匹配
     */
    public static CxResultEntity matchPromotion(CxRequestEntity req) {
        CxResultEntity result = new CxResultEntity();
        // The query filters only on billstatus. The org and the date window are checked in memory
        // against the bill date parsed from the request's text.
        java.util.Date billDate = kd.occ.ocbase.common.util.DateUtil.getDateTimeFormat(req.getBillDate());
        QFilter filter = new QFilter("billstatus", "=", "C");
        for (DynamicObject promote : BusinessDataServiceHelper.load("ocdpm_promote",
                "id,number,name,org,startdate,enddate,promotiontype,itementity.item,itementity.itemclass", filter.toArray())) {
            long orgId = DynamicObjectUtils.getPkValue(promote, "org");
            java.util.Date start = promote.getDate("startdate");
            java.util.Date end = promote.getDate("enddate");
            // A promotion with no org applies to every org, and a missing start or end date leaves
            // that side open. Both bounds are inclusive.
            if ((orgId != 0L && !String.valueOf(orgId).equals(req.getOrgId())) || (start != null && billDate.before(start))
                    || (end != null && billDate.after(end))) {
                continue;
            }
            StringBuilder seqs = new StringBuilder();
            for (MaterialEntryEntity material : req.getMaterialEntries()) {
                if (inScope(promote, material)) {
                    // For example, materials with indexes 0 and 2 in scope give goodsseq "1,3".
                    seqs.append(seqs.length() == 0 ? "" : ",").append(material.getIndex() + 1);
                }
            }
            // There are three outcomes. If no row is in scope, the id goes on the unmatched list.
            // If the match also covers the current material, or no current material is set, it is
            // reported. If the promotion fits other rows but not the current material, it goes in
            // neither list, so its existing entry row stays as it is.
            if (seqs.length() == 0) {
                result.getUnMatchPlan().add((Long) promote.getPkValue());
            } else if (req.getMatchMaterial() == null || inScope(promote, req.getMatchMaterial())) {
                JSONObject matched = new JSONObject();
                matched.put("promotionid", promote.getPkValue());
                // The lowest-seqno rule becomes the entry's stored rule id, which
                // executePromotionCalcRule later loads.
                matched.put("promoteruleid", firstRuleId(promote.getPkValue()));
                matched.put("promotionnum", DynamicObjectUtils.getString(promote, "number"));
                matched.put("promotionname", DynamicObjectUtils.getString(promote, "name"));
                matched.put("promotiontype", DynamicObjectUtils.getPkValue(promote, "promotiontype"));
                matched.put("goodsseq", seqs.toString());
                result.getResMultiPromotion().add(matched);
            }
        }
        return result;
    }

    /** 促销的首档规则（ocdpm_promote_rule 中 promotebillid 为该促销、seqno 最小的），无规则为 0 */
    private static long firstRuleId(Object promoteId) {
        // Loads all rules of the promotion sorted by seqno and takes the first. 0 signals a
        // promotion without rules.
        DynamicObject[] rules = BusinessDataServiceHelper.load("ocdpm_promote_rule", "id,seqno", new QFilter("promotebillid", "=", promoteId).toArray(), "seqno");
        return rules.length == 0 ? 0L : DynamicObjectUtils.getPkValue(rules[0]);
    }

    /**
     * A row is in scope when any itementity row names its item id or one of its class ids. Ids are
     * compared as strings, and a zero id never matches. A promotion without itementity rows covers
     * all goods.
     */
    private static boolean inScope(DynamicObject promote, MaterialEntryEntity material) {
        DynamicObjectCollection items = DynamicObjectUtils.getDynamicObjectCollection(promote, "itementity");
        for (DynamicObject item : items) {
            long itemId = DynamicObjectUtils.getPkValue(item, "item");
            long classId = DynamicObjectUtils.getPkValue(item, "itemclass");
            if ((itemId != 0L && String.valueOf(itemId).equals(material.getItemId()))
                    || (classId != 0L && material.getClassIds().contains(String.valueOf(classId)))) {
                return true;
            }
        }
        return items.isEmpty();
    }

    /**
     * 匹配上的促销写入促销分录（promotionentity）：已有的更新其商品行序号，没有的新增一行（未执行）
     */
    public static void setPromotionInfo(IFormView view, List<JSONObject> promotions) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("promotionentity");
        for (JSONObject promotion : promotions) {
            // Rows are matched by promotion id, so an entry already listed keeps its rule and
            // execute flag; only its row numbers are refreshed.
            DynamicObject row = rows.stream().filter(x -> DynamicObjectUtils.getLong(x, "promotionid") == promotion.getLongValue("promotionid"))
                .findFirst().orElse(null);
            if (row == null) {
                row = rows.addNew();
                // seq is set after addNew, so it equals the new row's 1-based position, for
                // example 3 when two rows already exist.
                row.set("seq", rows.size());
                row.set("promotionid", promotion.getLongValue("promotionid"));
                row.set("promoteruleid", promotion.getLongValue("promoteruleid"));
                row.set("promotionnum", promotion.getString("promotionnum"));
                row.set("promotionname", promotion.getString("promotionname"));
                row.set("promotiontype", promotion.get("promotiontype"));
                // New entries start unexecuted, so executePromotionCalcRule skips them until
                // execute is set.
                row.set("execute", Boolean.FALSE);
            }
            row.set("promotiongoodseq", promotion.getString("goodsseq"));
        }
        view.updateView("promotionentity");
    }

    /**
     * 删除不再匹配的促销的分录行
     */
    public static void clearUnMatchPromotion(IFormView view, List<Long> unMatchPlans) {
        // Rows whose promotion id is in the list are removed whatever their execute flag.
        view.getModel().getEntryEntity("promotionentity").removeIf(x -> unMatchPlans.contains(DynamicObjectUtils.getLong(x, "promotionid")));
        view.updateView("promotionentity");
    }

    /**
     * 执行促销计算规则：非赠品行的促销折让与其非赠品促销明细清空后，按每个已执行的促销（promotionentity.execute）的规则
     * （ocdpm_promote_rule：满额 fullamount 减 reduceamount，或折扣率 discountrate%）重算其商品序号所指行的促销折让
     * （满减按行折后金额比例分摊，末行取尾差），记促销明细（salesorderpromote：promotionactid、promotionno、promotiondiscount），
     * 最后重算各行金额与用券分摊
     */
    public static void executePromotionCalcRule(DynamicObject saleOrder) {
        DynamicObjectCollection goods = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        for (DynamicObject row : goods) {
            if (!row.getBoolean("ispresent")) {
                // Only detail lines whose promotegoodsid resolves to 0 are removed. Gift lines
                // with a gift item survive a recalculation.
                row.set("promotiondiscount", BigDecimal.ZERO);
                row.getDynamicObjectCollection("salesorderpromote").removeIf(x -> DynamicObjectUtils.getPkValue(x, "promotegoodsid") == 0L);
            }
        }
        for (DynamicObject promotion : DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "promotionentity")) {
            // Unexecuted promotions and rule ids that no longer load are skipped.
            DynamicObject rule = promotion.getBoolean("execute")
                ? BusinessDataServiceHelper.loadSingle(DynamicObjectUtils.getLong(promotion, "promoteruleid"), "ocdpm_promote_rule") : null;
            if (rule == null) {
                continue;
            }
            List<DynamicObject> rows = new java.util.ArrayList<>();
            BigDecimal base = BigDecimal.ZERO;
            for (String seq : DynamicObjectUtils.getString(promotion, "promotiongoodseq").split(",")) {
                // Blank numbers, numbers outside the goods list and gift rows are ignored, so base
                // covers only paid rows. For example, "1,3" on rows with line bases 30 and 60
                // gives a base of 90.
                int index = seq.trim().isEmpty() ? -1 : Integer.parseInt(seq.trim()) - 1;
                if (index >= 0 && index < goods.size() && !goods.get(index).getBoolean("ispresent")) {
                    rows.add(goods.get(index));
                    base = base.add(lineBase(goods.get(index)));
                }
            }
            BigDecimal reduce = rule.getBigDecimal("reduceamount");
            BigDecimal rate = rule.getBigDecimal("discountrate");
            // A positive reduceamount makes the rule a full reduction; otherwise discountrate is
            // used. A reduction applies only when base reaches fullamount.
            boolean isReduce = reduce != null && reduce.signum() > 0;
            if (isReduce && base.compareTo(DynamicObjectUtils.getBigDecimal(rule, "fullamount")) < 0) {
                continue;
            }
            BigDecimal left = isReduce ? reduce : BigDecimal.ZERO;
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                BigDecimal part;
                if (isReduce) {
                    // Every row but the last gets reduce × lineBase / base, rounded half-up to 2
                    // places. The last row takes what remains, so the parts add up exactly:
                    // reducing 10 over bases 30 and 60 gives 3.33 and 6.67.
                    part = i == rows.size() - 1 ? left : reduce.multiply(lineBase(row)).divide(base, 2, java.math.RoundingMode.HALF_UP);
                    left = left.subtract(part);
                } else {
                    // discountrate is the percentage paid, so the discount is its complement. Rate
                    // 80 on a line base of 50 gives 50 × 20 / 100 = 10.00, and a missing or zero
                    // rate gives no discount.
                    part = rate == null || rate.signum() == 0 ? BigDecimal.ZERO : lineBase(row).multiply(new BigDecimal(100).subtract(rate))
                        .divide(new BigDecimal(100), 2, java.math.RoundingMode.HALF_UP);
                }
                // Discounts add to what earlier promotions already put on the row, so executed
                // promotions stack, and each adds its own detail line.
                row.set("promotiondiscount", row.getBigDecimal("promotiondiscount").add(part));
                DynamicObject line = row.getDynamicObjectCollection("salesorderpromote").addNew();
                line.set("promotionactid", DynamicObjectUtils.getLong(promotion, "promotionid"));
                line.set("promotionno", DynamicObjectUtils.getString(promotion, "promotionnum"));
                line.set("promotiondiscount", part);
            }
        }
        SaleOrderAmountHelper.recalculateShareAmount(saleOrder);
    }

    /** 促销计算基数：折后价 × 数量 − 手工折扣 */
    private static BigDecimal lineBase(DynamicObject row) {
        // The manual discount is taken off before any promotion is computed.
        return row.getBigDecimal("discountprice").multiply(row.getBigDecimal("saleqty")).subtract(row.getBigDecimal("manualdiscount"));
    }

    /**
     * 在商品行上记一条赠品促销明细（salesorderpromote）：促销（promotionactid、promotionno、promotiontype）、赠品商品与其行序号
     * （promotegoodsid、promotegoodsseq）、赠券或赠积分类型（promoteticket、promotepoint）、数量、零售价、赠品价与赠品价值、
     * 商品组（itemgroup）与参与商品序号（goodsseq）
     */
    public static void createPromoteRow(String promoteType, DynamicObject goodsEntry, DynamicObject promoteEntry, DynamicObject ticketType,
            DynamicObject pointType, DynamicObject giftGoods, BigDecimal qty, BigDecimal retailPrice, BigDecimal giftPrice, BigDecimal giftValue,
            String itemGroup, String goodsSeq, int giftSeq) {
        // Lines whose promotegoodsid resolves to id 0 are removed by the reset in
        // executePromotionCalcRule. Lines that carry gift goods are kept.
        DynamicObject line = goodsEntry.getDynamicObjectCollection("salesorderpromote").addNew();
        line.set("promotionactid", DynamicObjectUtils.getLong(promoteEntry, "promotionid"));
        line.set("promotionno", DynamicObjectUtils.getString(promoteEntry, "promotionnum"));
        line.set("promotiontype", promoteType);
        line.set("promotegoodsid", giftGoods);
        line.set("promotegoodsseq", giftSeq);
        line.set("promoteticket", ticketType);
        line.set("promotepoint", pointType);
        line.set("promotegoodsqty", qty);
        line.set("promoteretailprice", retailPrice);
        line.set("promotegiftprice", giftPrice);
        line.set("promotegiftvalue", giftValue);
        line.set("itemgroup", itemGroup);
        line.set("goodsseq", goodsSeq);
    }

    /**
     * 删除商品行后重新匹配促销：各非赠品行的促销折让与促销明细（salesorderpromote）清空，行金额与分摊重算（促销待用户重新执行）；
     * 单据上的促销按剩下的商品行重新匹配，更新其商品行序号，不再适用任何商品行的删去
     */
    public static void afterDeleteRowReMatchPromoteRule(IFormView view, int[] rowIndexs) {
        DynamicObject saleOrder = view.getModel().getDataEntity(true);
        DynamicObjectCollection rows = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        for (DynamicObject row : rows) {
            if (!row.getBoolean("ispresent")) {
                row.set("promotiondiscount", BigDecimal.ZERO);
                // Unlike executePromotionCalcRule, this clears every detail line, gift lines
                // included. Amounts are recomputed before matching.
                row.getDynamicObjectCollection("salesorderpromote").clear();
            }
        }
        SaleOrderAmountHelper.recalculateShareAmount(saleOrder);
        // The request carries only the org and the current time. With no match material set, any
        // remaining row can satisfy a promotion.
        CxRequestEntity req = new CxRequestEntity(String.valueOf(DynamicObjectUtils.getPkValue(saleOrder, "bizorgid")), null, null, null, null,
            kd.occ.ocpos.common.util.CommonUtil.format(kd.bos.servicehelper.TimeServiceHelper.now(), "yyyy-MM-dd HH:mm:ss"), null, null);
        req.setMaterialEntries(BuildParamHelper.buildMaterials(rows));
        CxResultEntity result = matchPromotion(req);
        DynamicObjectCollection promotions = view.getModel().getEntryEntity("promotionentity");
        // Matches for promotions not already on the bill are discarded. Rematching therefore only
        // renumbers or removes existing entries; it never adds new ones.
        result.getResMultiPromotion().removeIf(x -> promotions.stream()
            .noneMatch(p -> DynamicObjectUtils.getLong(p, "promotionid") == x.getLongValue("promotionid")));
        setPromotionInfo(view, result.getResMultiPromotion());
        // Surviving entries keep their execute flags, but their discounts stay cleared until
        // executePromotionCalcRule runs again.
        clearUnMatchPromotion(view, result.getUnMatchPlan());
    }

    /**
     * 礼券与促销互斥（礼券类型 ocdbd_ticketstype.isexclusive）：加礼券时单据不得有已执行的促销；执行促销时单据已用礼券
     * （useticketentity 及传入的收款、用券分录）不得有互斥类型。冲突时写入提示并返回 false
     */
    public static boolean checkTicketSexclusive(DynamicObject saleOrder, DynamicObjectCollection payTickets, DynamicObjectCollection useTickets,
                                                long ticketTypeId, long promoteId, StringBuilder msg) {
        // A positive ticketTypeId means a ticket is being added, and that is the only check made.
        // promoteId and the ticket collections are then not consulted.
        if (ticketTypeId > 0L) {
            DynamicObject ticketType = BusinessDataServiceHelper.loadSingle(ticketTypeId, "ocdbd_ticketstype");
            boolean promoted = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "promotionentity").stream()
                .anyMatch(row -> row.getBoolean("execute"));
            if (ticketType != null && ticketType.getBoolean("isexclusive") && promoted) {
                msg.append(String.format("礼券类型%s与已执行的促销互斥。", ticketType.getString("name")));
                return false;
            }
            return true;
        }
        List<Object> types = new java.util.ArrayList<>();
        // Ticket types come from the bill's own use-ticket entry and the two collections passed
        // in. A null collection is skipped.
        for (DynamicObjectCollection rows : new DynamicObjectCollection[]{DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "useticketentity"),
            payTickets, useTickets}) {
            if (rows != null) {
                rows.forEach(row -> types.add(DynamicObjectUtils.getPkValue(row, "uttickettype")));
            }
        }
        QFilter filter = new QFilter("id", "in", types.toArray()).and("isexclusive", "=", true);
        // Because of short-circuit order, the exclusivity query runs only when a promotion is
        // given and at least one ticket type was found.
        if (promoteId > 0L && !types.isEmpty() && BusinessDataServiceHelper.load("ocdbd_ticketstype", "id", filter.toArray()).length > 0) {
            msg.append("促销与单据已使用的礼券互斥。");
            return false;
        }
        return true;
    }

    /**
     * 批量执行时与该商品行同组合的行：所给序号的商品行中商品（goodsid）与之相同的各行
     */
    public static List<DynamicObject> getSameGoodsList(DynamicObject goodsEntry, String[] goodsSeqArray, DynamicObjectCollection goodsEntries) {
        List<String> seqs = java.util.Arrays.asList(goodsSeqArray);
        long goodsId = DynamicObjectUtils.getPkValue(goodsEntry, "goodsid");
        // Rows are matched by comparing their seq text with the given numbers, so the source row
        // itself is included when its seq is listed.
        return goodsEntries.stream().filter(x -> seqs.contains(x.getString("seq")) && DynamicObjectUtils.getPkValue(x, "goodsid") == goodsId)
            .collect(java.util.stream.Collectors.toList());
    }

    /**
     * 有档位的促销按执行商品取规则：促销单的各规则（ocdpm_promote_rule，promotebillid）为各档位，满量赠（PM-006）按执行商品的销售数量
     * 合计比门槛 targetqty，其余按实收（balamount）合计比门槛 targetamount，取已达到的最高档；都未达到时仍为传入的规则。
     * 给了商品行时执行商品为与之同组合的行，否则为所给序号的各行；各组合的合计记入 mapQtyAmount（键为其序号）
     */
    public static DynamicObject getPromoteRule(DynamicObject promote, String promoteType, DynamicObject promoteRule, DynamicObject goodsEntry,
                                               DynamicObjectCollection goodsEntries, String[] goodsSeqArray, java.util.Map<String, BigDecimal> mapQtyAmount) {
        List<String> seqs = java.util.Arrays.asList(goodsSeqArray);
        // With a goods row, only rows of the same goods count toward the threshold. Without one,
        // all listed rows are pooled.
        List<DynamicObject> rows = goodsEntry != null ? getSameGoodsList(goodsEntry, goodsSeqArray, goodsEntries)
            : goodsEntries.stream().filter(x -> seqs.contains(x.getString("seq"))).collect(java.util.stream.Collectors.toList());
        boolean isQty = "PM-006".equals(promoteType);
        String key = rows.stream().map(x -> x.getString("seq")).collect(java.util.stream.Collectors.joining(","));
        // The total is cached in mapQtyAmount under the joined seq list, for example "1,3". A
        // later call with the same combination and the same map reuses that total without summing
        // again.
        BigDecimal total = mapQtyAmount.computeIfAbsent(key, k -> rows.stream()
            .map(x -> DynamicObjectUtils.getBigDecimal(x, isQty ? "saleqty" : "balamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
        DynamicObject best = promoteRule;
        BigDecimal bestTarget = null;
        for (DynamicObject rule : BusinessDataServiceHelper.loadFromCache("ocdpm_promote_rule",
                new QFilter("promotebillid", "=", promote.getPkValue()).toArray()).values()) {
            BigDecimal target = DynamicObjectUtils.getBigDecimal(rule, isQty ? "targetqty" : "targetamount");
            // Picks the highest target not above the total: targets 100, 200 and 300 with a total
            // of 250 select the 200 tier. On equal targets the first seen is kept, and if no
            // target is reached the passed rule is returned.
            if (target.compareTo(total) <= 0 && (bestTarget == null || target.compareTo(bestTarget) > 0)) {
                best = rule;
                bestTarget = target;
            }
        }
        return best;
    }
}
