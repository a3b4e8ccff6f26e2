/*
 * Runs the gift-voucher payment dialog opened from a sales order. It fills the voucher grid and
 * the remaining amount from parameters passed by the parent form, and narrows the voucher picker
 * to vouchers that can be issued for this order. Each picked voucher is checked for currency, type
 * rules, minimum spend, per-item limits, validity dates and promotion exclusivity, then added to
 * the grid, and the remaining amount is reduced. On confirm it totals the rows, works out a
 * rounding (wipe) amount unless the order is a return, passes the result map to the parent and
 * closes. The sales order is loaded on first use from the "Id" and "entityid" parameters and kept
 * in a field that propertyChanged and click share; the starting remaining amount is kept in the
 * page cache so that afterDeleteRow can recompute it.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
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
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.commonhelper.AmountHelper;
import kd.occ.ocpos.business.promotion.SaleorderPromotionHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.business.saleorder.TicketAmountHelper;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.util.CalculateUtil;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 礼券支付明细
 */
public class SaleOrderTicketPayPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * One key serves three roles: the model field for the remaining amount, the custom parameter
     * the parent passes it in, and the page-cache entry that holds the starting value.
     */
    private static final String NEEDPAYAMOUNT="needpayamount";
    /**
     * Scale of two decimal places used when amounts are divided or rounded.
     */
    private static final int precision=2;
    /**
     * Stays null until propertyChanged or the OK click loads it from the "Id" and "entityid"
     * custom parameters; after that both handlers reuse the same instance.
     */
    private DynamicObject saleOrder=null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener lets beforeF7Select filter the voucher list before it opens; OK clicks
        // are routed to click().
        BasedataEdit ticketEdit = this.getView().getControl("ticketid");
        ticketEdit.addBeforeF7SelectListener(this);
        //确定按钮
        Button btnOk = this.getView().getControl("btnok");
        btnOk.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter frmShowParameter = this.getView().getFormShowParameter();
        // Vouchers already chosen on the sales order arrive as a JSON array; each element is
        // copied field by field into a new grid row, so reopening the dialog shows earlier
        // choices.
        JSONArray ticketArray = (JSONArray) frmShowParameter.getCustomParam("ticketid");

        DynamicObjectCollection docTicketEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        //根据销售单上传入的礼券信息填充
        if (ticketArray != null && ticketArray.size() > 0) {
            for (int i=0;i<ticketArray.size(); i++) {
                DynamicObject doEntry = docTicketEntry.addNew();
                doEntry.set("eticketid",ticketArray.getJSONObject(i).get("eticketid"));
                doEntry.set("ticketnumber",ticketArray.getJSONObject(i).get("ticketnumber"));
                doEntry.set("ticketvalue",ticketArray.getJSONObject(i).get("ticketvalue"));
                doEntry.set("useamount",ticketArray.getJSONObject(i).get("useamount"));
                doEntry.set("payamount",ticketArray.getJSONObject(i).get("payamount"));
                doEntry.set("tickettype",ticketArray.getJSONObject(i).get("tickettype"));
                doEntry.set("tickettypeid",ticketArray.getJSONObject(i).get("tickettypeid"));
                doEntry.set("usagemode",ticketArray.getJSONObject(i).get("usagemode"));
                doEntry.set("discountrate",ticketArray.getJSONObject(i).get("discountrate"));
            }
        }
        //还需支付金额
        BigDecimal needPayAmount = CommonUtil.formatObjectToDecimal(frmShowParameter.getCustomParam(NEEDPAYAMOUNT));
        this.getPageCache().put(NEEDPAYAMOUNT,needPayAmount.toString());
        getView().getModel().setValue(NEEDPAYAMOUNT,needPayAmount);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();

        FormShowParameter frmShowParameter = this.getView().getFormShowParameter();

        //销售单上下文
        if (saleOrder == null) {
            String entityId = (String) frmShowParameter.getCustomParam("entityid");
            Object saleOrderId = frmShowParameter.getCustomParam("Id");
            saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId, entityId);
        }
        //礼券
        if (StringUtils.equals(proName,"ticketid")) {
            // Forgets the number from the last lookup, so the next picker open without search text
            // falls back to filtering by member.
            this.getView().getPageCache().remove("ticketid");
            DynamicObject doTicket = (DynamicObject)this.getView().getModel().getValue("ticketid");
            DynamicObjectCollection docEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

            if (doTicket != null) {
                String ticketNo = DynamicObjectUtils.getString(doTicket, "number");
                //检查是否重复选择
                if (docEntry.stream().anyMatch(x-> StringUtils.equals(x.getString("ticketnumber"),doTicket.getString("number")))) {
                    this.getView().showMessage(String.format("礼券编号%s已存在。",ticketNo));
                    clearTicket();
                    return;
                }
                // A remaining amount of exactly zero means the order is already fully covered, so
                // no further voucher is accepted.
                BigDecimal needPayAmount = (BigDecimal) this.getView().getModel().getValue(NEEDPAYAMOUNT);

                if (needPayAmount.compareTo(BigDecimal.ZERO) == 0) {
                    this.getView().showErrorNotification("还需支付金额为0，无需继续支付。");
                    clearTicket();
                    return;
                }
                //币别是否匹配
                boolean rlt = currencyMatch(saleOrder, doTicket);
                if (!rlt) {
                    return;
                }
                long ticketTypeId = DynamicObjectUtil.getPkValue(doTicket.getDynamicObject("tickettypeid"));
                DynamicObject doTicketType = BusinessDataServiceHelper.loadSingle(ticketTypeId, "ocdbd_ticketstype");
                if (doTicketType == null) {
                    this.getView().showErrorNotification(String.format("礼券编号%s关联的礼券类型无效。", ticketNo));
                    clearTicket();
                    return;
                }
                // Goods lines are read from the loaded order, not from the serialized goods
                // parameter that beforeF7Select uses.
                DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
                //最低消费金额
                String newAmtPriceWay = DynamicObjectUtils.getString(doTicketType, "newamtpriceway");//价格取值口径
                String lowAmtCountWay = DynamicObjectUtils.getString(doTicketType, "lowamtcountway");//低价计入范围
                boolean singleItemAmt = DynamicObjectUtils.getBoolean(doTicketType, "singleitemamt");//单品券可使用金额
                boolean singleItemQty = DynamicObjectUtils.getBoolean(doTicketType, "singleitemqty");//单品券可使用数量

                BigDecimal sumAmount;
                String goodsSeq="";
                //非本品返回订单金额
                if (StringUtils.equals(lowAmtCountWay,"1")) {//全单
                    if (StringUtils.equals(newAmtPriceWay,"1")) {
                        sumAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "sumamount");//销售单实收金额
                    } else {
                        sumAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "sumbalamount");//销售单成交金额
                    }
                    //获取主题商品，优先第一个商品
                    goodsSeq = TicketAmountHelper.getGoodsSeq(docGoodsEntry);
                } else {
                    //获取主题商品，优先第一个商品
                    goodsSeq = TicketAmountHelper.getGoodsSeq(docGoodsEntry, doTicketType, newAmtPriceWay);
                    sumAmount = TicketAmountHelper.getApplyGoodsAmount(docGoodsEntry, newAmtPriceWay, goodsSeq);
                }
                //最低消费金额
                BigDecimal minConsumeAmount = DynamicObjectUtil.getBigDecimal(doTicketType, "minconsumeamount");

                // The minimum-spend check runs only for a positive minimum; otherwise rlt keeps
                // the true value left by the currency check.
                if (minConsumeAmount.compareTo(BigDecimal.ZERO) > 0) {
                    rlt = isMinConsumeAmount(sumAmount, ticketNo, minConsumeAmount);
                }
                if (!rlt) {
                    return;
                }
                //限制每次可使用次数
                if (singleItemAmt) {//单品券可使用金额
                    // Each helper returns a map whose first entry holds the pass flag as key and
                    // the error text as value; an empty map leaves rlt unchanged.
                    Map<Boolean, String> mapRlt = TicketAmountHelper.isMatchSingleItemAmt(docGoodsEntry, doTicketType, ticketNo, newAmtPriceWay);
                    Optional<Map.Entry<Boolean, String>> tmpItem = mapRlt.entrySet().stream().findFirst();
                    Map.Entry<Boolean, String> entry = tmpItem.orElse(null);
                    if (entry != null) {
                        rlt = entry.getKey();
                        if (!rlt) {
                            this.getView().showErrorNotification(entry.getValue());
                            clearTicket();
                        }
                    }
                }
                if (singleItemQty) {//单品券可使用数量
                    Map<Boolean, String> mapRlt = TicketAmountHelper.isMatchSingleItemQty(docGoodsEntry, doTicketType, ticketNo);
                    Optional<Map.Entry<Boolean, String>> tmpItem = mapRlt.entrySet().stream().findFirst();
                    Map.Entry<Boolean, String> entry = tmpItem.orElse(null);
                    if (entry != null) {
                        rlt = entry.getKey();
                        if (!rlt) {
                            this.getView().showErrorNotification(entry.getValue());
                            clearTicket();
                        }
                    }
                }
                if (!rlt) {
                    return;
                }
                //验证是否在规定的时限外
                rlt = validateEndDate(doTicket);
                if (!rlt) {
                    this.getView().showErrorNotification(String.format("礼券编号%s未生效或已过期。", ticketNo));
                    clearTicket();
                    return;
                }
                //规则条件
                rlt = isCondition(sumAmount, docEntry, docGoodsEntry, doTicketType, ticketNo, minConsumeAmount, newAmtPriceWay, singleItemAmt, singleItemQty, goodsSeq);
                if (!rlt) {
                    clearTicket();
                    return;
                }
                //礼券是否能否参与活动
                StringBuilder msg = new StringBuilder();
                // The helper writes any rejection reason into msg; the picker is cleared only when
                // a reason is given, but the voucher is rejected either way.
                rlt = SaleorderPromotionHelper.checkTicketSexclusive(saleOrder, docEntry, null, ticketTypeId, 0L, msg);
                if (!rlt) {
                    if (msg.length() > 0) {
                        this.getView().showErrorNotification(msg.toString());
                        clearTicket();
                    }
                    return;
                }
                // ticketvalue keeps the face value, and useamount starts equal to it;
                // updateTicketRecord may then overwrite useamount and payamount according to the
                // usage mode.
                DynamicObject doEntry = docEntry.addNew();
                doEntry.set("eticketid", doTicket.getPkValue());
                doEntry.set("ticketnumber", doTicket.get("number"));
                doEntry.set("ticketvalue", doTicket.get("ticketvalue"));//该字段存储的原值 使用后值改为实际使用金额
                doEntry.set("useamount", doTicket.get("ticketvalue"));
                doEntry.set("tickettype", DynamicObjectUtil.getString(doTicketType, "name"));
                doEntry.set("tickettypeid", ticketTypeId);
                doEntry.set("usagemode", DynamicObjectUtil.getString(doTicketType, "usagemode"));
                doEntry.set("discountrate", DynamicObjectUtil.getString(doTicketType, "discountrate"));
                //进行礼券折扣value值修改
                updateTicketRecord(saleOrder, doEntry, doTicket, doTicketType);

                //根据礼券可使用金额修改需要支付的礼券支付值
                if (needPayAmount.compareTo(doEntry.getBigDecimal("payamount")) > 0) {
                    needPayAmount = needPayAmount.subtract(doEntry.getBigDecimal("payamount"));
                } else {
                    doEntry.set("payamount",needPayAmount);
                    needPayAmount = BigDecimal.ZERO;
                }
                getView().getModel().setValue(NEEDPAYAMOUNT, needPayAmount);
            }
            // Also reached when the picker was emptied (doTicket null), so the field is cleared
            // and the grid refreshed in every case.
            clearTicket();
            this.getView().updateView("entryentity");// 更新视图
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        // Recomputes from the cached baseline minus every remaining row's payamount. With a
        // baseline of 100 and rows of 30 and 50, the result is 20; with no rows left, it is 100
        // again.
        if (StringUtils.equals("entryentity",e.getEntryProp().getName())) {
            DynamicObjectCollection docEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            BigDecimal needPayAmount = new BigDecimal(getPageCache().get(NEEDPAYAMOUNT));
            if (!ObjectUtils.isEmpty(docEntry)) {
                for (DynamicObject doEntry : docEntry) {
                    BigDecimal payAmount = DynamicObjectUtil.getBigDecimal(doEntry, "payamount");
                    needPayAmount = needPayAmount.subtract(payAmount);
                    // Set on each pass of the loop; the value after the last row is the one that
                    // remains.
                    this.getView().getModel().setValue(NEEDPAYAMOUNT, needPayAmount);
                }
            } else {
                this.getView().getModel().setValue(NEEDPAYAMOUNT, needPayAmount);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        BasedataEdit ticketBe = this.getView().getControl("ticketid");
        // Without the picker control, no filter can be built, so the lookup is cancelled.
        if (ticketBe == null) {
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        //礼券
        if (StringUtils.equals(fieldKey,"ticketid")) {
            String numberFilter ="";
            FormShowParameter frmShowParameter = (FormShowParameter) this.getView().getFormShowParameter();
            // Search text is read as "prefix#number". indexOf returns -1 when there is no '#', so
            // the whole text becomes the number. Without search text, the number remembered from
            // the last successful lookup is used.
            if (ticketBe.getSearchFilter() != null) {
                String searchFilter = ticketBe.getSearchFilter().getValue().toString();
                if (StringUtils.isNotEmpty(searchFilter)) {
                    numberFilter = searchFilter.substring(searchFilter.indexOf("#") + 1);
                }
            }  else {
                numberFilter = this.getView().getPageCache().get("ticketid");
            }

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            //会员
            long memberId = CommonUtil.formatObejctToLong(frmShowParameter.getCustomParam("member"));
            long branchId = CommonUtil.formatObejctToLong(frmShowParameter.getCustomParam("salebranchid"));
            // Goods lines come from the serialized custom parameter, not from the loaded order.
            List<DynamicObject> docGoodsEntry = getGoodsEntry(frmShowParameter);

            // Vouchers are matched against goods, so with no goods lines the lookup is cancelled.
            if (CollectionUtils.isEmpty(docGoodsEntry)) {
                NotificationUtil.showDefaultTipNotify("商品明细不能为空。", this.getView());
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObjectCollection ticketEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");

            // Vouchers already in the grid are excluded from the list by id.
            List<Long> lstTicketId = new ArrayList<>(0);
            if (!CollectionUtils.isEmpty(ticketEntry)) {
                ticketEntry.forEach(x -> lstTicketId.add(DynamicObjectUtils.getLong(x, "eticketid")));
            }
            QFilter qFilter = new QFilter("ticketstatus", "=", "P");//已发放
            qFilter.and("status", "=", "C");//已审核
            qFilter.and("enable", "=", "1");//启用
            qFilter.and("cancelstatus", "=", "A");//冻结
            qFilter.and("tickettypeid.isinsalesincome", "=", true);//算入销售收入
            // A typed number takes precedence over the member; the member filter is used only when
            // no number is given.
            if (StringUtils.isNotEmpty(numberFilter)) {
                qFilter.and("number", "=", numberFilter);
            } else if (memberId > 0) {
                qFilter.and("vipid", "=", memberId);
            } else {
                qFilter.and("'1'", "<>", "1");//必须要输入一些条件，否则取回的数据过多
            }
            if (!CollectionUtils.isEmpty(lstTicketId)) {
                qFilter.and("id", "not in", lstTicketId.toArray());
            }
            // The helper narrows the candidates further by goods, branch and member and returns
            // the matching ids. The number is remembered only when something matched.
            List<Long> lstId = TicketAmountHelper.getMemberTicketInfo(qFilter, docGoodsEntry, branchId, memberId, numberFilter);
            if (!CollectionUtils.isEmpty(lstId)) {
                this.getView().getPageCache().put("ticketid", numberFilter);
            }
            // The list's filter is replaced entirely by this id list, so only the ids the helper
            // returned can be shown.
            qFilter = new QFilter("id", "in", lstId.toArray());
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();

        if (StringUtils.equals(source.getKey(), "btnok")){
            FormShowParameter formShowParameter = (FormShowParameter)this.getView().getFormShowParameter();
            //销售单下上文
            if (saleOrder == null) {
                String entityId = (String) formShowParameter.getCustomParam("entityid");
                if (StringUtils.isEmpty(entityId)) {
                    this.getView().showErrorNotification("未获取到实体标识。");
                    return;
                }
                Object saleOrderId = formShowParameter.getCustomParam("Id");
                this.saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId, entityId);
            }
            DynamicObjectCollection docTicketEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (docTicketEntry == null || docTicketEntry.getRowCount() == 0) {
                this.getView().showErrorNotification("未选择支付礼券。");
                return;
            }
            BigDecimal rate = BigDecimal.ONE;
            BigDecimal payAmount = BigDecimal.ZERO;

            for (DynamicObject doTicketEntry : docTicketEntry) {
                payAmount = payAmount.add(doTicketEntry.getBigDecimal("payamount"));
            }
            // Financial exchange rate of the order, used to convert the remaining amount into
            // local currency for the wipe calculation.
            BigDecimal  financeExchangeRate = saleOrder.getBigDecimal("financeexchangerate");

            BigDecimal needPayAmount = (BigDecimal) this.getView().getModel().getValue(NEEDPAYAMOUNT);
            //折算后本币支出的金额（财务汇率） 优惠券支付金额按财务汇率
            BigDecimal exAmount = needPayAmount.multiply(financeExchangeRate).divide(rate, precision);

            DynamicObject payCurrency = DynamicObjectUtil.getDynamicObject(saleOrder, "currencyid");
            BigDecimal finalWipeAmount = BigDecimal.ZERO;
            long orgId = DynamicObjectUtil.getPkValue(saleOrder, "bizorgid");
            long branchId = DynamicObjectUtil.getPkValue(saleOrder, "salebranchid");
            //退货单据不需要抹零
            String billType = saleOrder.getString("biztype");
            //优惠券金额 校验需要根据金额抹零模式 判断是否可以多付
            if (!billType.equalsIgnoreCase(BizTypeEnum.SALERETURN.getValue())) {
                // The wipe is the local amount before rounding by the org and branch wipe-zero
                // mode minus the amount after it. For example, 10.03 rounded to 10.00 gives 0.03,
                // which is then converted back to order currency by the exchange rate.
                BigDecimal wipeExAmount = AmountHelper.getAmountAfterWipeZeroMode(orgId, branchId, exAmount);
                BigDecimal actualWipeAmount = exAmount.subtract(wipeExAmount);
                //根据本币抹零金额算出 原币抹零金额
                finalWipeAmount = CalculateUtil.divideSetScale(actualWipeAmount.multiply(rate), financeExchangeRate, precision);
            }
            HashMap<String,Object> map = new HashMap<>(0);
            // abs() makes a negative wipe count as well; a zero wipe leaves the key out of the
            // map.
            if (finalWipeAmount.abs().compareTo(BigDecimal.ZERO) > 0) {
                map.put("wipeamount", finalWipeAmount);
            }
            // showamount is the sum of all row payamounts, and ticketid carries the entry
            // collection itself so the parent receives every row.
            map.put("showamount",payAmount);
            map.put("paycurrency",payCurrency.getPkValue());
            map.put("payway", PaymentModeEnum.getKey("giftvoucherpay"));
            map.put("srcreplacepaywayid",CommonUtil.formatObejctToLong(formShowParameter.getCustomParam("srcreplacepaywayid")));
            map.put("paytime", TimeServiceHelper.now());
            map.put("ticketid",docTicketEntry);
            // Data must be returned before close(); the parent reads it from this map.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * 规则条件
     * @param sumBalAmount
     * @param docEntry
     * @param docGoodsEntry
     * @param doTicketType
     * @param ticketNo
     * @param minConsumeAmount
     * @param newAmtPriceWay
     * @param singleItemAmt
     * @param singleItemQty
     * @param goodsSeq
     */
    private boolean isCondition(BigDecimal sumBalAmount,DynamicObjectCollection docEntry,DynamicObjectCollection docGoodsEntry,DynamicObject doTicketType,String ticketNo,
                                BigDecimal minConsumeAmount,String newAmtPriceWay,boolean singleItemAmt,boolean singleItemQty,String goodsSeq) {
        // Condition codes: "0" allows any number of vouchers. "1" rejects a second voucher of the
        // same type, but an empty grid falls through to the final true. "2" allows more vouchers
        // of the same type only while the allowed count is above the count already in the grid.
        long ticketTypeId = DynamicObjectUtils.getPkValue(doTicketType);
        //规则条件
        String condition = DynamicObjectUtils.getString(doTicketType,"condition");
        if (StringUtils.equals("0",condition)) {//每次可使用多张      0 ：每次可使用多张
            return true;
        } else if (StringUtils.equals("1",condition)) {//每次只能使用一张  1：每次只能使用一张
            //当前选择的礼券和明细是否相同
            if (!CollectionUtils.isEmpty(docEntry)) {
                // Voucher types are compared by id, so a different voucher of the same type counts
                // as a repeat.
                boolean rlt = docEntry.stream().noneMatch(x -> DynamicObjectUtils.getLong(x, "tickettypeid") == ticketTypeId);
                if (!rlt) {
                    this.getView().showErrorNotification(String.format("礼券编号%s不满足规则条件，只能使用一张。", ticketNo));
                }
                return rlt;
            }
        } else if (StringUtils.equals("2",condition)){//累加使用金额 2：累加使用金额
            long qty=0;
            long cnt = 0;
            //当前选择的礼券在明细中存在
            if (!CollectionUtils.isEmpty(docEntry)){
                //可以重复选择
                cnt += docEntry.stream().filter(x->DynamicObjectUtils.getLong(x,"tickettypeid") == ticketTypeId).count();
            }
            //如果礼券在明细中不存在，则不限
            if (cnt == 0) {
                return true;
            }
            if (StringUtils.isEmpty(goodsSeq)) {
                this.getView().showErrorNotification(String.format("礼券编号%s不满足规则条件，未匹配到适用商品。", ticketNo));
                return false;
            }

            //只限购买数量成倍同步累加使用
            if (singleItemAmt && singleItemQty) {//限制单品金额,限制单品数量
                //根据单品数量
                long amtCnt = TicketAmountHelper.getTicketQty(docGoodsEntry, doTicketType, goodsSeq, newAmtPriceWay, "1");
                long qtyCnt = TicketAmountHelper.getTicketQty(docGoodsEntry, doTicketType, goodsSeq, newAmtPriceWay, "2");
                qty = Math.min(amtCnt, qtyCnt);
            } else if (singleItemAmt){//限制用券金额
                qty = TicketAmountHelper.getTicketQty(docGoodsEntry, doTicketType, goodsSeq, newAmtPriceWay, "1");
            } else if (singleItemQty){//限制用券数量
                qty = TicketAmountHelper.getTicketQty(docGoodsEntry, doTicketType, goodsSeq, newAmtPriceWay, "2");
            }
            if (minConsumeAmount.compareTo(BigDecimal.ZERO) > 0) {
                //根据金额,根据成交金额,根据实收金额计算可满足张数
                long  minConsumeQty = CommonUtil.formatObejctToLong(sumBalAmount.divideAndRemainder(minConsumeAmount)[0]);
                qty = Math.min(minConsumeQty, qty);
            }
            // A new voucher needs room above the current count: with qty 2 and cnt 1 it passes;
            // with cnt 2 it fails with the "exceeded" message; qty 0 gives the "not met" message.
            boolean rlt = (qty > cnt);
            if (!rlt) {
                if (qty == 0) {
                    this.getView().showErrorNotification(String.format("礼券编号%s不满足规则条件累加使用，购买商品未满足成倍累加规则。", ticketNo));
                } else {
                    this.getView().showErrorNotification(String.format("礼券编号%s超过累加使用张数。", ticketNo));
                }
            }
            return rlt;
        }
        // Unknown condition codes also end here and are accepted.
        return true;
    }

    private void updateTicketRecord(DynamicObject saleOrder, DynamicObject doEntry, DynamicObject doTicket, DynamicObject doTicketType) {
        // The usage mode decides payamount: "0" is face value, "1" is a discount, "2" is an
        // exchange. Other modes leave payamount as it is.
        String usageMode = doTicketType.getString("usagemode");
        boolean isAllGoods = doTicketType.getBoolean("isallgoods");
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,"goodsentryentity");

        // With no goods lines, the row keeps only the values set by the caller and payamount is
        // not set here.
        if (CollectionUtils.isEmpty(docGoodsEntry)) {
            return;
        }
        switch(usageMode) {
            case "0": //面额
                doEntry.set("payamount", doTicket.get("ticketvalue"));
                break;
            case "1": //折扣
                BigDecimal sumBalAmount = BigDecimal.ZERO;//匹配折扣商品的金额
                // The base is the order's sumbalamount when the type applies to all goods,
                // otherwise the first amount from calcGoodsAmount. The paid share is base minus
                // base × rate / 100, rounded half up to two places. For example, base 200 and rate
                // 80 give 200 − 160 = 40.
                BigDecimal discountRate = DynamicObjectUtil.getBigDecimal(doTicketType,"discountrate");//折扣率
                if (isAllGoods) {
                    sumBalAmount =DynamicObjectUtil.getBigDecimal(saleOrder, "sumbalamount");//销售单成交金额
                } else {
                    Map<String, BigDecimal> mapResult = SaleOrderHelper.calcGoodsAmount(docGoodsEntry, doTicketType, usageMode);
                    if (mapResult.size() > 0) {
                        sumBalAmount = mapResult.entrySet().stream().findFirst().get().getValue();
                    }
                }
                // A zero base leaves useamount at face value and payamount unset.
                if (sumBalAmount.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal discountAmt = sumBalAmount.multiply(discountRate).divide(new BigDecimal(100), precision, BigDecimal.ROUND_HALF_UP);
                    doEntry.set("useamount",sumBalAmount.subtract(discountAmt));
                    doEntry.set("payamount", sumBalAmount.subtract(discountAmt));
                }
                break;
            case "2": //换购
                BigDecimal sumAmount=BigDecimal.ZERO;
                if (isAllGoods) {
                    //取首行
                    DynamicObject doGoodsEntry = docGoodsEntry.stream().findFirst().orElse(null);
                    if (doGoodsEntry != null) {
                        sumAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "discountprice");
                    }
                } else {
                    Map<String, BigDecimal> mapResult = SaleOrderHelper.calcGoodsAmount(docGoodsEntry, doTicketType, usageMode);
                    if (mapResult.size() > 0) {
                        sumAmount = mapResult.entrySet().stream().findFirst().get().getValue();
                    }
                }
                doEntry.set("payamount", sumAmount);
                doEntry.set("useamount",sumAmount);
                break;
            default:
                break;
        }
    }

    /**
     * 清空礼券
     */
    private void clearTicket() {
        // Clearing the value raises propertyChanged for ticketid again, where the null voucher
        // skips the checks and only clears and refreshes.
        this.getView().getModel().setValue("ticketid",null);
        this.getView().updateView("ticketid");
    }

    /**
     * 校验礼券是否在有效期内
     * @param doTicket
     * @return
     */
    private boolean validateEndDate(DynamicObject doTicket) {
        // Each bound is checked only when present: a start after now or an end before now fails.
        // Any exception, such as a value that is not a Date, also fails. The picker is cleared on
        // a date failure.
        boolean rlt = true;
        Object sStartDate = DynamicObjectUtil.get(doTicket, "starttime");
        Object sEndDate = DynamicObjectUtil.get(doTicket, "endtime");

        try {
            if (!ObjectUtils.isEmpty(sStartDate)) {
                Date startDate = (Date) sStartDate;
                //开始时间在当前时间之后不能使用
                if (startDate.after(TimeServiceHelper.now())) {
                    clearTicket();
                    rlt = false;
                }
            }
            if (!ObjectUtils.isEmpty(sEndDate)) {
                Date endDate = (Date) sEndDate;
                //结束时间在当前时间之前不能使用
                if (endDate.before(TimeServiceHelper.now())) {
                    clearTicket();
                    rlt = false;
                }
            }
        } catch (Exception e1) {
            rlt = false;
        }
        return rlt;
    }

    private boolean currencyMatch(DynamicObject saleOrder, DynamicObject doTicket) {
        boolean rlt = true;
        // Currencies are compared by primary key; a mismatch shows a message, clears the picker
        // and returns false.
        long currencyId = DynamicObjectUtil.getPkValue(saleOrder, "currencyid");
        long ticketCurrencyId = DynamicObjectUtil.getPkValue(doTicket, "ticketcurrencyid");

        if (currencyId != ticketCurrencyId) {
            this.getView().showErrorNotification(String.format("礼券编号%s券面币别与门店定价币别不匹配，不允许使用。", doTicket.get("number")));
            clearTicket();
            rlt = false;
        }
        return rlt;
    }

    /**
     * 验证最低消费金额
     * @param sumBalAmount
     * @param ticketNo
     * @param minConsumeAmount
     * @return
     */
    private boolean isMinConsumeAmount(BigDecimal sumBalAmount, String ticketNo,BigDecimal minConsumeAmount) {
        // A non-positive minimum always passes. Otherwise the base must be at least the minimum,
        // which is shown with two decimals, such as 50 as "50.00".
        boolean rlt=true;
        if (minConsumeAmount.compareTo(BigDecimal.ZERO) > 0) {
            if (sumBalAmount.compareTo(minConsumeAmount) < 0) {
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                this.getView().showErrorNotification(String.format("礼券编号%s最低消费额不能低于%s，不允许使用。", ticketNo, decimalFormat.format(minConsumeAmount)));
                clearTicket();
                rlt = false;
            }
        }
        return rlt;
    }

    private List<DynamicObject> getGoodsEntry(FormShowParameter frmShowParameter) {
        // Returns an empty list when the parameter is missing but null when deserialization yields
        // nothing, so callers see either form for no goods.
        List<DynamicObject> lstGoodEntry = new ArrayList<>(0);
        //商品明细
        Object oGoodsEntryData = frmShowParameter.getCustomParam("goodsentryentity");
        if (oGoodsEntryData == null) {
            return lstGoodEntry;
        }

        String goodsEntryData = oGoodsEntryData.toString();

        // The serialized string is read with the goods entry type of ocpos_saleorder; elements
        // that are not DynamicObject are skipped.
        DynamicObjectType goodsEntryDyt = (DynamicObjectType) ORM.create().getDataEntityType("ocpos_saleorder.goodsentryentity");
        Object[] objGoodsEntry = DynamicObjectSerializeUtil.deserialize(goodsEntryData, goodsEntryDyt);
        //防止返回商品明细为空导致的NPE
        if (objGoodsEntry != null && objGoodsEntry.length != 0) {
            for (Object item : objGoodsEntry) {
                if (item instanceof DynamicObject) {
                    DynamicObject goodsItem = (DynamicObject) item;
                    lstGoodEntry.add(goodsItem);
                }
            }
            return lstGoodEntry;
        }
        return null;
    }
}
