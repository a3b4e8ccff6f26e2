/*
 * Backs a ticket-picking dialog opened from a sale order, which passes in the currency, member,
 * branch, serialized goods rows, selected goods sequence numbers and already-used tickets as
 * custom parameters. beforeF7Select limits the ticket lookup to currently valid outlet-store
 * tickets for a typed number or the member, and leaves out tickets already listed in the dialog or
 * already used. Picking a ticket fires propertyChanged, which runs a chain of checks and, if every
 * check passes, appends a row to entryentity whose amounts updateTicketRecord fills. The page
 * cache key "ticketid" carries the number filter from the lookup to the later selection, and btnok
 * returns the rows to the parent view.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.promotion.SaleorderPromotionHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.business.saleorder.TicketAmountHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
* 礼券列表表单插件
*/
public class UseTicketListPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Hooks this plugin up as the F7 listener of the ticketid field and the click listener of
     * btnok; beforeF7Select and click only fire because of these two registrations.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit ticketEdit = this.getView().getControl("ticketid");
        ticketEdit.addBeforeF7SelectListener(this);
        Button btnOk = this.getView().getControl("btnok");
        btnOk.addClickListener(this);
    }

    /**
     * Handles a change of the ticketid field. Each check that fails stops the method, and most of
     * them also clear the field. The order matters: duplicates first, then goods, currency, ticket
     * type, minimum spend, single-item limits, expiry, rule condition and promotion exclusivity,
     * and only then a new row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        FormShowParameter frmShowParameter = this.getView().getFormShowParameter();
        if (StringUtils.equals(proName, "ticketid")) {
            // Drops the number cached by the last lookup, so a later lookup with no search text
            // does not fall back to this selection's number.
            this.getView().getPageCache().remove("ticketid");
            DynamicObject doTicket = (DynamicObject) this.getView().getModel().getValue("ticketid");
            DynamicObjectCollection docEntry =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Already-used tickets are deserialized again from the custom parameter on every
            // change, so they always reflect what the parent passed in.
            List<DynamicObject> useTicketData = this.getUseTicketEntry(frmShowParameter);
            if (doTicket != null) {
                String ticketNo = DynamicObjectUtils.getString(doTicket, "number");
                // 验证是否重复
                if (docEntry.stream().anyMatch(x -> StringUtils.equals(
                    DynamicObjectUtils.getDynamicObject(x, "utticket").getString("number"), doTicket.getString("number")))) {
                    this.getView().showMessage(String.format("礼券编号%s已存在。", ticketNo));
                    TicketAmountHelper.clearTicket(this.getView());
                    return;
                }
                // Also rejects a ticket number the parent order already uses; getUseTicketEntry
                // returns null when there are none, hence the guard.
                if (useTicketData != null && useTicketData.size() > 0) {
                    if (useTicketData.stream().anyMatch(x -> StringUtils.equals(
                        DynamicObjectUtils.getDynamicObject(x, "utticket").getString("number"), doTicket.getString("number")))) {
                        this.getView().showMessage(String.format("礼券编号%s已存在。", ticketNo));
                        TicketAmountHelper.clearTicket(this.getView());
                        return;
                    }

                }
                // 基础数据验证
                long currencyId = CommonUtil.formatObejctToLong(frmShowParameter.getCustomParam("currencyid"));
                // The parent sale order supplies the order-level totals used when the ticket type
                // counts the whole order amount.
                DynamicObject saleOrder = this.getView().getParentView().getModel().getDataEntity();
                // 获取商品信息
                List<DynamicObject> goodsEntry = this.getGoodsEntry(frmShowParameter);
                // With no matching goods rows the method stops without clearing the field or
                // showing a message.
                if (goodsEntry == null || goodsEntry.size() == 0) {
                    return;
                }
                // 币别
                boolean rlt = TicketAmountHelper.currencyMatch(this.getView(), currencyId, doTicket);
                if (!rlt) {
                    return;
                }
                // 获取礼券类型
                long ticketTypeId = DynamicObjectUtil.getPkValue(doTicket.getDynamicObject("tickettypeid"));
                DynamicObject doTicketType =
                    BusinessDataServiceHelper.loadSingle(ticketTypeId, "ocdbd_ticketstype");
                if (doTicketType == null) {
                    this.getView().showErrorNotification(String.format("礼券编号%s关联的礼券类型无效。", ticketNo));
                    TicketAmountHelper.clearTicket(this.getView());
                    return;
                }
                // These four type settings choose the amount basis and which single-item limits
                // apply.
                String newAmtPriceWay = DynamicObjectUtils.getString(doTicketType, "newamtpriceway");
                String lowAmtCountWay = DynamicObjectUtils.getString(doTicketType, "lowamtcountway");
                boolean singleItemAmt = DynamicObjectUtils.getBoolean(doTicketType, "singleitemamt");
                boolean singleItemQty = DynamicObjectUtils.getBoolean(doTicketType, "singleitemqty");
                BigDecimal sumAmount;
                String goodsSeq;
                // Order-level counting uses sumamount when the price way is "1" and sumbalamount
                // otherwise, with all goods rows as the sequence list. Per-goods counting first
                // picks the applicable rows, then sums their amount under the chosen price way.
                if (StringUtils.equals(lowAmtCountWay, "1")) { // 取订单金额
                    if (StringUtils.equals(newAmtPriceWay, "1")) { // 原价
                        sumAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "sumamount");
                    }
                    else {
                        sumAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "sumbalamount");
                    }
                    goodsSeq = TicketAmountHelper.getGoodsSeq(goodsEntry);
                }
                else { // 按商品计算
                    goodsSeq = TicketAmountHelper.getGoodsSeq(goodsEntry, doTicketType, newAmtPriceWay);
                    // 获取适用商品金额
                    sumAmount = TicketAmountHelper.getApplyGoodsAmount(goodsEntry, newAmtPriceWay, goodsSeq);
                }
                // 最低消费金额
                BigDecimal minConsumeAmount = DynamicObjectUtil.getBigDecimal(doTicketType, "minconsumeamount");
                // The minimum spend is only checked when it is above zero; otherwise rlt keeps the
                // true result of the currency check.
                if (minConsumeAmount.compareTo(BigDecimal.ZERO) > 0) {
                    rlt = TicketAmountHelper.isMinConsumeAmount(this.getView(), sumAmount, ticketNo, minConsumeAmount);
                }
                if (!rlt) {
                    return;
                }
                // 金额单品限定
                if (singleItemAmt) {
                    // Each single-item helper returns a map whose first entry pairs a pass flag
                    // with a message. An empty map leaves rlt as it was.
                    Map<Boolean, String> mapRlt = TicketAmountHelper.isMatchSingleItemAmt(goodsEntry, doTicketType, ticketNo,
                        newAmtPriceWay);
                    Map.Entry<Boolean, String> entry = mapRlt.entrySet().stream().findFirst().orElse(null);
                    if (entry != null) {
                        rlt = entry.getKey();
                        if (!rlt) {
                            this.getView().showErrorNotification(entry.getValue());
                            TicketAmountHelper.clearTicket(this.getView());
                        }
                    }
                }
                // 件数单品限定
                if (singleItemQty) {
                    Map<Boolean, String> mapRlt = TicketAmountHelper.isMatchSingleItemQty(goodsEntry, doTicketType, ticketNo);
                    Map.Entry<Boolean, String> entry = mapRlt.entrySet().stream().findFirst().orElse(null);
                    if (entry != null) {
                        rlt = entry.getKey();
                        if (!rlt) {
                            this.getView().showErrorNotification(entry.getValue());
                            TicketAmountHelper.clearTicket(this.getView());
                        }
                    }
                }
                // A common gate after both single-item checks, so the field is cleared and
                // processing stops on a failed limit.
                if (!rlt) {
                    TicketAmountHelper.clearTicket(this.getView());
                    return;
                }
                // 校验生效、失效日期
                rlt = TicketAmountHelper.validateEndDate(this.getView(), doTicket);
                if (!rlt) {
                    this.getView().showErrorNotification(String.format("礼券编号%s已过期。", ticketNo));
                    TicketAmountHelper.clearTicket(this.getView());
                    return;
                }
                // 规则条件
                rlt = isCondition(useTicketData, docEntry, sumAmount, goodsEntry, doTicketType, ticketNo, minConsumeAmount, newAmtPriceWay,
                    singleItemAmt, singleItemQty, goodsSeq);
                if (!rlt) {
                    TicketAmountHelper.clearTicket(this.getView());
                    return;
                }
                StringBuilder msg = new StringBuilder();
                // 礼券与优惠相互排斥校验
                rlt = SaleorderPromotionHelper.checkTicketSexclusive(saleOrder, null, docEntry, ticketTypeId, 0, msg);
                if (!rlt) {
                    if (msg.length() > 0) {
                        this.getView().showErrorNotification(msg.toString());
                        TicketAmountHelper.clearTicket(this.getView());
                    }
                    return;
                }
                // The new row is always the last one. useamount starts as the ticket's face value,
                // and updateTicketRecord overwrites it for the discount and special-price modes.
                docEntry.addNew();
                int rowIndex = docEntry.getRowCount() - 1;
                this.getModel().setValue("utticket", doTicket.getPkValue(), rowIndex);
                this.getModel().setValue("uttickettype", ticketTypeId, rowIndex);
                this.getModel().setValue("useamount", DynamicObjectUtils.getBigDecimal(doTicket, "ticketvalue"), rowIndex);
                this.getModel().setValue("discountrate", DynamicObjectUtil.getBigDecimal(doTicketType, "discountrate"), rowIndex);

                // 更新使用礼券对应金额
                this.updateTicketRecord(goodsEntry, sumAmount, rowIndex, doTicket, doTicketType, singleItemAmt, goodsSeq);
            }
            // Reached after a successful add and also when the field was emptied. Clearing the
            // field lets the next ticket be picked, and the grid is refreshed to show the new row.
            TicketAmountHelper.clearTicket(this.getView());
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Rebuilds the ticket lookup's list filter before it opens; only the ticketid field is
     * handled.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        BasedataEdit ticketBe = (BasedataEdit) this.getView().getControl("ticketid");
        if (ticketBe == null) {
            return;
        }
        if (StringUtils.equals(fieldKey, "ticketid")) {
            String numberFilter = "";
            FormShowParameter frmShowParameter = this.getView().getFormShowParameter();
            // The typed search text is cut after the first "#". For "ab#T001" this yields "T001";
            // with no "#", indexOf gives -1, so the whole text is kept.
            if (ticketBe.getSearchFilter() != null) {
                String searchFilter = ticketBe.getSearchFilter().getValue().toString();
                if (StringUtils.isNotEmpty(searchFilter)) {
                    numberFilter = searchFilter.substring(searchFilter.indexOf("#") + 1); // 取“#”之后的编号
                }
            }
            else {
                // Without search text, the number cached by the last successful lookup is reused,
                // which may be null.
                numberFilter = this.getView().getPageCache().get("ticketid");
            }
            long memberId = CommonUtil.formatObejctToLong(frmShowParameter.getCustomParam("member"));
            long branchId = CommonUtil.formatObejctToLong(frmShowParameter.getCustomParam("salebranchid"));
            List<DynamicObject> lstGoodsEntry = this.getGoodsEntry(frmShowParameter);
            // The lookup is cancelled with a tip when no goods rows are selected, since applicable
            // tickets depend on the goods.
            if (CollectionUtils.isEmpty(lstGoodsEntry)) {
                beforeF7SelectEvent.setCancel(true);
                NotificationUtil.showDefaultTipNotify("未获取到商品明细信息。", this.getView());
                return;
            }
            // Collects the ids of tickets already in the dialog and already used on the order, so
            // the lookup excludes both.
            List<Long> lstTicketId = new ArrayList<>(0);
            DynamicObjectCollection docEntry =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            List<DynamicObject> useTicketData = this.getUseTicketEntry(frmShowParameter);
            if (!CollectionUtils.isEmpty(docEntry)) {
                docEntry.forEach(x -> lstTicketId.add(DynamicObjectUtils.getPkValue(x, "utticket")));
            }
            if (useTicketData != null && useTicketData.size() > 0) {
                useTicketData.forEach(x -> lstTicketId.add(DynamicObjectUtils.getPkValue(x, "utticket")));
            }
            // Fixed status, enable and cancel codes restrict the lookup to tickets in the required
            // state.
            QFilter qFilter = new QFilter("ticketstatus", "=", "P");
            qFilter.and("status", "=", "C");
            qFilter.and("enable", "=", "1"); // 可用
            qFilter.and("cancelstatus", "=", "A");
            // 查询条件
            Date dtNow = TimeServiceHelper.now();
            // Only tickets whose start time is before now and whose end time is after now, both
            // strictly, are offered.
            qFilter.and("starttime", "<", dtNow);
            qFilter.and("endtime", ">", dtNow);
            qFilter.and("tickettypeid.isinsalesincome", "=", false); // 非销售款
            qFilter.and("tickettypeid.isoutlinestore", "=", true); // 外线门店礼券
            // A typed number takes priority over the member. If neither is present, the
            // always-false condition '1' <> '1' makes the lookup empty.
            if (StringUtils.isNotEmpty(numberFilter)) {
                // 礼券编号
                qFilter.and("number", "=", numberFilter);
            }
            else if (memberId > 0) {
                qFilter.and("vipid", "=", memberId);
            }
            else {
                qFilter.and("'1'", "<>", "1");
            }
            if (!CollectionUtils.isEmpty(lstTicketId)) {
                qFilter.and("id", "not in", lstTicketId.toArray());
            }
            // 获取符合条件礼券
            List<Long> lstId =
                TicketAmountHelper.getMemberTicketInfo(qFilter, lstGoodsEntry, branchId, memberId, numberFilter);
            if (!CollectionUtils.isEmpty(lstId)) {
                this.getView().getPageCache().put("ticketid", numberFilter);
            }
            // The built filter is replaced by a plain id list, so the list shows exactly the ids
            // the helper returned.
            qFilter = new QFilter("id", "in", lstId.toArray());
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // OK requires at least one ticket row, then hands the whole entry collection back to the
        // parent view and closes the dialog.
        if (StringUtils.equals(source.getKey(), "btnok")) {
            DynamicObjectCollection docTicketEntry =
                this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (docTicketEntry == null || docTicketEntry.getRowCount() == 0) {
                this.getView().showErrorNotification("未选择优惠券。");
                return;
            }
            this.getView().returnDataToParent(docTicketEntry);
            this.getView().close();
        }
    }

    /**
     * 更新使用礼券对应金额
     * 
     * @param billBalAmount
     *            适用商品金额
     */
    private void updateTicketRecord(List<DynamicObject> docGoodsEntry, BigDecimal billBalAmount, int rowIndex,
        DynamicObject doTicket, DynamicObject doTicketType, boolean singleItemAmt, String seqValue) {
        // Fills utpayamount and useamount for the new row according to the type's usage mode. A
        // type with the single-item amount limit works on the one goods row named by seqValue;
        // otherwise it works on all goods or on the rows calcGoodsAmount picks. An unknown mode
        // leaves the amounts as set by the caller.
        String goodsSeq = "";
        BigDecimal sumBalAmount = BigDecimal.ZERO;
        String usageMode = doTicketType.getString("usagemode");
        boolean isAllGoods = doTicketType.getBoolean("isallgoods");
        if (!singleItemAmt) {
            switch (usageMode) {
                // Credit mode pays the smaller of the applicable amount and the face value. For
                // example, amount 80 with value 100 pays 80, while amount 150 pays 100.
                case "0": // 抵用额度
                    BigDecimal ticketValue = DynamicObjectUtils.getBigDecimal(doTicket, "ticketvalue");
                    if (isAllGoods) {
                        goodsSeq = TicketAmountHelper.getGoodsSeq(docGoodsEntry);
                        sumBalAmount = billBalAmount;
                    }
                    else {
                        // For types not valid on all goods, calcGoodsAmount returns a map whose
                        // first entry's key is the goods sequence and whose value is the amount.
                        // If the map is empty, the amount stays zero and the sequence stays empty.
                        Map<String, BigDecimal> mapResult = SaleOrderHelper.calcGoodsAmount(docGoodsEntry, doTicketType, usageMode);
                        if (mapResult.size() > 0) {
                            goodsSeq = mapResult.entrySet().stream().findFirst().get().getKey();
                            sumBalAmount = mapResult.entrySet().stream().findFirst().get().getValue();
                        }
                    }
                    if (sumBalAmount.compareTo(ticketValue) <= 0) {
                        this.getModel().setValue("utpayamount", sumBalAmount, rowIndex);
                    }
                    else {
                        this.getModel().setValue("utpayamount", ticketValue, rowIndex);
                    }
                    break;
                case "1": // 折扣
                    BigDecimal discountRate = DynamicObjectUtil.getBigDecimal(doTicketType, "discountrate");
                    if (isAllGoods) {
                        sumBalAmount = billBalAmount;
                        goodsSeq = TicketAmountHelper.getGoodsSeq(docGoodsEntry);
                    }
                    else {
                        Map<String, BigDecimal> mapResult = SaleOrderHelper.calcGoodsAmount(docGoodsEntry, doTicketType, usageMode);
                        if (mapResult.size() > 0) {
                            goodsSeq = mapResult.entrySet().stream().findFirst().get().getKey();
                            sumBalAmount = mapResult.entrySet().stream().findFirst().get().getValue();
                        }
                    }
                    // Discount mode computes rate × amount / 100 at two decimals with rounding
                    // mode 4 (half up), and the difference from the amount becomes both amounts.
                    // Amount 200 with rate 80 gives 160.00, so both are set to 40.00.
                    BigDecimal discountAmt = sumBalAmount.multiply(discountRate).divide(new BigDecimal(100), 2, 4);
                    // 优惠金额行
                    this.getModel().setValue("useamount", sumBalAmount.subtract(discountAmt), rowIndex);
                    this.getModel().setValue("utpayamount", sumBalAmount.subtract(discountAmt), rowIndex);
                    break;
                case "2": // 单品特价
                    BigDecimal sumAmount = BigDecimal.ZERO;
                    if (isAllGoods) {
                        // For all-goods special-price types, the discountprice of the first goods
                        // row is the amount, and all rows make up the sequence list.
                        DynamicObject doGoodsEntry = docGoodsEntry.stream().findFirst().orElse(null);
                        if (doGoodsEntry != null) {
                            goodsSeq = TicketAmountHelper.getGoodsSeq(docGoodsEntry);
                            sumAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "discountprice");
                        }
                    }
                    else {
                        Map<String, BigDecimal> mapResult = SaleOrderHelper.calcGoodsAmount(docGoodsEntry, doTicketType, usageMode);
                        if (mapResult.size() > 0) {
                            goodsSeq = mapResult.entrySet().stream().findFirst().get().getKey();
                            sumAmount = mapResult.entrySet().stream().findFirst().get().getValue();
                        }
                    }
                    this.getModel().setValue("utpayamount", sumAmount, rowIndex);
                    this.getModel().setValue("useamount", sumAmount, rowIndex);
                    break;
            }
        }
        else {
            // For the single-item amount limit, the row matching seqValue is used. If no row
            // matches, the method returns before utgoodsseq is written.
            goodsSeq = seqValue;
            DynamicObject doGoodsEntry = docGoodsEntry.stream()
                .filter(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "seq"), seqValue)).findFirst().orElse(null);
            if (doGoodsEntry == null) {
                return;
            }
            switch (usageMode) {
                // Same cap as the all-goods credit case, but based on the matched row's balamount.
                case "0": // 抵用额度
                    BigDecimal ticketValue = DynamicObjectUtils.getBigDecimal(doTicket, "ticketvalue");
                    sumBalAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "balamount");
                    if (sumBalAmount.compareTo(ticketValue) <= 0) {
                        this.getModel().setValue("utpayamount", sumBalAmount, rowIndex);
                    }
                    else {
                        this.getModel().setValue("utpayamount", ticketValue, rowIndex);
                    }
                    break;
                case "1": // 折扣
                    BigDecimal discountRate = DynamicObjectUtil.getBigDecimal(doTicketType, "discountrate");
                    sumBalAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "balamount");
                    // Same half-up, two-decimal discount formula as above, applied to the matched
                    // row's balamount.
                    BigDecimal discountAmt = sumBalAmount.multiply(discountRate).divide(new BigDecimal(100), 2, 4);
                    // 优惠金额行
                    this.getModel().setValue("useamount", sumBalAmount.subtract(discountAmt), rowIndex);
                    this.getModel().setValue("utpayamount", sumBalAmount.subtract(discountAmt), rowIndex);
                    break;
                case "2": // 单品特价
                    // Special price on a single item takes that row's discountprice as both
                    // amounts.
                    sumBalAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "discountprice");
                    this.getModel().setValue("utpayamount", sumBalAmount, rowIndex);
                    this.getModel().setValue("useamount", sumBalAmount, rowIndex);
                    break;
            }
        }
        // Records which goods sequence numbers the ticket was applied to.
        this.getModel().setValue("utgoodsseq", goodsSeq, rowIndex);
    }

    /**
     * 校验规则条件
     * 
     * @param useTicketData
     *            已使用礼券
     * @param docEntry
     *            此次选择礼券
     * @param newAmtPriceWay
     *            原价/售价
     * @param goodsSeq
     *            商品序号（满足条件的）
     */
    private boolean isCondition(List<DynamicObject> useTicketData, DynamicObjectCollection docEntry, BigDecimal sumBalAmount,
        List<DynamicObject> docGoodsEntry, DynamicObject doTicketType, String ticketNo, BigDecimal minConsumeAmount,
        String newAmtPriceWay, boolean singleItemAmt, boolean singleItemQty, String goodsSeq) {
        // Condition "0" has no limit. Condition "1" allows one ticket per type across the order's
        // used tickets and this dialog's rows. Condition "2" allows stacking up to an allowed
        // count. Any other value passes.
        long ticketTypeId = DynamicObjectUtils.getPkValue(doTicketType);
        String condition = DynamicObjectUtils.getString(doTicketType, "condition");
        if (StringUtils.equals("0", condition)) {
            // 无优惠券条件
            return true;
        }
        else if (StringUtils.equals("1", condition)) {
            // 同种类型只能使用一张
            if (useTicketData != null && useTicketData.size() > 0 && useTicketData.stream()
                .anyMatch(x -> DynamicObjectUtils.getPkValue(x, "uttickettype") == ticketTypeId)) {
                // 不满足规则条件，只能使用一张
                this.getView().showErrorNotification(String.format("礼券编号%s不满足规则条件，只能使用一张。", ticketNo));
                return false;
            }
            if (docEntry != null && docEntry.size() > 0
                && docEntry.stream().anyMatch(x -> DynamicObjectUtils.getPkValue(x, "uttickettype") == ticketTypeId)) {
                // 不满足规则条件，只能使用一张
                this.getView().showErrorNotification(String.format("礼券编号%s不满足规则条件，只能使用一张。", ticketNo));
                return false;
            }
        }
        else if (StringUtils.equals("2", condition)) {
            // 累加使用
            long qty = 0;
            long cnt = 0;
            if (useTicketData != null && useTicketData.size() > 0) {
                cnt += useTicketData.stream().filter(x -> DynamicObjectUtils.getPkValue(x, "uttickettype") == ticketTypeId).count();
            }
            if (docEntry != null && docEntry.size() > 0) {
                cnt += docEntry.stream().filter(x -> DynamicObjectUtils.getPkValue(x, "uttickettype") == ticketTypeId).count();
            }
            // The first ticket of a type is always allowed under stacking; the limits below only
            // apply to further tickets.
            if (cnt == 0) {
                // 表示第一张，无需校验
                return true;
            }
            if (StringUtils.isEmpty(goodsSeq)) {
                this.getView().showErrorNotification(String.format("礼券编号%s不满足规则条件，未匹配到适用商品。", ticketNo));
                return false;
            }
            // The allowed count comes from the single-item helpers, mode "1" for amount and "2"
            // for quantity; when both limits apply, the smaller count wins. With neither limit
            // set, qty stays 0.
            if (singleItemAmt && singleItemQty) { // 金额单品限定与件数单品限定，取最小值
                long amtCnt =
                    TicketAmountHelper.getTicketQty(docGoodsEntry, doTicketType, goodsSeq, newAmtPriceWay, "1");
                long qtyCnt =
                    TicketAmountHelper.getTicketQty(docGoodsEntry, doTicketType, goodsSeq, newAmtPriceWay, "2");
                qty = Math.min(amtCnt, qtyCnt);
            }
            else if (singleItemAmt) {
                qty = TicketAmountHelper.getTicketQty(docGoodsEntry, doTicketType, goodsSeq, newAmtPriceWay, "1");
            }
            else if (singleItemQty) {
                qty = TicketAmountHelper.getTicketQty(docGoodsEntry, doTicketType, goodsSeq, newAmtPriceWay, "2");
            }
            if (minConsumeAmount.compareTo(BigDecimal.ZERO) > 0) {
                // The minimum spend also caps the count by the whole number of times it fits into
                // the applicable amount. An amount of 350 with a minimum of 100 allows 3.
                long minConsumeQty = CommonUtil.formatObejctToLong(sumBalAmount.divideAndRemainder(minConsumeAmount)[0]);
                qty = Math.min(minConsumeQty, qty);
            }
            // The new ticket fits only if the allowed count exceeds the count already held. With 3
            // allowed and 2 held it passes; with 3 held it fails. The message tells a zero
            // allowance apart from an exhausted one.
            boolean rlt = qty > cnt;
            if (!rlt) {
                if (qty == 0) {
                    this.getView().showErrorNotification(String.format("礼券编号%s不满足规则条件累加使用，购买商品未满足成倍累加规则。", ticketNo));
                }
                else {
                    this.getView().showErrorNotification(String.format("礼券编号%s超过累加使用张数。", ticketNo));
                }
            }
            return rlt;
        }
        return true;
    }

    /**
     * 获取商品信息
     */
    private List<DynamicObject> getGoodsEntry(FormShowParameter frmShowParameter) {
        // Deserializes the parent's goods rows with the sale order's goods entry type, then keeps
        // only rows whose seq is in the comma-separated "seq" parameter. With "1,3", rows 1 and 3
        // are kept. Returns null when no rows or no sequence numbers were passed.
        String goodsEntryData = frmShowParameter.getCustomParam("goodsentryentity").toString();
        DynamicObjectType goodsEntryDyt =
            (DynamicObjectType) ORM.create().getDataEntityType("ocpos_saleorder.goodsentryentity");
        Object[] objGoodsEntry = DynamicObjectSerializeUtil.deserialize(goodsEntryData, goodsEntryDyt);
        if (objGoodsEntry == null || objGoodsEntry.length == 0) {
            return null;
        }
        String goodsSeq = (String) frmShowParameter.getCustomParam("seq");
        if (StringUtils.isEmpty(goodsSeq)) {
            return null;
        }
        String[] goodsSeqArray = StringUtils.split(goodsSeq, ",");
        if (goodsSeqArray == null || goodsSeqArray.length == 0) {
            return null;
        }
        List<String> lstGoodsSeq = Arrays.asList(goodsSeqArray);
        List<DynamicObject> lstGoodEntry = new ArrayList<>(0);
        for (Object item : objGoodsEntry) {
            if (item instanceof DynamicObject) {
                DynamicObject goodsItem = (DynamicObject) item;
                String seq = DynamicObjectUtils.getString(goodsItem, "seq");
                if (lstGoodsSeq.contains(seq)) {
                    lstGoodEntry.add(goodsItem);
                }
            }
        }
        return lstGoodEntry;
    }

    /**
     * 获取已使用礼券信息
     */
    private List<DynamicObject> getUseTicketEntry(FormShowParameter frmShowParameter) {
        // Deserializes the parent's used-ticket rows with the sale order's used-ticket entry type.
        // Returns null rather than an empty list when there are none, which is why callers check
        // for null.
        String useTicketEntryData = frmShowParameter.getCustomParam("useticketentity").toString();
        DynamicObjectType useTicketEntryDyt =
            (DynamicObjectType) ORM.create().getDataEntityType("ocpos_saleorder.useticketentity");
        Object[] objUseTicketEntry = DynamicObjectSerializeUtil.deserialize(useTicketEntryData, useTicketEntryDyt);
        if (objUseTicketEntry == null || objUseTicketEntry.length == 0) {
            return null;
        }
        List<DynamicObject> lstUseTicketEntry = new ArrayList<>(0);
        for (Object item : objUseTicketEntry) {
            if (item instanceof DynamicObject) {
                lstUseTicketEntry.add((DynamicObject) item);
            }
        }
        return lstUseTicketEntry;
    }
}
