/*
 * Reads and writes online-store sale orders and their after-sale bills for members: loading an
 * order, checking return rules, creating return or exchange bills from an order, cancelling and
 * withdrawing, paged order lists, invoice requests and queries, and creating new orders. Writers
 * build or change a DynamicObject in memory and persist it with SaveServiceHelper as the last
 * step, so a failed check never leaves a partly saved bill. Results come back as maps with success
 * plus error or billId. Return and exchange creation share one builder, and so does withdrawal of
 * both kinds of bill.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocpos.common.entity.InvoiceInfoEntity;
import kd.occ.ocpos.common.enums.InvoiceStatusEnum;
import kd.occ.ocpos.common.enums.OrderStatusEnum;

/**
 * 线上门店的销售订单查询：会员的订单列表与单张订单
 */
public final class SaleOrderDBHelper {

    /** 订单列表的"全部"状态 */
    private static final String ALL = "E";

    /** 订单列表的"售后"状态：来源于订单的退换货单 */
    private static final String POST_SALE = "F";

    /** 销售退货单 */
    private static final String RETURN = "ocpos_saleorder_return";

    private SaleOrderDBHelper() {
    }

    /** 一张销售订单，含商品行与发货行 */
    public static DynamicObject querySaleOrderInfo(long billId) {
        // The loaded bill carries its goods rows and their delivery rows, which checkReturnRule
        // and addAfterSale walk.
        return BusinessDataServiceHelper.loadSingle(billId, "ocpos_saleorder");
    }

    /**
     * 售后申请前按退货规则校验订单所选商品行（goodsEntryIds）的配送方式与配送状态：每个组合都须有启用的退货规则（ocpos_returnrule）。
     * 结果 success，失败时 error 为提示
     */
    public static JSONObject checkReturnRule(DynamicObject orderInfo, boolean isRefund, List<Long> goodsEntryIds) {
        // Keys join the delivery mode id and status id, so rows with the same pair collapse into
        // one entry. For example, two deliveries with mode 5 and status 7 both map to "5_7", and
        // the later pair replaces the earlier one.
        Map<String, Map<String, DynamicObject>> modeAndStatus = new LinkedHashMap<>();
        for (DynamicObject goods : orderInfo.getDynamicObjectCollection("goodsentryentity")) {
            // Only the selected goods rows contribute combinations. An empty goodsEntryIds list
            // passes an empty map to the matcher.
            if (!goodsEntryIds.contains(goods.getLong("id"))) {
                continue;
            }
            for (DynamicObject delivery : goods.getDynamicObjectCollection("salesorderdelivery")) {
                Map<String, DynamicObject> pair = new HashMap<>(2);
                pair.put("deliverymode", delivery.getDynamicObject("deliverymode"));
                pair.put("deliverystatus", delivery.getDynamicObject("deliverystatus"));
                modeAndStatus.put(delivery.getLong("deliverymode_id") + "_" + delivery.getLong("deliverystatus_id"), pair);
            }
        }
        JSONObject result = new JSONObject();
        // The matcher reports msg, which is copied to error so the result keys match those used by
        // the other writers here.
        Map<String, Object> matched = SaleOrderReturnRuleHelper.matchReturnRuleByModeAndStatus(modeAndStatus, "deliverystatus", isRefund);
        result.put("success", matched.get("success"));
        result.put("error", matched.get("msg"));
        return result;
    }

    /**
     * 线上售后退货（退款）申请：由订单生成一张退货单（ocpos_saleorder_return）。lines 为退回的商品行 {entryid, subentryid（订单行的配送行，记为 srcdeliveryentryid）, changeqty（负数）}，
     * 为 null 时整单退回（各行全部数量）；每行退回数量不得超过可退数量（mustretqty）。退回行的金额按订单行折算为负数，param 的退货原因
     * （returnreason）、说明（comment）、来源（ordersource）、退货方式（returntype）、取件（isselfpickup、selfpickuptime）、快递（expressno、
     * expresscomp）、地址（address、districtid）与电话（deliverphonenumber）记在表头与配送行上；单据带订单的订单状态（orderstatus），
     * 退回金额合计记为应收（receivableamount）与实收合计（sumbalamount）。submit 为 true 时单据提交（B）待门店审核，
     * 否则暂存（A）。结果 success，成功时 billId 为退货单 id，失败时 error 为提示
     */
    public static Map<String, Object> addSaleReturn(DynamicObject orderInfo, JSONObject param, boolean submit, List<Map<String, Object>> lines) {
        return addAfterSale(RETURN, orderInfo, param, submit, lines);
    }

    /** 线上售后换货申请：同退货申请，由订单生成一张换货单（ocpos_salechange） */
    public static Map<String, Object> addSaleChange(DynamicObject orderInfo, JSONObject param, boolean submit, List<Map<String, Object>> lines) {
        return addAfterSale("ocpos_salechange", orderInfo, param, submit, lines);
    }

    /**
     * success is false from the start and becomes true only after the save, so every early return
     * reports failure.
     */
    private static Map<String, Object> addAfterSale(String entity, DynamicObject orderInfo, JSONObject param, boolean submit,
                                                    List<Map<String, Object>> lines) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.FALSE);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject goods : orderInfo.getDynamicObjectCollection("goodsentryentity")) {
            BigDecimal saleQty = goods.getBigDecimal("saleqty");
            // With lines null, every row returns its full sale quantity as a negative. Otherwise
            // the row is matched by comparing ids as strings, so a Long id matches a String
            // entryid. Rows no line names give null and are skipped.
            BigDecimal qty = lines == null ? saleQty.negate() : lines.stream().filter(line -> String.valueOf(goods.getPkValue()).equals(String.valueOf(line.get("entryid"))))
                .map(line -> TypeUtils.castToBigDecimal(line.get("changeqty"))).findFirst().orElse(null);
            if (qty == null) {
                continue;
            }
            // When mustretqty is not set, the whole sale quantity counts as returnable.
            BigDecimal returnable = goods.getBigDecimal("mustretqty") == null ? saleQty : goods.getBigDecimal("mustretqty");
            // Only the magnitude is compared. For example, with 3 returnable a changeqty of -4
            // gives abs 4 > 3 and stops the build before anything is saved.
            if (qty.signum() == 0 || qty.abs().compareTo(returnable) > 0) {
                result.put("error", String.format("商品%s的退货数量须在1到可退数量%s之间。", goods.getString("goodsid.name"), returnable.stripTrailingZeros().toPlainString()));
                return result;
            }
            DynamicObject row = bill.getDynamicObjectCollection("goodsentryentity").addNew();
            row.set("goodsid", goods.get("goodsid"));
            row.set("saleqty", qty);
            // Amounts are prorated from the source row to 2 decimals, HALF_UP, and take qty's
            // sign. For example, an amount of 100 over saleqty 3 returning -1 gives -33.33.
            row.set("amount", goods.getBigDecimal("amount").multiply(qty).divide(saleQty, 2, RoundingMode.HALF_UP));
            row.set("balamount", goods.getBigDecimal("balamount").multiply(qty).divide(saleQty, 2, RoundingMode.HALF_UP));
            row.set("srcbillentryid", goods.getPkValue());
            // The header total is the sum of the already rounded row amounts, so it always equals
            // the rows rather than a prorated order total.
            total = total.add(row.getBigDecimal("balamount"));
            DynamicObject delivery = row.getDynamicObjectCollection("salesorderdelivery").addNew();
            // With no subentryid, the filter below accepts any row, so the source row's first
            // delivery row is used.
            Object subEntryId = lines == null ? null : lines.stream().filter(line -> String.valueOf(goods.getPkValue()).equals(String.valueOf(line.get("entryid"))))
                .map(line -> line.get("subentryid")).findFirst().orElse(null);
            DynamicObject src = goods.getDynamicObjectCollection("salesorderdelivery").stream()
                .filter(srcRow -> subEntryId == null || String.valueOf(srcRow.getPkValue()).equals(String.valueOf(subEntryId))).findFirst().orElse(null);
            // When no source delivery row matches, the new delivery row has no source link, mode
            // or consignee.
            if (src != null) {
                delivery.set("srcdeliveryentryid", src.getPkValue());
                delivery.set("deliverymode", src.get("deliverymode"));
                delivery.set("consignee", src.get("consignee"));
            }
            // Only non-null param values are copied, and the key address is stored in fulladdress.
            for (String key : new String[]{"isselfpickup", "selfpickuptime", "expressno", "expresscomp", "returnreason", "deliverphonenumber", "districtid", "address"}) {
                if (param.get(key) != null) {
                    delivery.set("address".equals(key) ? "fulladdress" : key, param.get(key));
                }
            }
        }
        // This also catches a lines list whose entryids match no goods row of the order.
        if (bill.getDynamicObjectCollection("goodsentryentity").isEmpty()) {
            result.put("error", "请选择退货商品。");
            return result;
        }
        // One timestamp serves both the business date and the creation time, so they are always
        // equal.
        Date now = TimeServiceHelper.now();
        // The bill number comes from the code rule of the target entity, so return and exchange
        // bills are numbered separately.
        bill.set("billno", CodeRuleUtil.getCodeRule(entity));
        bill.set("member", orderInfo.get("member"));
        bill.set("salebranchid", orderInfo.get("salebranchid"));
        bill.set("sourcebillid", orderInfo.getPkValue());
        bill.set("srcbillno", orderInfo.getString("billno"));
        bill.set("bizdate", now);
        bill.set("createtime", now);
        bill.set("receivableamount", total);
        bill.set("sumbalamount", total);
        bill.set("orderstatus", orderInfo.get("orderstatus"));
        bill.set("comment", param.get("comment"));
        bill.set("ordersource", param.get("ordersource"));
        bill.set("returntype", param.get("returntype"));
        // B leaves the bill submitted for store audit; A keeps it as a draft.
        bill.set("billstatus", submit ? "B" : "A");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        result.put("success", Boolean.TRUE);
        // billId is the primary key of the new bill.
        result.put("billId", bill.getPkValue());
        return result;
    }

    /**
     * 取消待支付（C）的订单：订单状态改为已取消（Q）；订单不存在或已不是待支付时 success 为 false 并带 error
     */
    public static JSONObject cancelSaleOrder(long billId) {
        JSONObject result = new JSONObject();
        DynamicObject order = querySaleOrderInfo(billId);
        // A missing order and an order in any status other than to-be-paid are both refused, and
        // neither is saved.
        boolean toBePaid = order != null && OrderStatusEnum.TO_BE_PAID.getValue().equals(order.getString("orderstatus"));
        if (toBePaid) {
            order.set("orderstatus", OrderStatusEnum.CANCELED.getValue());
            SaveServiceHelper.save(new DynamicObject[]{order});
        }
        // error is null exactly when success is true.
        result.put("success", toBePaid);
        result.put("error", toBePaid ? null : "订单不是待支付状态，不能取消。");
        return result;
    }

    /** 退货单可撤销：已提交（B）未审核、未撤销 */
    public static boolean isAllowSaleReturnUnSubmit(DynamicObject returnInfo) {
        // Both tests are needed: after a withdrawal the bill is back at A and marked canceled, so
        // a second withdrawal is refused.
        return "B".equals(returnInfo.getString("billstatus")) && !OrderStatusEnum.CANCELED.getValue().equals(returnInfo.getString("orderstatus"));
    }

    /** 换货单可撤销：同退货单 */
    public static boolean isAllowSaleChangeUnSubmit(DynamicObject changeInfo) {
        return isAllowSaleReturnUnSubmit(changeInfo);
    }

    /** 撤销退货申请：单据回到暂存（A），订单状态为已取消；不可撤销时 success 为 false */
    public static JSONObject unSubmitSaleReturn(long billId) {
        return unSubmit(billId, "ocpos_saleorder_return");
    }

    /** 撤销换货申请 */
    public static JSONObject unSubmitSaleChange(long billId) {
        return unSubmit(billId, "ocpos_salechange");
    }

    private static JSONObject unSubmit(long billId, String entity) {
        JSONObject result = new JSONObject();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        // The same rule decides for both entities, so return and exchange bills withdraw the same
        // way.
        boolean allowed = bill != null && isAllowSaleReturnUnSubmit(bill);
        if (allowed) {
            bill.set("billstatus", "A");
            // Marking the order status canceled alongside the draft status is what makes the bill
            // non-withdrawable from then on.
            bill.set("orderstatus", OrderStatusEnum.CANCELED.getValue());
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        result.put("success", allowed);
        result.put("error", allowed ? null : "售后单已处理，不能撤销。");
        return result;
    }

    /**
     * 会员在 startTime（含）到 endTime（不含）之间的订单，新单在前，按 pageIndex（从 0 起）与 pageSize 分页。
     * orderStatus：E 全部订单，F 售后单（会员的退货单 ocpos_saleorder_return，来源业务类型 srcbillbiztype 为 H 的由换货而来），
     * 否则逗号分隔的订单状态；goodsName 为商品名称所含文字。
     */
    public static DynamicObject[] querySaleOrderList(Map<String, Object> param) {
        // The member filter and the half-open bizdate range run in the query. Status and goods
        // name are filtered in memory after loading.
        QFilter filter = new QFilter("member", "=", param.get("member"));
        filter.and("bizdate", ">=", DateUtil.getDateFormat((String) param.get("startTime")));
        filter.and("bizdate", "<", DateUtil.getDateFormat((String) param.get("endTime")));
        String orderStatus = (String) param.get("orderStatus");
        String goodsName = (String) param.get("goodsName");
        List<DynamicObject> found = new ArrayList<>();
        boolean postSale = POST_SALE.equals(orderStatus);
        // For the after-sale status, return bills are loaded instead of orders, and every loaded
        // bill passes the status test.
        for (DynamicObject order : BusinessDataServiceHelper.load(postSale ? RETURN : "ocpos_saleorder", "", filter.toArray())) {
            // Any other status is a comma-separated list. For example, "C,Q" keeps orders whose
            // orderstatus is C or Q.
            boolean statusMatch = postSale || ALL.equals(orderStatus) || Arrays.asList(orderStatus.split(",")).contains(order.getString("orderstatus"));
            // The match is a substring test. String.valueOf turns a missing goods name into the
            // text "null" so contains does not fail.
            if (statusMatch && (goodsName == null || order.getDynamicObjectCollection("goodsentryentity").stream()
                    .anyMatch(item -> String.valueOf(item.getString("goodsid.name")).contains(goodsName)))) {
                found.add(order);
            }
        }
        // Dates run newest first. Because the whole nullsLast comparator is reversed, bills with
        // no bizdate come first.
        found.sort(Comparator.comparing((DynamicObject order) -> order.getDate("bizdate"), Comparator.nullsLast(Comparator.<Date>naturalOrder())).reversed());
        int pageSize = (Integer) param.get("pageSize");
        // Paging is done in memory with both bounds clamped. For example, with 25 bills and
        // pageSize 10, pageIndex 2 returns 5 bills and pageIndex 3 returns none.
        int from = Math.min(found.size(), (Integer) param.get("pageIndex") * pageSize);
        return found.subList(from, Math.min(found.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    /**
     * 会员为订单申请开票：开票信息写到订单上，开票状态转为已申请并记下申请时间。返回不能申请的原因，申请成功为 null
     */
    public static String applyInvoiceInfo(DynamicObject orderInfo, InvoiceInfoEntity info) {
        // Only orders whose salestatus is S, ignoring case, may request an invoice.
        if (!"S".equalsIgnoreCase(orderInfo.getString("salestatus"))) {
            return "请先结算完成，才能开发票。";
        }
        String status = orderInfo.getString("invoicestatus");
        // An unset, empty or not-requested invoice status allows a request; any other status means
        // one was already made.
        if (status != null && !status.isEmpty() && !InvoiceStatusEnum.NO_APPLY_INVOICE.getValue().equals(status)) {
            return "该订单已申请开票。";
        }
        orderInfo.set("invoicetype", info.getInvoicetype());
        orderInfo.set("openquotype", info.getOpenquotype());
        orderInfo.set("name", info.getName());
        orderInfo.set("phonenumber", info.getPhonenumber());
        orderInfo.set("email", info.getEmail());
        orderInfo.set("enterprisename", info.getEnterprisename());
        orderInfo.set("taxnumber", info.getTaxnumber());
        orderInfo.set("enterpriseaddr", info.getEnterpriseaddr());
        orderInfo.set("enterprisetel", info.getEnterprisetel());
        orderInfo.set("bank", info.getBank());
        orderInfo.set("bankaccount", info.getBankaccount());
        orderInfo.set("enterprisephone", info.getEnterprisephone());
        orderInfo.set("enterpriseemail", info.getEnterpriseemail());
        // The status and request time are set in the same save as the invoice details, so they are
        // never stored apart.
        orderInfo.set("invoicestatus", InvoiceStatusEnum.APPLY_INVOICE.getValue());
        orderInfo.set("invoiceapplytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{orderInfo});
        return null;
    }

    /**
     * 订单开出的发票：发票分录 invoiceentry 最后一行的字段（entryinvoiceamount、entryinvoicetype、entryinvoicetitle、
     * entrycompanytaxno、entryinvoicedatetime、entryinvoicepdfurl ...），未开票为空
     */
    public static Map<String, Object> queryInvoiceInfo(DynamicObject orderInfo) {
        Map<String, Object> invoice = new LinkedHashMap<>();
        // Only the last invoice row is read; it is taken as the current invoice.
        java.util.List<DynamicObject> rows = orderInfo.getDynamicObjectCollection("invoiceentry");
        // With no invoice rows the map stays empty rather than holding null values.
        if (!rows.isEmpty()) {
            DynamicObject last = rows.get(rows.size() - 1);
            invoice.put("entryinvoiceamount", last.getBigDecimal("entryinvoiceamount"));
            invoice.put("entryinvoicedatetime", last.getDate("entryinvoicedatetime"));
            for (String field : new String[]{"entryinvoicetype", "entryinvoicetitle", "entrycompanytaxno", "entryinvoicepdfurl"}) {
                invoice.put(field, last.getString(field));
            }
        }
        return invoice;
    }

    /**
     * 线上门店下单：生成一张待支付（orderstatus C）的销售订单（ocpos_saleorder）。参数 member、salebranchid、orgid、saler、ordersource、
     * districtid、sumamount、sumbalamount（亦为应收 receivableamount）、sumdiscount，itemList 每行一个商品行（goodsid、materielid、unit、baseunit、auxattrid、barcode、qty、
     * retailprice、discountprice、ispresent 及发货：isselfpickup、invtypeid、stockOrgId、warehouseId、distributionModeId、consignee、
     * deliverphonenumber、fulladdress、selfpickuptime、deliverdeliverytime、deliverinstalltime；giftList 为随行赠品），promoteList 为促销，
     * ticketnumber 为所用券 id（记为 payticketinfo）。结果 {success, billId（订单）, error}
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> addSaleOrder(Map<String, Object> param) {
        // success is set before the item check, so callers must also look at error to detect an
        // empty order.
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> items = (List<Map<String, Object>>) param.get("itemList");
        result.put("success", Boolean.TRUE);
        if (items == null || items.isEmpty()) {
            result.put("error", "请选择要购买的商品。");
            return result;
        }
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        for (Map<String, Object> item : items) {
            // A row is marked as a gift only when ispresent is exactly Boolean.TRUE.
            addGoodsRow(order, item, item.get("goodsid"), TypeUtils.castToBigDecimal(item.get("qty")), Boolean.TRUE.equals(item.get("ispresent")));
            for (Map<String, Object> gift : (List<Map<String, Object>>) item.getOrDefault("giftList", new ArrayList<>())) {
                // A gift row starts as a copy of its parent item, so it inherits baseunit, stock
                // and delivery fields. Only material, unit, barcode and attributes are replaced,
                // and both prices are forced to zero, so its amounts come out as zero.
                Map<String, Object> giftRow = new HashMap<>(item);
                giftRow.put("materielid", gift.get("materielid"));
                giftRow.put("unit", gift.get("unitid"));
                giftRow.put("barcode", gift.get("barcode"));
                giftRow.put("auxattrid", null);
                giftRow.put("retailprice", BigDecimal.ZERO);
                giftRow.put("discountprice", BigDecimal.ZERO);
                // The gift row's goods id comes from the gift's itemid, and the row is always
                // marked as a gift.
                DynamicObject row = addGoodsRow(order, giftRow, gift.get("itemid"), TypeUtils.castToBigDecimal(gift.get("qty")), true);
                row.set("promotionid", gift.get("promotionid"));
                row.set("promotionname", gift.get("promotionname"));
            }
        }
        for (Map<String, Object> promote : (List<Map<String, Object>>) param.getOrDefault("promoteList", new ArrayList<>())) {
            DynamicObject row = order.getDynamicObjectCollection("promotionentity").addNew();
            row.set("promotionid", promote.get("promotionid"));
            row.set("promoteruleid", promote.get("promoteruleid"));
            row.set("priority", promote.get("priority"));
        }
        Date now = TimeServiceHelper.now();
        order.set("billno", CodeRuleUtil.getCodeRule("ocpos_saleorder"));
        order.set("member", param.get("member"));
        order.set("salebranchid", param.get("salebranchid"));
        order.set("bizorgid", param.get("orgid"));
        order.set("saler", param.get("saler"));
        order.set("ordersource", param.get("ordersource"));
        order.set("districtid", param.get("districtid"));
        order.set("sumamount", param.get("sumamount"));
        order.set("sumbalamount", param.get("sumbalamount"));
        // The receivable is set to the same value as sumbalamount; nothing here recomputes it from
        // the rows.
        order.set("receivableamount", param.get("sumbalamount"));
        order.set("sumdiscount", param.get("sumdiscount"));
        order.set("payticketinfo", param.get("ticketnumber"));
        order.set("bizdate", now);
        order.set("createtime", now);
        // A new order starts as to-be-paid with no invoice request. That is the only status
        // cancelSaleOrder accepts.
        order.set("orderstatus", OrderStatusEnum.TO_BE_PAID.getValue());
        order.set("invoicestatus", InvoiceStatusEnum.NO_APPLY_INVOICE.getValue());
        order.set("closestatus", "A");
        order.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{order});
        // billId here holds the saved order object, not its primary key as in addAfterSale.
        result.put("billId", order);
        return result;
    }

    /**
     * Builds one goods row and its single delivery row from an item map. Ids are converted with
     * castToLong, and prices stay null when they are absent.
     */
    private static DynamicObject addGoodsRow(DynamicObject order, Map<String, Object> item, Object goodsId, BigDecimal qty, boolean present) {
        DynamicObject row = order.getDynamicObjectCollection("goodsentryentity").addNew();
        BigDecimal retail = TypeUtils.castToBigDecimal(item.get("retailprice"));
        BigDecimal price = TypeUtils.castToBigDecimal(item.get("discountprice"));
        row.set("goodsid", TypeUtils.castToLong(goodsId));
        row.set("materielid", TypeUtils.castToLong(item.get("materielid")));
        row.set("unit", TypeUtils.castToLong(item.get("unit")));
        row.set("baseunit", TypeUtils.castToLong(item.get("baseunit")));
        row.set("auxattrid", TypeUtils.castToLong(item.get("auxattrid")));
        row.set("barcode", TypeUtils.castToLong(item.get("barcode")));
        row.set("saleqty", qty);
        // mustretqty starts equal to the sale quantity, so the whole quantity is returnable at
        // first.
        row.set("mustretqty", qty);
        row.set("ispresent", present);
        row.set("retailprice", retail);
        row.set("discountprice", price);
        // Amounts are price times quantity. For example, a retail price of 12.5 and qty 2 give 25,
        // and a missing price gives zero.
        row.set("amount", retail == null ? BigDecimal.ZERO : retail.multiply(qty));
        row.set("balamount", price == null ? BigDecimal.ZERO : price.multiply(qty));
        DynamicObject delivery = row.getDynamicObjectCollection("salesorderdelivery").addNew();
        for (String key : new String[]{"isselfpickup", "consignee", "deliverphonenumber", "fulladdress", "selfpickuptime", "deliverdeliverytime",
            "deliverinstalltime"}) {
            // These keys are copied even when null, unlike addAfterSale, which copies only
            // non-null values.
            delivery.set(key, item.get(key));
        }
        // Request keys in camelCase are stored under the lower-case field names of the delivery
        // row.
        delivery.set("invtypeid", item.get("invtypeid"));
        delivery.set("stockorgid", item.get("stockOrgId"));
        delivery.set("warehouseid", item.get("warehouseId"));
        delivery.set("deliverymode", item.get("distributionModeId"));
        return row;
    }
}
