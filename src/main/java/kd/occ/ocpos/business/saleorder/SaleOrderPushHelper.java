/*
 * Post-processing for retail orders after a push or pull. It works in three ways. It folds
 * duplicate ticket and point gift rows into one row per key. It copies an exchange bill's payment
 * rows onto its downstream retail orders and saves them. It adds matching exchange-out goods rows
 * for each returned row. All work happens in place on the passed DynamicObject, except the
 * downstream save.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 零售单下推、拉单后的处理
 */
public final class SaleOrderPushHelper {

    private SaleOrderPushHelper() {
    }

    /**
     * 合并送券、送积分明细：同一会员同一券类型的送券行合为一行（数量、券面值相加，商品序号连接），同一会员同一积分类型的
     * 送积分行合为一行（积分、积分价值相加），合并后重排序号
     */
    public static void mergeSendTicketPointEntitys(DynamicObject bill) {
        merge(bill.getDynamicObjectCollection("ticketsendentity"), new String[]{"emember", "tickettype"}, new String[]{"qty", "ticketvalue"}, "goodsseq");
        merge(bill.getDynamicObjectCollection("sendintegralentity"), new String[]{"insmember", "insmempointtype"},
            new String[]{"insintegral", "integralvalue"}, "insgoodsseq");
    }

    /**
     * The first row for each key combination survives and later duplicates are folded into it. For
     * example, rows (member 5, type 7, qty 2, seq "1") and (5, 7, qty 3, seq "2") become one row
     * with qty 5 and goods seq "1,2".
     */
    private static void merge(DynamicObjectCollection rows, String[] keys, String[] sums, String seqKey) {
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject same = kept.stream().filter(k -> sameKeys(k, row, keys)).findFirst().orElse(null);
            if (same == null) {
                kept.add(row);
                continue;
            }
            for (String sum : sums) {
                same.set(sum, DynamicObjectUtils.getBigDecimal(same, sum).add(DynamicObjectUtils.getBigDecimal(row, sum)));
            }
            String seqs = DynamicObjectUtils.getString(same, seqKey);
            String more = DynamicObjectUtils.getString(row, seqKey);
            // Empty sequence strings are skipped when joining, so no leading or trailing comma
            // appears.
            same.set(seqKey, seqs.isEmpty() ? more : more.isEmpty() ? seqs : seqs + "," + more);
        }
        // Folded rows are dropped from the collection. The survivors are renumbered 1..n so seq
        // stays contiguous.
        rows.retainAll(kept);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    private static boolean sameKeys(DynamicObject a, DynamicObject b, String[] keys) {
        for (String key : keys) {
            // Keys are compared by primary key value, so two rows with no member, both zero, count
            // as the same.
            if (DynamicObjectUtils.getPkValue(a, key) != DynamicObjectUtils.getPkValue(b, key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 换货单带金额结算后同步下游：换货单的收款分录（finentity）覆盖由其下推的下游零售单（botp_billtracker 中以其为源单的
     * ocpos_saleorder）的收款分录，并保存下游单据
     */
    public static void updateChangeBillTargartFinEntity(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        // botp_billtracker links are matched on the source entity name, the source bill id and a
        // target entity of ocpos_saleorder.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("sentity", "=", entity).and("sbillid", "=", bill.getPkValue())
            .and("tentity", "=", "ocpos_saleorder");
        for (DynamicObject link : kd.bos.servicehelper.QueryServiceHelper.query("botp_billtracker", "tbillid", filter.toArray())) {
            // A tracked target that no longer loads is skipped.
            DynamicObject target = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(link.get("tbillid"), "ocpos_saleorder");
            if (target == null) {
                continue;
            }
            DynamicObjectCollection fin = target.getDynamicObjectCollection("finentity");
            // Clearing first makes the copy a full replacement rather than an append.
            fin.clear();
            for (DynamicObject row : DynamicObjectUtils.getDynamicObjectCollection(bill, "finentity")) {
                SaleOrderWriteBackHelper.addFinRow(fin, row);
            }
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{target});
        }
    }

    /**
     * 换货单拉单后新增换出商品行：同型号换货（换货类型 1、3）时，每个退回行（销售选项 0）配一行同商品、同条码、同单位、
     * 同价的换出行（销售选项 1，数量为退回数量的绝对值，记录来源行序号）；其他换货类型由用户自行录入换出商品
     */
    public static void pushChangeBillCreateNewGoodsEntity(DynamicObject bill, JSONObject param) {
        String changeItemType = param.getString("changeitemtype");
        if (!"1".equals(changeItemType) && !"3".equals(changeItemType)) {
            return;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("goodsentryentity");
        // Iterating a snapshot keeps the rows added below out of the loop, and the collection is
        // not walked while it grows.
        List<DynamicObject> returned = new ArrayList<>(rows);
        for (DynamicObject row : returned) {
            if (!"0".equals(DynamicObjectUtils.getString(row, "saleoption"))) {
                continue;
            }
            DynamicObject out = rows.addNew();
            // Only these fields carry over; amounts are then recalculated by calculateLine.
            for (String key : new String[]{"goodsid", "barcode", "unit", "baseunit", "materielid", "retailprice", "discountprice", "discountrate", "isbook"}) {
                out.set(key, row.get(key));
            }
            // Return rows hold a negative quantity, so the absolute value is used. A return of -2
            // yields an exchange-out row of 2.
            BigDecimal qty = DynamicObjectUtils.getBigDecimal(row, "saleqty").abs();
            out.set("saleqty", qty);
            out.set("saleoption", "1");
            out.set("srcseq", DynamicObjectUtils.getString(row, "seq"));
            // seq is the new size, so the row is numbered last. For example, two existing rows
            // give seq 3.
            out.set("seq", rows.size());
            SaleAmountHelper.calculateLine(out, "saleqty");
        }
    }
}
