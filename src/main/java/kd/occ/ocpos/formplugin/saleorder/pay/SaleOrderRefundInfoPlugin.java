/*
 * Runs the refund cashier form that is opened from a sale return or sale change bill. When the
 * form is created it draws the pay-mode buttons, fills the header from the bill, and builds
 * refundable payrecords rows. To do this it walks from the return's source sale order through
 * linked final, deposit, change and credit bills and collects their payment flows. A button click
 * or a pay-way replacement gathers refund info from those rows and opens a modal pay form; that
 * form's close callback writes a completed returnpayrecords row and recomputes needpayamount, and
 * the bank and stage callbacks also save each refund into the bill's finentity at once. The
 * returnpay operation turns the rows into PaymentRecord objects and passes them to
 * SaleOrderHelper. State shared across requests lives in the page cache under btnKeyPayModeIdMap,
 * mainOverPayModeIds and payFlowPayWayIds: loading writes it, and listeners, binding and clicks
 * read it back.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.payhelper.PaymentFlowHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.business.saleorder.TicketAmountHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.enums.SaleStatusEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.FormViewUtil;
import kd.occ.ocpos.common.util.PayUtil;

/**
 * 销售退货单-销售退货收银台
 */
public class SaleOrderRefundInfoPlugin extends AbstractFormPlugin {

    /**
     * Number of button slots, btn_paymode_1 to btn_paymode_12. Pay modes fill at most slots 1 to
     * 11, and the next free slot takes the more button. Pay modes beyond slot 11 spill into
     * mainOverPayModeIds for the more list.
     */
    private static final int PAYMODEDISPALYNUMBERMAX = 12;
    /**
     * 更多支付方式按钮对应的支付方式ID
     */
    private static final String OTHERPAYWAY = "-1000";
    /**
     * Key of the container that holds the pay-mode buttons. It is disabled while a child pay form
     * is open. It is enabled again in closedCallBack, when a click throws, or when the chosen mode
     * shows only a message instead of opening a form.
     */
    private static final String PAYMODEBTNFLEX = "paymodebtnflex";

    private static final Log log = LogFactory.getLog(SaleOrderRefundInfoPlugin.class);

    /**
     * The button keys are known only after loadUsedPayMode has cached them. On later requests the
     * click listeners are therefore rebuilt from the page cache; until that cache exists, no
     * button listener is added here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String strBtnKeyPayModeIdMap = this.getPageCache().get("btnKeyPayModeIdMap");
        if (StringUtils.isEmpty(strBtnKeyPayModeIdMap)) {
            return;
        }
        Map<String, String> btnKeyPayModeIdMap = JSONObject.parseObject(strBtnKeyPayModeIdMap, Map.class);
        if (!CollectionUtils.isEmpty(btnKeyPayModeIdMap)) {
            // Every cached key is registered, the more button included, because click looks up
            // each pay mode id from the same map.
            this.addClickListeners(btnKeyPayModeIdMap.keySet().toArray(new String[0]));
        }
    }

    /**
     * Runs when the form is created. If the parent passed a bill id, it builds the buttons, then
     * fills the header, then loads the refund rows, in that order.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //在页面创建后，设置应用数据。
        super.beforeBindData(e);
        // 获取销售退货单ID
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The bill id arrives as the custom parameter Id. Without it, no buttons are relabelled,
        // no header values are set and no rows are built.
        Object saleReturnId = formShowParameter.getCustomParam("Id");
        if (saleReturnId != null) {
            //更多支付方式按钮加载
            loadUsedPayMode();
            //销售单要判断是销售还是换货
            String entityId = this.getView().getParentView().getEntityId();
            DynamicObject saleReturn = BusinessDataServiceHelper.loadSingle(saleReturnId, entityId, getSelectFields(entityId));
            // The header goes first because later steps read it. getPayModeMap reads currency when
            // discount rows are booked, and the callbacks read biztype from the model.
            setFormHeadFieldValue(saleReturn);
            // 非无源退货才加载已支付信息
            loadRefundRecordInfoPaymentFlows(saleReturn);
        }
    }

    /**
     * Builds the field list for loadSingle. Only the sale change entity carries changeitemtype,
     * which loadRefundRecordInfoPaymentFlows reads for change bills.
     */
    private String getSelectFields(String entityId) {
        String selectFields = "id,sourcebillid,biztype,bizorgid,customerid,currencyid,locurrencyid,sumbalamount,sumamount,sumdiscount," +
                "receivableamount,totalrealamount";
        if (StringUtils.equalsIgnoreCase(entityId, "ocpos_salechange")) {
            selectFields = selectFields + "," + "changeitemtype";
        }
        return selectFields;
    }

    /**
     * Fetches the main display pay modes for the cashier role and the POS given in the custom
     * parameters, and relabels the buttons with them. With 3 modes, buttons 1 to 3 get the mode
     * names, button 4 becomes the more button, and buttons 5 to 12 are hidden. With 15 modes,
     * buttons 1 to 11 are used, modes 12 to 15 go to mainOverPayModeIds, and button 12 becomes the
     * more button with none hidden.
     */
    public void loadUsedPayMode() {
        Map<String, String> btnKeyPayModeIdMap = new HashMap<>(20);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        long cashierRoleId = CommonUtil.formatObejctToLong(parameter.getCustomParam("cashierid"));
        long posId = CommonUtil.formatObejctToLong(parameter.getCustomParam("pos"));
        List<JSONObject> displayPayModes = PayUtil.getDisplayPayModeData(cashierRoleId,
                posId, "main", "0");
        int mapSize = displayPayModes.size();
        List<Long> mainOverPayModeIds = new ArrayList<>(mapSize);
        int payModeIndex = 1;
        String btnPayModeKey = "";
        if (!CollectionUtils.isEmpty(displayPayModes)) {
            for (JSONObject payMode : displayPayModes) {
                long payModeId = payMode.getLong("id");
                // The slot counter advances only when a button is placed. Once 11 buttons are
                // placed, each remaining mode is kept for the more list instead of getting a
                // button.
                if (payModeIndex >= PAYMODEDISPALYNUMBERMAX) {
                    mainOverPayModeIds.add(payModeId);
                    continue;
                }
                String payModeName = payMode.getString("name");
                btnPayModeKey = "btn_paymode_" + payModeIndex;
                Map<String, Object> itemMap = new HashMap<>();
                itemMap.put("zh_CN", payModeName);
                Map<String, Object> fieldMap = new HashMap<>();
                fieldMap.put("text", itemMap);
                // The caption is written through updateControlMetadata: the default pay mode is
                // drawn in red and the others in black. Each placed key is then mapped to its pay
                // mode id as a string.
                String color = payMode.getBooleanValue("isdefault") ? "#FF0000" : "#000000";
                fieldMap.put("fc", color);
                this.getView().updateControlMetadata(btnPayModeKey, fieldMap);
                btnKeyPayModeIdMap.put(btnPayModeKey, String.valueOf(payModeId));
                payModeIndex++;
            }
        }
        // The more button takes the first free slot. It is mapped to OTHERPAYWAY so that click can
        // tell it apart from real pay mode ids.
        btnPayModeKey = "btn_paymode_" + payModeIndex;
        Map<String, Object> moreItemMap = new HashMap<>();
        moreItemMap.put("zh_CN", "更多支付方式");
        Map<String, Object> moreFieldMap = new HashMap<>();
        moreFieldMap.put("text", moreItemMap);
        this.getView().updateControlMetadata(btnPayModeKey, moreFieldMap);
        btnKeyPayModeIdMap.put(btnPayModeKey, OTHERPAYWAY);
        // Slots after the more button are hidden. The pre-increment skips the more button's own
        // slot, and when the more button sits in slot 12 nothing is hidden.
        if (++payModeIndex <= PAYMODEDISPALYNUMBERMAX) {
            for (int i = payModeIndex; i <= PAYMODEDISPALYNUMBERMAX; i++) {
                btnPayModeKey = "btn_paymode_" + i;
                this.getView().setVisible(Boolean.FALSE, btnPayModeKey);
            }
        }
        // Both structures go to the page cache as JSON. registerListener, afterBindData, click and
        // openOtherPayView run on later requests and read them back from there.
        this.getPageCache().put("btnKeyPayModeIdMap", JSONObject.toJSONString(btnKeyPayModeIdMap));
        this.getPageCache().put("mainOverPayModeIds", JSONObject.toJSONString(mainOverPayModeIds));
    }

    /**
     * Copies the bill header into the form. Base data fields receive primary keys, and the three
     * amounts are set as plain decimal strings.
     */
    private void setFormHeadFieldValue(DynamicObject saleReturn) {
        this.getModel().setValue("currency", DynamicObjectUtils.getPkValue(saleReturn, "currencyid"));
        this.getModel().setValue("actualprice", saleReturn.getBigDecimal("sumbalamount").toPlainString());
        this.getModel().setValue("totalprice", saleReturn.getBigDecimal("sumamount").toPlainString());//原商品应收金额
        this.getModel().setValue("discountamount", saleReturn.getBigDecimal("sumdiscount").toPlainString());
        this.getModel().setValue("locurrency", DynamicObjectUtils.getPkValue(saleReturn, "locurrencyid"));
        this.getModel().setValue("customer", DynamicObjectUtils.getPkValue(saleReturn, "customerid"));
        this.getModel().setValue("biztype", DynamicObjectUtils.getString(saleReturn, "biztype"));
        this.getModel().setValue("bizorgid", DynamicObjectUtils.getPkValue(saleReturn, "bizorgid"));
    }

    /**
     * Works out what is still to refund. For bills that have a source and are not no-source
     * returns, it also builds one payrecords row per usable original flow and shares the remainder
     * among the rows in sorted order. Example: receivableamount -100 and totalrealamount -20 give
     * needpayamount -80, and rows are filled until the -80 is used up.
     */
    private void loadRefundRecordInfoPaymentFlows(DynamicObject saleReturn) {
        if (saleReturn == null) {
            return;
        }
        //应退金额
        BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(saleReturn, "receivableamount");
        BigDecimal needPayAmount = receivableAmount.subtract(saleReturn.getBigDecimal("totalrealamount"));
        this.getModel().setValue("needpayamount", needPayAmount);
        this.getModel().setValue("receivableamount", receivableAmount);
        long sourceBillId = DynamicObjectUtils.getLong(saleReturn, "sourcebillid");
        String bizType = DynamicObjectUtils.getString(saleReturn, "biztype");
        // Bills without a source bill id, and no-source returns, only get needpayamount. There are
        // no original flows to refund against.
        if (sourceBillId != 0 && !StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue())) {
            String changeItemType = "";
            DynamicObjectCollection payRecordList = this.getModel().getEntryEntity("payrecords");
            DynamicObjectCollection backRecordList = this.getModel().getEntryEntity("returnpayrecords");
            if (StringUtils.equals(BizTypeEnum.CHANGE.getValue(), bizType)) {
                changeItemType = DynamicObjectUtils.getString(saleReturn, "changeitemtype");
            }
            //退货或换货类型为2时，先加入抵扣类支付方式的退款记录
            if (StringUtils.equals(BizTypeEnum.SALERETURN.getValue(), bizType) || StringUtils.equals("2", changeItemType)) {
                doDiscountTypeHandle(needPayAmount);
                needPayAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("needpayamount"));
            }
            // needRefundAmount is the running remainder handed to each row. Each row's payback is
            // subtracted from it, so it moves toward zero. Example: -80 with a first row taking
            // -50 leaves -30 for the next row.
            BigDecimal needRefundAmount = needPayAmount;
            BigDecimal wipeAmount = BigDecimal.ZERO;
            // Set when any flow uses one of the card or scan modes listed below. For REDRUSH bills
            // this stops needpayamount from being replaced by the remainder.
            boolean isExistPosPay = false;
            DynamicObjectCollection iniPaymentFlows = new DynamicObjectCollection();
            //付款单据id，替换显示的支付方式
            Map<Long, DynamicObject> iniBillIdAlterPayWayMap = new HashMap<>(0);
            List<String> payFlowPayWayIds = new ArrayList<>(0);
            // Holds the bills whose deposit flow was followed upstream and the change bills
            // reached through exchange flows. Rows from these bills sort first and get a disabled
            // paybackamount cell.
            List<Long> lockRetIniBillIds = new ArrayList<>(0);
            //原单的付款记录
            getIniPaymentFlows(saleReturn, iniPaymentFlows, iniBillIdAlterPayWayMap, lockRetIniBillIds);
            // Rows are built only when flows were found and something remains to refund. Otherwise
            // the grid stays empty, and needpayamount keeps the value already set.
            if (iniPaymentFlows.size() != 0 && needPayAmount.compareTo(BigDecimal.ZERO) != 0) {
                DynamicObjectCollection sortIniPaymentFlows = new DynamicObjectCollection();
                //按照锁定与支付方式进行排序。
                getSortIniPaymentFlows(iniPaymentFlows, sortIniPaymentFlows, lockRetIniBillIds);
                // seq counts the rows actually added, so it is the index of the row about to be
                // created. The lock below targets that index just before the row is added.
                int seq = 0;
                for (DynamicObject iniPaymentFlow : sortIniPaymentFlows) {
                    DynamicObject payWay = iniPaymentFlow.getDynamicObject("settlement");
                    // Every flow's pay way id is recorded, including those that get no row below.
                    // afterBindData and openOtherPayView use this list to limit the choices.
                    payFlowPayWayIds.add(String.valueOf(DynamicObjectUtil.getPkValue(payWay)));
                    long billId = DynamicObjectUtil.getLong(iniPaymentFlow, "billid");
                    if (lockRetIniBillIds.contains(billId)) {
                        this.getView().setEnable(Boolean.FALSE, seq, "paybackamount");  //锁定
                    }
                    DynamicObject payRecord = null;
                    // The switch is keyed on the lower-cased number of the flow's pay way.
                    String paymentCode = payWay.getString("number").toLowerCase();
                    switch (paymentCode) {
                        // Equal value and customer compensation flows get no payrecords row and
                        // leave the remainder unchanged. Rows for these modes are added by
                        // doDiscountTypeHandle instead.
                        case "equalvaluepay":
                            break;
                        case "customercompensation":
                            break;
                        // An ignoredecimal flow is refunded in full at once. Its negated settle
                        // amount is passed in place of the remainder, the payback that comes back
                        // is taken off needRefundAmount, and a completed return row is written for
                        // it. Example: settleamount 0.30 with nothing refunded yields a locked row
                        // of -0.30 and a done return row of -0.30.
                        case "ignoredecimal":
                            //忽略去尾金额将结算金额进行一个相反数处理
                            BigDecimal settleAmount = iniPaymentFlow.getBigDecimal("settleamount").negate();
                            payRecord = payRecordList.addNew();
                            settleAmount = addPayRecordEntity(payRecord, settleAmount, null, iniPaymentFlow, seq, false, BigDecimal.ZERO);
                            needRefundAmount = needRefundAmount.subtract(settleAmount);
                            seq++;
                            //同时生成已完成的退款记录
                            DynamicObject backRecord = backRecordList.addNew();
                            addRefundRecordEntity(backRecord, settleAmount, iniPaymentFlow);
                            break;
                        // Card and scan flows are filled like the default case, but they also set
                        // isExistPosPay.
                        case "ccbpos":
                        case "bocpos":
                        case "abcpos":
                        case "unionpaypos":
                        case "ccbscan":
                        case "bocscan":
                        case "abcscan":
                        case "umsscan":
                            payRecord = payRecordList.addNew();
                            settleAmount = addPayRecordEntity(payRecord, needRefundAmount, null, iniPaymentFlow, seq, false, BigDecimal.ZERO);
                            needRefundAmount = needRefundAmount.subtract(settleAmount);
                            isExistPosPay = true;
                            seq++;
                            break;
                        // Gift vouchers are capped per ticket.
                        // TicketAmountHelper.calcTicketRetAmount computes the refundable amount
                        // from the card number, the remainder and the bill, and that amount is
                        // passed in place of the raw remainder.
                        case "giftvoucherpay":
                            //礼券按票号计算可退金额
                            String cardNo = DynamicObjectUtils.getString(iniPaymentFlow, "cardno");
                            BigDecimal settleAmount_Ticket = TicketAmountHelper.calcTicketRetAmount(cardNo, needRefundAmount, saleReturn);
                            payRecord = payRecordList.addNew();
                            settleAmount = addPayRecordEntity(payRecord, settleAmount_Ticket, null, iniPaymentFlow, seq, false, BigDecimal.ZERO);
                            needRefundAmount = needRefundAmount.subtract(settleAmount);
                            seq++;
                            break;
                        default:
                            payRecord = payRecordList.addNew();
                            settleAmount = addPayRecordEntity(payRecord, needRefundAmount, null, iniPaymentFlow, seq, false, BigDecimal.ZERO);
                            needRefundAmount = needRefundAmount.subtract(settleAmount);
                            seq++;
                            break;
                    }
                    //付款单据有替换的支付方式时，在支付方式名称后加上其名称
                    if (payRecord != null) {
                        DynamicObject rePayWay = iniBillIdAlterPayWayMap.get(billId);
                        if (rePayWay != null) {
                            payRecord.set("paywayname", payRecord.getString("paywayname") + "【" + rePayWay.getString("name") + "】");
                        }
                    }
                }
                this.getView().updateView("payrecords");
                // The pay way ids are cached as a JSON string, because afterBindData and
                // openOtherPayView run later and read them from the page cache.
                this.getPageCache().put("payFlowPayWayIds", JSONObject.toJSONString(payFlowPayWayIds));
                BigDecimal formLoadSumAmount = BigDecimal.ZERO;
                //加载退货单的已退支付方式流水
                DynamicObject[] refundFlowObjects = PaymentFlowHelper.getAllPaymentFlow(DynamicObjectUtil.getPkValue(saleReturn));
                for (DynamicObject refundFlow : refundFlowObjects) {
                    String payOption = refundFlow.getString("payoption");
                    if (StringUtils.equals("0", payOption)) {
                        DynamicObject currency = refundFlow.getDynamicObject("currency");
                        BigDecimal settleAmount = refundFlow.getBigDecimal("settleamount");
                        DynamicObject payWay = refundFlow.getDynamicObject("settlement");
                        DynamicObject payWayType = refundFlow.getDynamicObject("paywaytype");
                        Date payTime = refundFlow.getDate("paytime");
                        formLoadSumAmount = formLoadSumAmount.add(settleAmount);
                        DynamicObject backRecord = backRecordList.addNew();
                        backRecord.set("returnpayway", payWay); // 退款方式
                        backRecord.set("paywaytype", payWayType); // 退款方式类型
                        backRecord.set("hasreturnamount", settleAmount); // 已退金额
                        backRecord.set("returntime", payTime); //退款时间
                        backRecord.set("returncurrency", currency); // 币种
                        backRecord.set("returnstatus", "1"); //已完成
                        backRecord.set("returnenrtyid", refundFlow.getLong("billid")); //关联到的退货id
                    }
                }
                this.getView().updateView("returnpayrecords");
                this.getModel().setValue("formloadsumamount", formLoadSumAmount);    //初始加载的已退金额
                needPayAmount = needPayAmount.subtract(wipeAmount); //需付减去抹零
                // For a REDRUSH bill with no card or scan flow, needpayamount becomes whatever is
                // left after every row took its share. Example: needpayamount -80 with rows taking
                // -50 and -30 ends at 0.
                if (StringUtils.equals(BizTypeEnum.REDRUSH.getValue(), bizType) && !isExistPosPay) { //强退且没有POS类支付方式时
                    needPayAmount = needRefundAmount; //应退有变化
                }
                this.getModel().setValue("needpayamount", needPayAmount);
            }
        } else {
            this.getModel().setValue("needpayamount", needPayAmount);
        }
    }

    /**
     * Walks breadth-first from the return's source sale order over linked bills and collects each
     * bill's refundable flows into iniPaymentFlows. Each round first widens the frontier with
     * final bills found through the BOTP tracker. It then loads the frontier's flows and clears
     * the frontier, and lets deposit, exchange and on-account flows add bills for the next round.
     * The walk ends when a round adds none.
     */
    private void getIniPaymentFlows(DynamicObject saleReturn,
                                    DynamicObjectCollection iniPaymentFlows,
                                    Map<Long, DynamicObject> iniBillIdAlterPayWayMap,
                                    List<Long> lockRetIniBillIds) {

        long sourceBillId = DynamicObjectUtils.getLong(saleReturn, "sourcebillid");
        if (sourceBillId == 0) {
            return;
        }
        Set<Long> doBillIds = new HashSet<>(0);
        Map<Long, DynamicObject> billIdDataEntityMap = new HashMap<>(0);
        String saleOrderSelectFields = "sourcebillid,finalbillid,finalbillids,srcbiztype";
        String saleChangeSelectFields = "sourcebillid,finalbillid,finalbillids";
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ocpos_saleorder", saleOrderSelectFields);
        billIdDataEntityMap.put(sourceBillId, sourceBill);
        BigDecimal receivableamount = DynamicObjectUtil.getBigDecimal(saleReturn, "receivableamount");//面板应退金额
        // A zero receivable means nothing is to be refunded, so no flows are collected and the
        // out-parameters stay empty.
        if (receivableamount.compareTo(BigDecimal.ZERO) != 0) {
            doBillIds.add(sourceBillId);
        }
        if (doBillIds.isEmpty()) {
            return;
        }
        while (!doBillIds.isEmpty()) {
            Set<Long> finalDoBillIds = new HashSet<>(0);
            for (Long doBillId : doBillIds) {
                DynamicObject doBill = billIdDataEntityMap.get(doBillId);
                long finalbillid = DynamicObjectUtil.getLong(doBill, "finalbillid");
                // A bill with finalbillid set has follow-up final bills under
                // ocpos_saleorder_final. Each one found is loaded once, and only bills of the
                // FINAL or RESERVEFINAL base bill type join this round.
                if (finalbillid > 0) {//有尾款单时向下查找
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("ocpos_saleorder", new Long[]{doBillId});
                    if (targetBills != null && targetBills.size() > 0) {
                        HashSet<Long> targetBillIdSet = targetBills.get("ocpos_saleorder_final");
                        // Ids already in billIdDataEntityMap are dropped, so a bill reached twice
                        // is neither loaded again nor added to the frontier again.
                        if (!targetBillIdSet.isEmpty() && billIdDataEntityMap.size() > 0) {
                            Set<Long> removeTargetIds = new HashSet<>(0);
                            for (Long targetBillId : targetBillIdSet) {
                                if (targetBillId > 0) {
                                    if (billIdDataEntityMap.containsKey(targetBillId)) {
                                        removeTargetIds.add(targetBillId);
                                    }
                                }
                            }
                            if (!removeTargetIds.isEmpty()) {
                                targetBillIdSet.removeAll(removeTargetIds);
                            }

                            if (!targetBillIdSet.isEmpty()) {
                                for (Long targetBillId : targetBillIdSet) {
                                    if (targetBillId > 0) {
                                        DynamicObject finalBill = BusinessDataServiceHelper.loadSingle(targetBillId, "ocpos_saleorder_final", "basebilltype,sourcebillid");
                                        long baseBillTypeId = DynamicObjectUtils.getPkValue(finalBill, "basebilltype");
                                        if (baseBillTypeId == BillTypeEnum.FINAL.getId() || baseBillTypeId == BillTypeEnum.RESERVEFINAL.getId()) {
                                            finalDoBillIds.add(targetBillId);
                                            billIdDataEntityMap.put(targetBillId, finalBill);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (!finalDoBillIds.isEmpty()) {
                doBillIds.addAll(finalDoBillIds);
            }
            //获取本次单据的支付流水
            DynamicObject[] paymentFlows = PaymentFlowHelper.getRedRefundFlowByIds(doBillIds);
            doBillIds.clear();
            for (DynamicObject paymentFlow : paymentFlows) {
                long billId = DynamicObjectUtil.getLong(paymentFlow, "billid");
                DynamicObject payWay = paymentFlow.getDynamicObject("settlement");
                String paymentCode = DynamicObjectUtil.getString(payWay, "number").toLowerCase();
                DynamicObject doBill = billIdDataEntityMap.get(billId);
                switch (paymentCode) {
                    // A deposit flow is not itself offered for refund. Its bill is locked, the
                    // deposit's source sale order joins the next round, and that order's rows show
                    // the deposit pay way in their caption.
                    case "deposit": { //订金，继续追溯来源单据
                        lockRetIniBillIds.add(billId);
                        long depositBillId = DynamicObjectUtil.getLong(doBill, "sourcebillid");
                        if (depositBillId > 0) {
                            doBillIds.add(depositBillId);
                            DynamicObject depositBill = BusinessDataServiceHelper.loadSingle(depositBillId, "ocpos_saleorder", saleOrderSelectFields);
                            billIdDataEntityMap.put(depositBillId, depositBill);
                            iniBillIdAlterPayWayMap.put(depositBillId, payWay);
                        }
                        break;
                    }
                    // An exchange flow on a bill whose srcbiztype is CHANGE pulls in the change
                    // bill, which is locked, and that change bill's source sale bill. Both are
                    // collected in the next round, and the exchange flow itself is dropped.
                    case "exchangepay": {   //换货
                        String srcbiztype = DynamicObjectUtil.getString(doBill, "srcbiztype");
                        if (StringUtils.equalsIgnoreCase(srcbiztype, BizTypeEnum.CHANGE.getValue())) {
                            long changeBillId = DynamicObjectUtils.getLong(doBill, "sourcebillid");
                            if (changeBillId > 0) {
                                lockRetIniBillIds.add(changeBillId);
                                doBillIds.add(changeBillId);
                                DynamicObject changeBill = BusinessDataServiceHelper.loadSingle(changeBillId, "ocpos_salechange", saleChangeSelectFields);
                                billIdDataEntityMap.put(changeBillId, changeBill);
                                long saleBillId = DynamicObjectUtils.getLong(changeBill, "sourcebillid");
                                if (saleBillId > 0) {
                                    doBillIds.add(saleBillId);
                                    DynamicObject saleBill = BusinessDataServiceHelper.loadSingle(saleBillId, "ocpos_saleorder");
                                    billIdDataEntityMap.put(saleBillId, saleBill);
                                }
                            }
                        }
                        break;
                    }
                    // An on-account flow is kept. When its bill lists final bills, the final bills
                    // of CREDIT type found by the tracker join the next round and take this flow's
                    // pay way as their caption suffix.
                    case "tosettleaccounts":  //挂销
                        String srcFinalBillids = DynamicObjectUtils.getString(doBill, "finalbillids");
                        if (StringUtils.isNotEmpty(srcFinalBillids)) {
                            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("ocpos_saleorder", new Long[]{billId});
                            if (targetBills != null && targetBills.size() > 0) {
                                HashSet<Long> targetBillIdSet = targetBills.get("ocpos_saleorder_final");
                                if (targetBillIdSet != null && targetBillIdSet.size() > 0
                                        && billIdDataEntityMap.size() > 0) {
                                    Set<Long> removeTargetIds = new HashSet<>(0);
                                    for (Long targetBillId : targetBillIdSet) {
                                        if (targetBillId > 0) {
                                            if (billIdDataEntityMap.containsKey(targetBillId)) {
                                                removeTargetIds.add(targetBillId);
                                            }
                                        }
                                    }
                                    if (removeTargetIds.size() > 0) {
                                        targetBillIdSet.removeAll(removeTargetIds);
                                    }
                                    if (targetBillIdSet.size() > 0) {
                                        for (Long targetBillId : targetBillIdSet) {
                                            if (targetBillId > 0) {
                                                DynamicObject targetBill = BusinessDataServiceHelper.loadSingle(targetBillId, "ocpos_saleorder_final", "basebilltype,sourcebillid");
                                                long baseBillTypeId = DynamicObjectUtils.getPkValue(targetBill, "basebilltype");
                                                if (baseBillTypeId == BillTypeEnum.CREDIT.getId()) {
                                                    doBillIds.add(targetBillId);
                                                    billIdDataEntityMap.put(targetBillId, targetBill);
                                                    iniBillIdAlterPayWayMap.put(targetBillId, payWay);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        iniPaymentFlows.add(paymentFlow);
                        break;
                    default:
                        iniPaymentFlows.add(paymentFlow);
                        break;
                }
            }
        }
    }

    //锁定单据的挂账、优惠券在前，其余锁定的次之，未锁定的优惠券再次，其他最后。
    private void getSortIniPaymentFlows(DynamicObjectCollection iniPaymentFlows,
                                        DynamicObjectCollection sortIniPaymentFlows,
                                        List<Long> lockRetIniBillIds) {
        // The four buckets keep each flow's original relative order, and the fill loop hands out
        // the remainder in the resulting order, so earlier buckets are refunded first. Example: A
        // (locked coupon), B (unlocked cash), C (locked cash) and D (unlocked coupon) come out as
        // A, C, D, B.
        int flowsSize = iniPaymentFlows.size();
        List<DynamicObject> lockPayWayList_one = new ArrayList<>(flowsSize);
        List<DynamicObject> lockPayWayList_two = new ArrayList<>(flowsSize);
        List<DynamicObject> unlockPayWayList_one = new ArrayList<>(flowsSize);
        List<DynamicObject> lastPayWayList = new ArrayList<>(flowsSize);
        for (DynamicObject paymentFlow : iniPaymentFlows) {
            long billId = DynamicObjectUtil.getLong(paymentFlow, "billid");
            DynamicObject payWay = paymentFlow.getDynamicObject("settlement");
            if (lockRetIniBillIds.contains(billId)) { //锁定
                if (DynamicObjectUtils.getPkValue(payWay) == PaymentModeEnum.creditpay.getKey()
                        || DynamicObjectUtils.getPkValue(payWay) == PaymentModeEnum.coupon.getKey()) {
                    lockPayWayList_one.add(paymentFlow);
                } else {
                    lockPayWayList_two.add(paymentFlow);
                }
            } else if (DynamicObjectUtils.getPkValue(payWay) == PaymentModeEnum.coupon.getKey()) {
                unlockPayWayList_one.add(paymentFlow);
            } else {
                lastPayWayList.add(paymentFlow);
            }
        }
        sortIniPaymentFlows.addAll(lockPayWayList_one);
        sortIniPaymentFlows.addAll(lockPayWayList_two);
        sortIniPaymentFlows.addAll(unlockPayWayList_one);
        sortIniPaymentFlows.addAll(lastPayWayList);
    }

    /**
     * Limits which pay-mode buttons stay enabled, using the pay way ids cached by
     * loadRefundRecordInfoPaymentFlows and the biztype custom parameter, which defaults to
     * SALERETURN when absent.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //已付过款的支付方式，仅控制在退款业务界面中。
        List<String> payFlowPayWayIds = new ArrayList<>(10);
        String strPayFlowPayWayIds = this.getPageCache().get("payFlowPayWayIds");
        if (!StringUtils.isEmpty(strPayFlowPayWayIds)) {
            payFlowPayWayIds.addAll(JSONObject.parseObject(strPayFlowPayWayIds, List.class));
        }
        String strBtnKeyPayModeIdMap = this.getPageCache().get("btnKeyPayModeIdMap");
        if (StringUtils.isEmpty(strBtnKeyPayModeIdMap)) {
            return;
        }
        Map<String, String> btnKeyPayModeIdMap = JSONObject.parseObject(strBtnKeyPayModeIdMap, Map.class);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String bizType = CommonUtil.formatStringToEmpty(customParams.getOrDefault("biztype", BizTypeEnum.SALERETURN.getValue()));
        // For REDRUSH the payrecords grid is locked. A button stays enabled only if its pay mode
        // is both in the fixed id list and among the original flows; the more button also stays
        // enabled when at least one mode matches.
        if (StringUtils.equals(bizType, BizTypeEnum.REDRUSH.getValue())) {
            this.getView().setEnable(Boolean.FALSE, "payrecords");   //强退不让修改支付记录
            List<String> displays = new ArrayList<>(Arrays.asList("22",
                    "23",
                    "24",
                    "25",
                    "28",
                    "31",
                    "32",
                    "33"));
            payFlowPayWayIds.retainAll(displays);  //取交集，没有交集时为空，后面判断为空时不限制
            if (payFlowPayWayIds.size() > 0) {
                payFlowPayWayIds.add(OTHERPAYWAY);   //有交集时更多支付方式也可用
            }
            for (Map.Entry<String, String> entry : btnKeyPayModeIdMap.entrySet()) {  //交集里没有的都设置不可选。
                String payModeId = entry.getValue();
                if (!CollectionUtils.isEmpty(payFlowPayWayIds) && payFlowPayWayIds.contains(payModeId)) {
                    continue;
                }
                this.getView().setEnable(Boolean.FALSE, entry.getKey());
            }
        } else if (!StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue())) { //无源退货所有都可选
            payFlowPayWayIds.add(OTHERPAYWAY);
            for (Map.Entry<String, String> entry : btnKeyPayModeIdMap.entrySet()) {
                String payModeId = entry.getValue();
                if (!CollectionUtils.isEmpty(payFlowPayWayIds) && payFlowPayWayIds.contains(payModeId)) {
                    continue;
                }
                this.getView().setEnable(Boolean.FALSE, entry.getKey());
            }
        }
    }

    /**
     * Every click on the form comes here. The control key is looked up in the cached button map to
     * get its pay mode id.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        String btnPayModeKey = ctrl.getKey();
        String strBtnKeyPayModeIdMap = this.getPageCache().get("btnKeyPayModeIdMap");
        if (StringUtils.isEmpty(strBtnKeyPayModeIdMap)) {
            return;
        }
        // The button container is disabled before any child form opens, so a second click cannot
        // start another refund. closedCallBack enables it again.
        this.getView().setEnable(Boolean.FALSE, PAYMODEBTNFLEX);
        Map<String, String> btnKeyPayModeIdMap = JSONObject.parseObject(strBtnKeyPayModeIdMap, Map.class);
        String payModeId = btnKeyPayModeIdMap.get(btnPayModeKey);
        if (StringUtils.equals(payModeId, OTHERPAYWAY)) {
            this.openOtherPayView();
            return;
        }
        // If opening the pay form throws, the container is enabled again before the exception is
        // rethrown, so the buttons are not left disabled.
        try {
            this.openMainPayView(payModeId, false);
        } catch (RuntimeException ex) {
            this.getView().setEnable(Boolean.TRUE, PAYMODEBTNFLEX);
            throw ex;
        }
    }

    /**
     * Routes a pay mode id to its refund form and close-callback id. getRefundPayInfoMaps runs
     * first and throws when the amounts are invalid, so no form opens in that case. isReplacePay
     * marks a replacement of the selected row's pay way.
     */
    private void openMainPayView(String payModeId, boolean isReplacePay) {
        List<Map<String, Object>> refundPayInfoMaps = getRefundPayInfoMaps(payModeId, isReplacePay);
        if (CollectionUtils.isEmpty(refundPayInfoMaps)) {
            return;
        }
        this.getView().setEnable(Boolean.FALSE, PAYMODEBTNFLEX);
        // Stays true when a form was opened, leaving the container disabled until closedCallBack
        // runs. Cases that only show a message set it to false so the buttons are enabled again at
        // the end.
        boolean isLockPayModeFlex = true;
        switch (payModeId) {
            case "1": // 微信
                openRefundPayView("ocpos_wechatpay", "elec_paymentclose", refundPayInfoMaps);
                break;
            case "2": // 支付宝
                openRefundPayView("ocpos_alipay", "elec_paymentclose", refundPayInfoMaps);
                break;
            case "3": // 现金
                openCashCustomPayView("ocpos_cashpay", "casecustomclose", payModeId, refundPayInfoMaps, "");
                break;
            case "4": // 优惠券
                openCouponPayView("ocpos_ticketrefund", "couponclose", refundPayInfoMaps);
                break;
            case "7": //抹零
                isLockPayModeFlex = false;
                this.getView().showMessage("抹零正在开发中。");
                break;
            case "12": // 支票
                openCashCustomPayView("ocpos_cashpay", "casecustomclose", payModeId, refundPayInfoMaps, "支票支付");
                break;
            case "14": // 订金
                openCashCustomPayView("ocpos_cashpay", "casecustomclose", payModeId, refundPayInfoMaps, "订金支付");
                break;
            case "15": // 挂账
                // An on-account refund needs a customer. Without one, the customer picker opens
                // first, and its creditclose callback only stores the customer, so a second click
                // is needed to open the on-account form.
                if (this.getModel().getValue("customer") == null) {  //没有客户时先选择客户
                    openCreditCustomerPayView("ocpos_creditcustomer", "creditclose");
                } else {
                    openCreditAccountPayView("ocpos_creditpay", "noelectronicclose", refundPayInfoMaps);
                }
                break;
            case "19":
            case "20":
                isLockPayModeFlex = false;
                this.getView().showMessage("不能用于支付。");
                break;
            case "21": // 客户赔偿
                openCustcomPensationPayView("ocpos_custcompensation", "custompay", refundPayInfoMaps);
                break;
            case "22": // 农行银行刷卡支付
                openRefundPayView("ocpos_abcpos", "abcClose", refundPayInfoMaps);
                break;
            case "23":
                openRefundPayView("ocpos_bocpos", "bocClose", refundPayInfoMaps);
                break;
            case "24":
                openRefundPayView("ocpos_ccbpos", "ccbClose", refundPayInfoMaps);
                break;
            case "28":
                openRefundPayView("ocpos_scanpay", "ccbClose", refundPayInfoMaps);
                break;
            case "25":
                openRefundPayView("ocpos_umspos", "umsClose", refundPayInfoMaps);
                break;
            case "27":
                isLockPayModeFlex = false;
                this.getView().showMessage("换货抵扣不能用于支付。");
                break;
            case "29":
                openRefundPayView("ocpos_kingdeefinancepay", "elec_paymentclose", refundPayInfoMaps);
                break;
            case "31":
                openRefundPayView("ocpos_abcscan", "abcClose", refundPayInfoMaps);
                break;
            case "32":
                openRefundPayView("ocpos_umsscan", "elec_paymentclose", refundPayInfoMaps);
                break;
            case "33":
                openRefundPayView("ocpos_bocscan", "bocClose", refundPayInfoMaps);
                break;
            case "34":
            // Ids 34 to 36 share the stage refund form, which is captioned with the pay mode's
            // name loaded from ocdbd_paymode.
            case "35":
            case "36":
                //分期退款
                DynamicObject customPayment = BusinessDataServiceHelper.loadSingle(payModeId, "ocdbd_paymode");
                openRefundPayView("ocpos_stagerefund", "stageRefundClose", refundPayInfoMaps, customPayment.getString("name"));
                break;
            case "37":
                openRefundPayView("ocpos_channelpreference", "channelPreferenceClose", refundPayInfoMaps);
                break;
            case "5":
            case "6":
            case "8":
            case "9":
            case "18":
            case "26":
                isLockPayModeFlex = false;
                this.getView().showMessage("正在开发中。");
                break;
            default:
                // 其他支付方式：非电子支付走现金类退款界面
                DynamicObject custom = BusinessDataServiceHelper.loadSingle(payModeId, "ocdbd_paymode");
                if (!custom.getBoolean("iselectronicpay")) {//非电子支付方式
                    openCashCustomPayView("ocpos_cashpay", "casecustomclose", payModeId, refundPayInfoMaps, custom.getString("name"));
                    break;
                }
                isLockPayModeFlex = false;
                this.getView().showMessage("正在开发中。");
                break;
        }


        if (!isLockPayModeFlex) {
            this.getView().setEnable(Boolean.TRUE, PAYMODEBTNFLEX);
        }
    }

    /**
     * 获取要退款的支付方式的一些参数的MAP的集合
     *
     * @param payModeId    支付方式ID
     * @param isReplacePay 是否更改退款方式
     */
    private List<Map<String, Object>> getRefundPayInfoMaps(String payModeId, boolean isReplacePay) {
        List<Map<String, Object>> refundPayInfoMaps = new ArrayList<>(0);
        // biztype is read from the parent model, and N is treated as a no-source return in every
        // branch below.
        String bizType = CommonUtil.formatStringToEmpty(this.getView().getParentView().getModel().getValue("biztype"));
        // A replacement, which is not offered for N, builds a single map from the selected
        // payrecords row. It uses the newly chosen pay way, and srcreplacepaywayid is set to the
        // row's original pay way id so that the callbacks can find and flag that row.
        if (isReplacePay && !StringUtils.equalsIgnoreCase(bizType, "N")) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("payrecords");
            if (rowIndex < 0) {
                throw new KDBizException("未选中退款记录行。");
            }
            DynamicObject payFlowRecord = this.getModel().getEntryRowEntity("payrecords", rowIndex);
            DynamicObject payWay = BusinessDataServiceHelper.loadSingle(payModeId, "ocdbd_paymode");
            DynamicObject payWayType = getPayWayType(payWay);
            Map<String, Object> refundPayInfoMap = new HashMap<>(10);
            refundPayInfoMap.put("payway", payWay);
            refundPayInfoMap.put("paywaytype", payWayType);
            refundPayInfoMap.put("srcreplacepaywayid", payFlowRecord.getDynamicObject("payway").getLong("id"));
            refundPayInfoMap.put("payflowid", payFlowRecord.getLong("payflowid"));
            refundPayInfoMap.put("paybillid", payFlowRecord.getLong("paybillid"));  //付款单据ID
            refundPayInfoMap.put("sourcebillno", payFlowRecord.getString("sourcebillno"));
            refundPayInfoMap.put("cardno", payFlowRecord.getString("cardno"));
            refundPayInfoMap.put("creditaccountid", payFlowRecord.getLong("creditaccountid"));
            refundPayInfoMap.put("haspayamount", payFlowRecord.getBigDecimal("paybackamount")); // 实退金额
            refundPayInfoMap.put("paytime", payFlowRecord.getDate("paytime"));
            refundPayInfoMaps.add(refundPayInfoMap);
            return refundPayInfoMaps;
        } else if (StringUtils.equalsIgnoreCase(bizType, "N")) { //无源退货
            DynamicObject payWay = BusinessDataServiceHelper.loadSingle(payModeId, "ocdbd_paymode");
            DynamicObject payWayType = getPayWayType(payWay);
            BigDecimal needPayAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("needpayamount"));
            BigDecimal returnAmount = getPayWayCanCoverAmount(payWay.getLong("id")); //获取该退货方式可抵扣的金额
            needPayAmount = needPayAmount.add(returnAmount); //该退货方式下 实际应退数值
            Map<String, Object> refundPayInfoMap = new HashMap<>(10);
            refundPayInfoMap.put("payway", payWay);
            refundPayInfoMap.put("paywaytype", payWayType);
            refundPayInfoMap.put("payflowid", 0L);  //无原支付流水id
            refundPayInfoMap.put("orgid", 0L);
            refundPayInfoMap.put("sourcebillno", "");
            refundPayInfoMap.put("cardno", "");
            refundPayInfoMap.put("creditaccountid", 0L);
            refundPayInfoMap.put("haspayamount", needPayAmount);
            refundPayInfoMaps.add(refundPayInfoMap);
            return refundPayInfoMaps;
        } else {
            // For bills with a source, every selected row must have a negative paybackamount that
            // stays within what is left to refund. Otherwise a KDBizException stops before any
            // form opens.
            List<DynamicObject> selectedPayRecords = getSelectedPayRecord(payModeId);
            if (CollectionUtils.isEmpty(selectedPayRecords)) {
                throw new KDBizException("待退金额为0 或者 已退。");
            }
            for (DynamicObject selectedPayRecord : selectedPayRecords) {
                DynamicObject payWay = DynamicObjectUtils.getDynamicObject(selectedPayRecord, "payway");
                BigDecimal paybackAmount = DynamicObjectUtils.getBigDecimal(selectedPayRecord, "paybackamount");
                if (paybackAmount.compareTo(BigDecimal.ZERO) >= 0) {
                    throw new KDBizException(String.format("【%s】可退金额为0。", payWay.getString("name")));
                }
                // canRefundAmount = -(showamount + hasrefundamount). Example: showamount 100 and
                // hasrefundamount -30 give -70, so a paybackamount of -80 is rejected and -60
                // passes.
                BigDecimal canRefundAmount = selectedPayRecord.getBigDecimal("showamount")
                        .subtract(selectedPayRecord.getBigDecimal("hasrefundamount").negate()).negate();
                if (paybackAmount.compareTo(canRefundAmount) < 0) {
                    throw new KDBizException(String.format("【%s】剩余可退金额为%s，请修改退款金额。",
                            payWay.getString("name"),
                            canRefundAmount.stripTrailingZeros().toPlainString()));
                }
                Map<String, Object> refundPayInfoMap = new HashMap<>(10);
                refundPayInfoMap.put("payway", selectedPayRecord.getDynamicObject("payway"));
                refundPayInfoMap.put("paywaytype", selectedPayRecord.getDynamicObject("srcpaywaytype"));
                refundPayInfoMap.put("payflowid", selectedPayRecord.getLong("payflowid"));
                refundPayInfoMap.put("paybillid", selectedPayRecord.getLong("paybillid"));  //付款单据ID
                refundPayInfoMap.put("sourcebillno", selectedPayRecord.getString("sourcebillno"));
                refundPayInfoMap.put("cardno", selectedPayRecord.getString("cardno"));
                refundPayInfoMap.put("creditaccountid", selectedPayRecord.getLong("creditaccountid"));
                refundPayInfoMap.put("haspayamount", selectedPayRecord.getBigDecimal("paybackamount")); // 实退金额
                refundPayInfoMap.put("paytime", selectedPayRecord.getDate("paytime"));
                refundPayInfoMaps.add(refundPayInfoMap);
            }
            return refundPayInfoMaps;
        }
    }

    /**
     * 返回该退款方式下已退的非电子支付、无卡号记录的金额（大于0时取0）
     */
    private BigDecimal getPayWayCanCoverAmount(long backPayWayId) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal hasReturnAmount = BigDecimal.ZERO;
        DynamicObjectCollection returnPayRecords = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "returnpayrecords");
        for (DynamicObject returnPayRecord : returnPayRecords) {
            DynamicObject returnPayWay = returnPayRecord.getDynamicObject("returnpayway");
            long returnPayWayId = returnPayWay.getLong("id");
            String retCardNo = returnPayRecord.getString("retcardno");
            // Only the first matching row counts. Rows with a card number and rows with an
            // electronic pay way are left out, matching which rows caseCustomPayBackClosedBack
            // reuses.
            if (backPayWayId == returnPayWayId && StringUtils.isEmpty(retCardNo)
                    && !returnPayWay.getBoolean("iselectronicpay")) {
                hasReturnAmount = returnPayRecord.getBigDecimal("hasreturnamount");
                break;
            }
        }
        // A positive amount is treated as nothing returned, so the result is zero or negative.
        if (hasReturnAmount.compareTo(BigDecimal.ZERO) > 0) {
            hasReturnAmount = BigDecimal.ZERO;
        }
        return hasReturnAmount;
    }

    /**
     * 选中已入账未退款的记录
     */
    private List<DynamicObject> getSelectedPayRecord(String payModeId) {
        // Stays null when payrecords is empty; the caller treats null the same as an empty list.
        List<DynamicObject> selectedPayRecords = null;
        BigDecimal paybackAmountSum = BigDecimal.ZERO;
        DynamicObjectCollection payFlowRecords = this.getModel().getEntryEntity("payrecords");
        if (!CollectionUtils.isEmpty(payFlowRecords)) {
            selectedPayRecords = new ArrayList<>(payFlowRecords.size());
            for (DynamicObject payFlow : payFlowRecords) {
                //已全额退款的不允许继续退。
                boolean isAllRefund = payFlow.getBoolean("isallrefund");
                BigDecimal paybackAmount = payFlow.getBigDecimal("paybackamount");
                DynamicObject payWay = payFlow.getDynamicObject("payway");
                // Every row that is not fully refunded and has a negative paybackamount counts
                // toward the total, whatever its pay way. Only rows of the chosen pay way that
                // were not refunded this time are selected.
                if (!isAllRefund && paybackAmount.compareTo(BigDecimal.ZERO) < 0) {
                    paybackAmountSum = paybackAmountSum.add(paybackAmount);
                    boolean isrefundedthistimes = payFlow.getBoolean("isrefundedthistimes");
                    if (!isrefundedthistimes && DynamicObjectUtil.getPkValue(payWay).longValue()   //本次是否已退
                            == CommonUtil.formatStringToLong(payModeId)) {
                        //电子支付一次只退一条记录
                        boolean isEachRefundOneRecord = true;
                        if (!payWay.getBoolean("iselectronicpay")) {
                            isEachRefundOneRecord = false;
                        }
                        if (!isEachRefundOneRecord) {
                            selectedPayRecords.add(payFlow);
                        } else if (isEachRefundOneRecord && CollectionUtils.isEmpty(selectedPayRecords)) {
                            selectedPayRecords.add(payFlow);
                        }
                    }
                }
            }
        }
        // 判断是否需要退款的金额等于应退的金额
        BigDecimal equalValueAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("equalvalueamount"));
        // The check covers the whole grid, not only the selected rows: paybacks plus
        // equalvalueamount plus formloadsumamount must equal receivableamount, compared by value
        // regardless of scale. Example: receivable -100, rows -60 and -30, equal value -10 and
        // nothing preloaded give -100 and pass. Editing a row to -20 gives -90 and throws.
        paybackAmountSum = paybackAmountSum.add(equalValueAmount); //加等值
        BigDecimal formLoadSumAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("formloadsumamount"));
        paybackAmountSum = paybackAmountSum.add(formLoadSumAmount); //加初始已退
        BigDecimal receivableAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("receivableamount"));
        if (paybackAmountSum.compareTo(receivableAmount) != 0) {
            throw new KDBizException(
                    String.format("合计退款金额：%s 不等于应退金额，请修改待退金额。",
                            paybackAmountSum.stripTrailingZeros().toPlainString()));
        }
        return selectedPayRecords;
    }

    /**
     * Handles the form's returnpay and replacepayway operations after the platform has run them. A
     * failed operation only shows its result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();

        if (!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
            return;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object saleReturnId = formShowParameter.getCustomParam("Id");
        // returnpay checks needpayamount, reloads the bill by biztype, turns the refund rows into
        // PaymentRecord objects, and has SaleOrderHelper book them with the discount options from
        // the custom parameters. It then informs the parent, sets the parent's salestatus to
        // STATUS_S and closes. Any exception, including a KDBizException, is shown as an error
        // notification and the form stays open.
        if ("returnpay".equals(key)) {   // 退款
            try {
                // 验证收退款金额是否合法
                String message = checkBeforeReturnPay();
                if (!StringUtils.isNotEmpty(message)) {
                    // 执行退款,传入销售退货单和退货方式列表,写回支付流水
                    DynamicObject saleReturn = null;
                    String bizType = formShowParameter.getCustomParam("biztype").toString();
                    if (StringUtils.equalsIgnoreCase(bizType, BizTypeEnum.CHANGE.getValue())) {
                        saleReturn = BusinessDataServiceHelper.loadSingle(saleReturnId, "ocpos_salechange");
                    } else {
                        saleReturn = BusinessDataServiceHelper.loadSingle(saleReturnId, "ocpos_saleorder_return");
                    }
                    // getRecordsField uses the loaded bill's own biztype to choose between
                    // payrecords for R and returnpayrecords for the other types.
                    Map<String, String> recordsField = getRecordsField(saleReturn);
                    List<PaymentRecord> paymentRecords = getPaymentInfoForRefund(saleReturn, recordsField);
                    // For R the records are built from payrecords, so each record whose original
                    // flow has a return row is overwritten with that row's values or removed.
                    if (StringUtils.equalsIgnoreCase(bizType, "R")) { //强退时用更改后的退款方式替换
                        replacePaymentInfoForRefund(paymentRecords);
                    }
                    //折扣处理方式
                    Map<String, String> discountHandleMap = new HashMap<>(5);
                    String ticketDiscountType = (String) formShowParameter.getCustomParam("ticketdiscounttype");
                    discountHandleMap.put("ticketdiscounttype", ticketDiscountType);
                    String integralDiscountType = (String) formShowParameter.getCustomParam("integraldiscounttype");
                    discountHandleMap.put("integraldiscounttype", integralDiscountType);
                    String giftDiscountType = (String) formShowParameter.getCustomParam("giftdiscounttype");
                    discountHandleMap.put("giftdiscounttype", giftDiscountType);
                    String giftValueData = (String) formShowParameter.getCustomParam("giftvalue");
                    discountHandleMap.put("giftvalue", giftValueData);
                    SaleOrderHelper.saveRefundRecordAfterSettleOp(saleReturn, paymentRecords, discountHandleMap);

                    // A positive returncashamount, which caseCustomPayBackClosedBack sets for pay
                    // mode id 3, is passed back together with the success flag. Otherwise the
                    // parent receives only the string Success.
                    BigDecimal returnCashAmount = (BigDecimal) this.getModel().getValue("returncashamount");
                    //退款完成关闭收退款界面
                    if (returnCashAmount.compareTo(BigDecimal.ZERO) > 0) {
                        Map<String, Object> returnmap = new HashMap<>(2);
                        returnmap.put("success", "Success");
                        returnmap.put("returncashamount", returnCashAmount);
                        this.getView().returnDataToParent(returnmap);
                    } else {
                        this.getView().returnDataToParent("Success");
                    }
                    this.getView().getParentView().getModel().setValue("salestatus", SaleStatusEnum.STATUS_S.getValue());
                    // For change bills the parent also receives exchangepayamount, taken from the
                    // bill loaded above.
                    if (StringUtils.equalsIgnoreCase(bizType, BizTypeEnum.CHANGE.getValue())) {
                        BigDecimal exchangePayAmount = DynamicObjectUtils.getBigDecimal(saleReturn, "exchangepayamount");
                        this.getView().getParentView().getModel().setValue("exchangepayamount", exchangePayAmount);
                    }
                    this.getView().close();
                } else {
                    this.getView().showErrorNotification(message);
                }
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else if (key.equals("replacepayway")) {   //更改退货方式
            Object cashierid = formShowParameter.getCustomParam("cashierid");  //查找收银员更换支付方式权限
            if (!ObjectUtils.isEmpty(cashierid)) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex("payrecords");
                if (rowIndex < 0) {
                    NotificationUtil.showErrorNotification("未选中退款记录行。", this.getView());
                    return;
                }
                DynamicObject payFlowRecord = this.getModel().getEntryRowEntity("payrecords", rowIndex);
                boolean isrefundedthistimes = payFlowRecord.getBoolean("isrefundedthistimes");
                if (isrefundedthistimes) {
                    NotificationUtil.showErrorNotification("本行已退。", this.getView());
                    return;
                }
                // A completed return row covers this flow either directly through srcpayflowid or
                // as a key of its refundmap, which is how several flows refunded together are
                // recorded.
                DynamicObjectCollection returnPayRecords = this.getModel().getEntryEntity("returnpayrecords");
                for (DynamicObject returnPayRecord : returnPayRecords) {
                    String returnStatus = returnPayRecord.getString("returnstatus");
                    if (StringUtils.equals(returnStatus, "1")) {
                        long payFlowId = payFlowRecord.getLong("payflowid");
                        if (payFlowId == returnPayRecord.getLong("srcpayflowid")) {
                            NotificationUtil.showErrorNotification("本行已退。", this.getView());
                            return;
                        }
                        String strRefundMap = returnPayRecord.getString("refundmap");
                        if (StringUtils.isNotEmpty(strRefundMap)) {
                            Map<Long, BigDecimal> refundMap = JSONObject.parseObject(strRefundMap, new com.alibaba.fastjson.TypeReference<Map<Long, BigDecimal>>() {});
                            if (refundMap.get(payFlowId) != null) {
                                NotificationUtil.showErrorNotification("本行已退。", this.getView());
                                return;
                            }
                        }
                    }
                }
                // The allowed ids come from the cashier role's replacewayentity. The list form
                // returns to closedCallBack as replacepay, which reopens openMainPayView in
                // replacement mode.
                List<Long> replacePayModeIds = null;
                DynamicObject cashier = BusinessDataServiceHelper.loadSingle(cashierid, "ocdbd_cashierrole");
                DynamicObjectCollection replaceWayEntity = cashier.getDynamicObjectCollection("replacewayentity");
                if (!CollectionUtils.isEmpty(replaceWayEntity)) {
                    replacePayModeIds = new ArrayList<>(replaceWayEntity.size());
                    for (DynamicObject entry : replaceWayEntity) {
                        DynamicObject payWay = entry.getDynamicObject("payway");
                        if (payWay != null) {
                            replacePayModeIds.add(DynamicObjectUtils.getPkValue(payWay));
                        }
                    }
                }
                if (CollectionUtils.isEmpty(replacePayModeIds)) {
                    NotificationUtil.showErrorNotification(
                            String.format("收银员：%s 没有更改退款方式的权限。", cashier.getString("name")), this.getView());
                    return;
                }
                DynamicObject payway = DynamicObjectUtils.getDynamicObject(payFlowRecord, "payway");
                if (payway != null) {
                    boolean isreplacepayway = DynamicObjectUtils.getBoolean(payway, "isreplacepayway");
                    if (!isreplacepayway) {
                        NotificationUtil.showErrorNotification("该收款方式不允许更换，请重新操作", this.getView());
                        return;
                    }
                }
                openOtherPayListView("replacepay", replacePayModeIds, "更改退款方式");
            } else {
                NotificationUtil.showErrorNotification("收银员为空，无法更退款方式。", this.getView());
            }
        }
    }

    /**
     * 退货收款流水实体不同，字段定义也不同
     */
    public static Map<String, String> getRecordsField(DynamicObject saleReturn) {
        // Maps logical field names to entry and field keys for getPaymentInfoForRefund. R reads
        // the original payment rows, B, Q, H and N read the completed return rows, and any other
        // biztype throws.
        Map<String, String> fieldMap = new HashMap<>(8); //收款流水，退货实体
        String bizType = saleReturn.getString("biztype");
        switch (bizType) {
            case "R":
                fieldMap.put("payflowid", "payflowid"); //原收款流水id
                fieldMap.put("payway", "payway"); //已付支付方式
                fieldMap.put("paywaytype", "srcpaywaytype"); //支付方式类型
                fieldMap.put("currency", "paycurrency");  //已付币别
                fieldMap.put("refundamount", "paybackamount");   //退货金额
                fieldMap.put("cardno", "cardno");   //卡号,卡券
                fieldMap.put("creditaccountid", "creditaccountid"); //挂账
                fieldMap.put("orderno", "sourcebillno");  //和外部流水关联的第三方流水编号  手工编号
                fieldMap.put("paybillid", "paybillid");
                fieldMap.put("entitykey", "payrecords");
                break;
            case "B":
            case "Q":
            case "H":
            case "N":
                fieldMap.put("payflowid", "srcpayflowid"); //原收款流水id
                fieldMap.put("payway", "returnpayway"); //退款支付方式
                fieldMap.put("paywaytype", "paywaytype"); //支付方式类型
                fieldMap.put("currency", "returncurrency");  //退款币别
                fieldMap.put("refundamount", "hasreturnamount");   //退货金额
                fieldMap.put("cardno", "retcardno");   //卡号,卡券
                fieldMap.put("creditaccountid", "retcreditaccountid"); //挂账
                fieldMap.put("orderno", "returnorderno");  //和外部流水关联的第三方流水编号  手工编号
                fieldMap.put("paybillid", "retpaybillid");
                fieldMap.put("entitykey", "returnpayrecords");
                break;
            default:
                throw new KDBizException("业务类型不存在！");
        }

        return fieldMap;
    }

    /**
     * 获取用于退款的支付方式的一些参数
     */
    public List<PaymentRecord> getPaymentInfoForRefund(DynamicObject saleReturn, Map<String, String> fieldMap) {
        List<PaymentRecord> paymentRecords = new ArrayList<>();
        String entityKey = fieldMap.get("entitykey");
        DynamicObjectCollection paymentFlowRecords = this.getModel().getEntryEntity(entityKey);
        long billId = DynamicObjectUtil.getPkValue(saleReturn);
        String billNo = saleReturn.getString("billno");
        // Rows with a zero amount are skipped. A row carrying a refundmap is split into one record
        // per original flow id and amount, all sharing the row's pay way, card number and order
        // number. Example: a cash row of -50 with refundmap {11: -30, 12: -20} yields records of
        // -30 and -20 against flows 11 and 12.
        for (DynamicObject paymentFlowRecord : paymentFlowRecords) {
            long payFlowId = paymentFlowRecord.getLong(fieldMap.get("payflowid"));
            BigDecimal settleAmount = paymentFlowRecord.getBigDecimal(fieldMap.get("refundamount"));//本次退款金额负数
            if (settleAmount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            String cardNo = paymentFlowRecord.getString(fieldMap.get("cardno"));
            long creditAccountId = paymentFlowRecord.getLong(fieldMap.get("creditaccountid"));
            DynamicObject currency = paymentFlowRecord.getDynamicObject(fieldMap.get("currency"));
            String orderNo = paymentFlowRecord.getString(fieldMap.get("orderno"));
            String strRefundMap = DynamicObjectUtils.getString(paymentFlowRecord, "refundmap");
            DynamicObject payWay = paymentFlowRecord.getDynamicObject(fieldMap.get("payway"));
            DynamicObject payWayType = paymentFlowRecord.getDynamicObject(fieldMap.get("paywaytype"));
            long payBillId = paymentFlowRecord.getLong(fieldMap.get("paybillid"));

            if (StringUtils.isNotEmpty(strRefundMap)) {  // 一条退款记录对应多条付款流水时
                Map<Long, BigDecimal> refundMap = JSONObject.parseObject(strRefundMap, new com.alibaba.fastjson.TypeReference<Map<Long, BigDecimal>>() {}); //被退支付流水id和退款金额
                for (Map.Entry<Long, BigDecimal> entry : refundMap.entrySet()) {
                    payFlowId = entry.getKey();
                    settleAmount = entry.getValue();
                    PaymentRecord paymentRecord = new PaymentRecord();
                    paymentRecord.setBillId(billId);
                    paymentRecord.setBillNo(billNo);
                    paymentRecord.setPayFlowId(payFlowId); //原收款流水id
                    paymentRecord.setSourcebillId(payBillId);    //支付的原始单据id
                    paymentRecord.setPayCurrency(currency);
                    paymentRecord.setPayWay(payWay);
                    paymentRecord.setPayWayType(payWayType); //支付方式类型
                    paymentRecord.setAmount(settleAmount);  //拆分的金额
                    paymentRecord.setCardNo(cardNo);
                    paymentRecord.setPaytime(TimeServiceHelper.now()); //退款时间
                    paymentRecord.setCreditAccountId(creditAccountId);  //挂账账户
                    paymentRecord.setOrderNo(orderNo);  //和外部流水关联的第三方流水编号  手工编号
                    paymentRecord.setPayStatus("A");     //支付状态
                    paymentRecords.add(paymentRecord);
                }
            } else {
                // A row without a refundmap gives one record with the row's own flow id and
                // amount. Every record gets pay status A and the current server time.
                PaymentRecord paymentRecord = new PaymentRecord();
                paymentRecord.setBillId(billId);
                paymentRecord.setBillNo(billNo);
                paymentRecord.setPayFlowId(payFlowId); //原收款流水id
                paymentRecord.setSourcebillId(payBillId);    //支付的原始单据id
                paymentRecord.setPayCurrency(currency);
                paymentRecord.setPayWay(payWay);
                paymentRecord.setPayWayType(payWayType); //支付方式类型
                paymentRecord.setAmount(settleAmount);
                paymentRecord.setCardNo(cardNo);
                paymentRecord.setPaytime(TimeServiceHelper.now());
                paymentRecord.setCreditAccountId(creditAccountId);
                paymentRecord.setOrderNo(orderNo);
                paymentRecord.setPayStatus("A");
                paymentRecords.add(paymentRecord);
            }
        }
        return paymentRecords;
    }

    /**
     * 强行退货-替换支付流水
     */
    private void replacePaymentInfoForRefund(List<PaymentRecord> paymentRecords) {
        if (paymentRecords != null && paymentRecords.size() > 0) {
            // Records are indexed by original flow id. When two records share an id, only the
            // later one can be overwritten below.
            Map<Long, PaymentRecord> payFlowIdRecordMap = new HashMap<>(0);
            for (PaymentRecord paymentRecord : paymentRecords) {
                payFlowIdRecordMap.put(paymentRecord.getPayFlowId(), paymentRecord);
            }
            if (payFlowIdRecordMap.size() > 0) {
                List<PaymentRecord> removePaymentRecords = new ArrayList<>();
                DynamicObjectCollection returnPayRecords = this.getModel().getEntryEntity("returnpayrecords");
                // Each return row that points at a record's flow id overrides it, whatever the
                // row's status. A non-electronic return row copies its pay way, type, amount,
                // card, order number and credit account onto the record; an electronic one removes
                // the record from the list.
                for (DynamicObject returnPayRecord : returnPayRecords) {
                    long srcPayFlowId = DynamicObjectUtils.getLong(returnPayRecord, "srcpayflowid");
                    PaymentRecord replacePaymentRecord = payFlowIdRecordMap.get(srcPayFlowId);
                    if (replacePaymentRecord != null) {
                        DynamicObject payWay = returnPayRecord.getDynamicObject("returnpayway");
                        if (!DynamicObjectUtils.getBoolean(payWay, "iselectronicpay")) {
                            DynamicObject payWayType = returnPayRecord.getDynamicObject("paywaytype");
                            BigDecimal settleAmount = returnPayRecord.getBigDecimal("hasreturnamount");
                            replacePaymentRecord.setPayWay(payWay);
                            replacePaymentRecord.setPayWayType(payWayType); //支付方式类型
                            replacePaymentRecord.setAmount(settleAmount);
                            replacePaymentRecord.setCardNo(returnPayRecord.getString("retcardno"));
                            replacePaymentRecord.setOrderNo(returnPayRecord.getString("returnorderno"));
                            replacePaymentRecord.setCreditAccountId(returnPayRecord.getLong("retcreditaccountid"));
                        } else {
                            removePaymentRecords.add(replacePaymentRecord);
                        }
                    }
                }
                if (removePaymentRecords.size() > 0) {
                    paymentRecords.removeAll(removePaymentRecords);
                }
            }
        }
    }

    /**
     * 通过支付方式获取支付方式类型对象
     */
    public DynamicObject getPayWayType(DynamicObject payWay) {
        // Returns the base data of the first entry in the pay way's multi-valued paywaytype field,
        // or null when the field holds no entry.
        DynamicObjectCollection payWayTypeList = DynamicObjectUtil.getDynamicObjectCollection(payWay, "paywaytype");
        if (CollectionUtils.isEmpty(payWayTypeList)) {
            return null;
        }
        DynamicObject payWayTypeObj = payWayTypeList.get(0);
        return DynamicObjectUtil.getDynamicObject(payWayTypeObj, "fbasedataid");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal needPayAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "needpayamount");
        //仍有待退金额时，电子支付已退款成功则不允许关闭
        if (needPayAmount.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObjectCollection returnPayRecords = this.getModel().getEntryEntity("returnpayrecords");
            if (returnPayRecords != null && !returnPayRecords.isEmpty()) {
                for (DynamicObject doReturnPayRecord : returnPayRecords) {
                    DynamicObject payWay = doReturnPayRecord.getDynamicObject("returnpayway");
                    if (payWay.getBoolean("iselectronicpay")) {
                        String returnStatus = doReturnPayRecord.getString("returnstatus");
                        if (StringUtils.equals(returnStatus, "1")) {
                            e.setCancel(true);
                            this.getView().showMessage("电子支付已退款成功，不允许关闭");
                            return;
                        }
                    }
                }
            }
        } else {
            // With nothing left to refund, the bill's salestatus is reloaded, and closing is
            // refused until it is S. The message asks the cashier to run the refund operation.
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object saleReturnId = formShowParameter.getCustomParam("Id");
            String entityId = this.getView().getParentView().getEntityId();
            DynamicObject saleReturn = BusinessDataServiceHelper.loadSingle(saleReturnId, entityId, "salestatus");
            String saleStatus = DynamicObjectUtils.getString(saleReturn, "salestatus");
            // 单据状态不是已完成时不允许关闭
            if (!StringUtils.equalsIgnoreCase(saleStatus, "S")) {
                e.setCancel(true);
                this.getView().showMessage("退款完成，请点击“退款”");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Enabled again on every child close, so a cancelled child form also frees the buttons.
        this.getView().setEnable(Boolean.TRUE, PAYMODEBTNFLEX);
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        Map<String, Object> data;
        // Child forms may return a JSON string, a JSONObject or a map, and each is turned into a
        // Map before dispatch.
        if (closedCallBackEvent.getReturnData() instanceof String) {
            data = (Map) JSON.parse((String) closedCallBackEvent.getReturnData());
        } else if (closedCallBackEvent.getReturnData() instanceof JSONObject) {
            data = JSONObject.toJavaObject((JSONObject) closedCallBackEvent.getReturnData(), Map.class);
        } else {
            data = (HashMap) closedCallBackEvent.getReturnData();
        }
        this.getView().updateView("returnpayrecords");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String bizType = this.getModel().getValue("biztype").toString();
        // Except for no-source returns, every paybackamount cell is locked after any child form
        // closes, so amounts already sent to a refund cannot be edited.
        if (!StringUtils.equalsIgnoreCase(bizType, "N")) {
            DynamicObjectCollection payFlowRecords = dataEntity.getDynamicObjectCollection("payrecords");
            if (!CollectionUtils.isEmpty(payFlowRecords)) {
                for (int i = 0; i < payFlowRecords.size(); i++) {
                    FormViewUtil.setUnEnable(this.getView(), i, "paybackamount");
                }
            }
        }
        // The needpayamount read before dispatch is passed to the callbacks. The bank callbacks
        // subtract their refunded amount from it.
        BigDecimal showNeedAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "needpayamount"); //当前待退金额
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "noelectronicclose":   // 挂账退款回调
            case "casecustomclose": // 现金、支票等非电子支付回调
                caseCustomPayBackClosedBack(data, showNeedAmount);
                break;
            case "elec_paymentclose":  // 电子支付
                elecPayBackClosedBack(data, showNeedAmount);
                break;
            // custompay comes from the more list and replacepay from the replacement list. Both
            // carry the chosen pay way id and reopen openMainPayView.
            case "custompay":
                Object payModeId = data.get("payway");
                if (payModeId != null) {
                    this.openMainPayView(String.valueOf(payModeId), false);
                }
                break;
            case "replacepay":
                payModeId = data.get("payway");
                if (payModeId != null) {
                    this.openMainPayView(String.valueOf(payModeId), true);
                }
                break;
            // creditclose only stores the customer. The cashier then clicks the on-account button
            // again to open the refund form.
            case "creditclose": // 挂账选择客户
                if (data.size() > 0) {
                    this.getModel().setValue("customer", data.get("customer"));
                }
                break;
            case "couponclose": // 优惠券
                couponClosedBack(dataEntity, data, showNeedAmount);
                break;
            case "ccbClose": // 建行刷卡支付
                payCcbClosedBack(data, showNeedAmount);
                break;
            case "umsClose":
                payUmsClosedBack(data, showNeedAmount);
                break;
            case "abcClose": // 农行支付
                payAbcClosedBack(data, showNeedAmount);
                break;
            case "bocClose": // 中行支付
                payBocClosedBack(data, showNeedAmount);
                break;
            case "channelPreferenceClose": // 渠道优惠回调
                payChannelClosedBack(data, showNeedAmount);
                break;
            case "stageRefundClose": // 分期回调
                payStageClosedBack(data, showNeedAmount);
                break;
            default:
                break;
        }
        this.getView().updateView("payrecords");
    }

    /**
     * Reads the equal value and customer compensation amounts from the custom parameters. Only
     * negative amounts create rows, each booked as a completed return row through
     * addDiscountTypeRow.
     */
    private void doDiscountTypeHandle(BigDecimal needPayAmount) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //等值抵扣与客户赔偿
        BigDecimal discountValueDed = CommonUtil.formatObjectToDecimal(formShowParameter.getCustomParam("discountvalueded"));
        BigDecimal discountCustCpst = CommonUtil.formatObjectToDecimal(formShowParameter.getCustomParam("discountcustcpst"));
        if (discountValueDed.compareTo(BigDecimal.ZERO) < 0) {
            addDiscountTypeRow("equalvaluepay", discountValueDed, needPayAmount);
        }
        if (discountCustCpst.compareTo(BigDecimal.ZERO) < 0) {
            addDiscountTypeRow("customercompensation", discountCustCpst, needPayAmount);
        }
    }

    /**
     * Loads the pay way for the PaymentModeEnum key and books the amount as a completed
     * non-electronic return row, which also recomputes needpayamount. Example: equal value -20 on
     * a receivable of -100 sets equalvalueamount to -20 and needpayamount to -80.
     */
    private void addDiscountTypeRow(String payModeKey, BigDecimal discountAmt, BigDecimal showNeedAmount) {
        long payModeValue = PaymentModeEnum.getKey(payModeKey);
        DynamicObject payWay = BusinessDataServiceHelper.loadSingle(payModeValue, "ocdbd_paymode");
        Map<String, Object> payMap = getPayModeMap(payWay, discountAmt);
        caseCustomPayBackClosedBack(payMap, showNeedAmount);
    }

    private Map<String, Object> getPayModeMap(Object payWay, BigDecimal payAmount) {
        // Builds a callback-shaped map for caseCustomPayBackClosedBack using the form currency set
        // by setFormHeadFieldValue. No srcreplacepaywayid is set, so the return row is reused or
        // created by pay way.
        DynamicObject payCurrency = (DynamicObject) this.getModel().getValue("currency"); //本位币
        HashMap<String, Object> map = new HashMap<>(0);
        map.put("showamount", payAmount);
        map.put("paybackamount", BigDecimal.ZERO);
        map.put("paycurrency", payCurrency.getPkValue());
        map.put("payway", payWay);
        map.put("paytime", TimeServiceHelper.now());
        map.put("payseq", this.getModel().getValue("payseq"));
        return map;
    }

    /**
     * 把读取到的收款单的支付记录新增到付款方式中
     */
    private BigDecimal addPayRecordEntity(DynamicObject payRecord,
                                          BigDecimal needRefundAmount,
                                          DynamicObject priceCurrency,
                                          DynamicObject paymentFlow,
                                          int seq,
                                          boolean isCustomerCompensation,
                                          BigDecimal discountAmt) {
        // Fills one payrecords row from an original flow, or from the discount amount for customer
        // compensation, and returns the row's paybackamount. The caller subtracts that value from
        // the remainder.
        DynamicObject payWayType = null;
        String cardNo = "";
        long creditAccountId = 0;
        long payBillId = 0;
        String orderNo = "";
        boolean isAllRefund = true;
        long payFlowId = 0;
        BigDecimal settleAmount = BigDecimal.ZERO;
        BigDecimal recCreditAmount = BigDecimal.ZERO;
        BigDecimal refundAmount = BigDecimal.ZERO;
        Date payTime;
        DynamicObject currency;
        DynamicObject payWay;
        BigDecimal payBackAmount;
        if (!isCustomerCompensation) {
            payTime = paymentFlow.getDate("paytime");
            currency = paymentFlow.getDynamicObject("currency");
            payWay = paymentFlow.getDynamicObject("settlement");
            payWayType = paymentFlow.getDynamicObject("paywaytype");
            settleAmount = paymentFlow.getBigDecimal("settleamount");
            recCreditAmount = paymentFlow.getBigDecimal("reccreditamount");
            refundAmount = paymentFlow.getBigDecimal("refundamount");  //已退款金额
            // An on-account received amount is taken off the settled amount first. Example:
            // settleamount 100 with reccreditamount 40 leaves 60.
            if (recCreditAmount.compareTo(BigDecimal.ZERO) > 0) {
                settleAmount = settleAmount.subtract(recCreditAmount);
            }
            // paybackamount = -(settled + already refunded). Example: settled 100 and refundamount
            // -30 give -70.
            payBackAmount = settleAmount.add(refundAmount).negate();
            cardNo = DynamicObjectUtils.getString(paymentFlow, "cardno");
            creditAccountId = DynamicObjectUtils.getLong(paymentFlow, "creditaccountid");
            orderNo = DynamicObjectUtils.getString(paymentFlow, "orderno");
            payBillId = DynamicObjectUtils.getLong(paymentFlow, "billid");
            // For pay way ids 31 and 28 the order number sent to refunds is the flow's
            // tradereference.
            if (DynamicObjectUtils.getLong(payWay, "id") == 31L //农行扫码
                    || DynamicObjectUtils.getLong(payWay, "id") == 28L) {
                orderNo = DynamicObjectUtils.getString(paymentFlow, "tradereference");
            }
            // For ids 22, 24, 34 and 35, tradereference replaces orderno when
            // DateUtil.comparePayDate returns true for the pay date. It also does so when
            // CommonUtils.checkReturnEqualPayAmount returns false for the remainder and the flow
            // id.
            if (DynamicObjectUtils.getLong(payWay, "id") == 22L //农行刷卡
                    || DynamicObjectUtils.getLong(payWay, "id") == 24L //建行刷卡
                    || DynamicObjectUtils.getLong(payWay, "id") == 34L
                    || DynamicObjectUtils.getLong(payWay, "id") == 35L) {
                boolean isSecondDay = DateUtil.comparePayDate(DateUtil.getDateFormat(payTime));
                boolean isEqualPayAmount = CommonUtils.checkReturnEqualPayAmount(needRefundAmount,
                        DynamicObjectUtils.getString(paymentFlow, "id"));
                if (isSecondDay || !isEqualPayAmount) {
                    orderNo = DynamicObjectUtils.getString(paymentFlow, "tradereference");
                }
            }
            isAllRefund = DynamicObjectUtils.getBoolean(paymentFlow, "isallrefund");
            payFlowId = DynamicObjectUtils.getPkValue(paymentFlow);
        } else {
            // The compensation path builds the row from discountAmt, locks its cell, and books the
            // amount at once as a completed return row through caseCustomPayBackClosedBack.
            payTime = TimeServiceHelper.now();
            payWay = BusinessDataServiceHelper.loadSingle(PaymentModeEnum.getKey("customercompensation"), "ocdbd_paymode");
            payBackAmount = discountAmt;
            currency = priceCurrency;
            FormViewUtil.setUnEnable(this.getView(), seq, "paybackamount");
            Map<String, Object> payMap = getPayModeMap(payWay, payBackAmount);
            BigDecimal showNeedAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("needpayamount"));
            caseCustomPayBackClosedBack(payMap, showNeedAmount);
        }
        // Electronic rows with a non-negative payback and ignoredecimal rows are locked and keep
        // their full amount. All other rows are capped to the remainder. Example: remainder -50
        // and payback -70 give -50; a remainder of 0 gives 0, so later rows refund nothing.
        if (payWay.getBoolean("iselectronicpay") && payBackAmount.compareTo(BigDecimal.ZERO) >= 0
                || DynamicObjectUtils.getPkValue(payWay) == PaymentModeEnum.getKey("ignoredecimal")) {  //非负的电子支付、忽略去尾不可改
            FormViewUtil.setUnEnable(this.getView(), seq, "paybackamount");
        } else {
            if (needRefundAmount.compareTo(payBackAmount) > 0) {  //需退款小于本条金额
                payBackAmount = needRefundAmount;  //退款金额直接等于需退款
            }
        }
        // A positive result is cut to zero, so the value returned is zero or negative.
        if (payBackAmount.compareTo(BigDecimal.ZERO) > 0) { //退款金额为正数时置0
            payBackAmount = BigDecimal.ZERO;
        }
        // A flow without its own pay way type falls back to the first type listed on the pay way.
        if (payWayType == null) {
            payWayType = this.getPayWayType(payWay);
        }
        payRecord.set("payway", payWay);
        payRecord.set("srcpaywaytype", payWayType); //支付方式类型
        payRecord.set("paywayname", payWay.getString("name"));
        payRecord.set("showamount", settleAmount);  //付款金额
        payRecord.set("paybackamount", payBackAmount); //退款金额
        payRecord.set("hasrefundamount", refundAmount); //已退款金额
        payRecord.set("paytime", payTime);
        payRecord.set("paycurrency", currency);  //本位币
        payRecord.set("cardno", cardNo);  //原支付卡号
        payRecord.set("creditaccountid", creditAccountId);  //挂账账户
        payRecord.set("sourcebillno", orderNo); //和外部流水关联的第三方流水编号  手工编号
        payRecord.set("paybillid", payBillId);
        payRecord.set("isallrefund", isAllRefund);  //是否已全额退款
        payRecord.set("payflowid", payFlowId);//原收款流水id
        payRecord.set("payseq", seq);
        return payBackAmount;
    }

    private void addRefundRecordEntity(DynamicObject backRecord,
                                       BigDecimal settleAmount,
                                       DynamicObject paymentFlow) {
        // Writes a completed returnpayrecords row tied to the original flow id and the paying
        // bill. It is used for ignoredecimal flows, which need no refund form.
        long payFlowId = DynamicObjectUtils.getPkValue(paymentFlow);
        Date payTime = paymentFlow.getDate("paytime");
        long payBillId = paymentFlow.getLong("billid");
        DynamicObject currency = paymentFlow.getDynamicObject("currency");
        DynamicObject payWay = paymentFlow.getDynamicObject("settlement");
        DynamicObject payWayType = paymentFlow.getDynamicObject("paywaytype");
        if (payWayType == null) {
            payWayType = this.getPayWayType(payWay);
        }
        backRecord.set("srcpayflowid", payFlowId); //原收款流水id
        backRecord.set("returnpayway", payWay);
        backRecord.set("paywaytype", payWayType); //支付方式类型
        backRecord.set("hasreturnamount", settleAmount);
        backRecord.set("returntime", payTime);  //退款时间
        backRecord.set("returncurrency", currency);  //本位币
        backRecord.set("retpaybillid", payBillId);
        backRecord.set("returnstatus", "1"); //已完成
    }

    /**
     * 待退金额不允许小于0
     */
    private String checkBeforeReturnPay() {
        // A negative needpayamount means the refund rows still fall short of the receivable, so
        // returnpay is refused with a message. Zero and positive values pass.
        BigDecimal needPayAmount = (BigDecimal) this.getModel().getValue("needpayamount");
        if (needPayAmount.compareTo(BigDecimal.ZERO) < 0) {
            return "退款金额不足，无法结算。";
        }
        return null;
    }

    /**
     * 打开支付界面
     *
     * @param paymentFormId 支付界面的标识
     * @param closeCallBackId 关闭回调标识
     * @param refundInfoMaps 退款支付信息的MAP的集合
     * @param caption 标题
     */
    private void openRefundPayView(String paymentFormId, String closeCallBackId, List<Map<String, Object>> refundInfoMaps, String... caption) {
        // Only the first map is used. Its haspayamount is sent as both haspayamount and
        // needpayamount, and refundmap is left empty.
        Map<String, Object> refundInfoMap = refundInfoMaps.get(0);
        DynamicObject payWay = (DynamicObject) refundInfoMap.get("payway");
        DynamicObject payWayType = (DynamicObject) refundInfoMap.get("paywaytype");
        long srcreplacepaywayid = CommonUtil.formatObejctToLong(refundInfoMap.get("srcreplacepaywayid"));
        BigDecimal refundAmount = CommonUtil.formatObjectToDecimal(refundInfoMap.get("haspayamount"));

        Map<String, Object> customParams = new HashMap<>(7);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        customParams.put("Id", formShowParameter.getCustomParam("Id"));
        customParams.put("saleoption", "0");
        customParams.put("payflowid", refundInfoMap.get("payflowid"));
        customParams.put("orderno", refundInfoMap.get("sourcebillno"));
        customParams.put("haspayamount", refundAmount);
        customParams.put("needpayamount", refundAmount);
        customParams.put("entityid", this.getView().getParentView().getEntityId());// 实体ID
        customParams.put("paywayid", DynamicObjectUtils.getPkValue(payWay));
        customParams.put("paywaytypeid", DynamicObjectUtils.getPkValue(payWayType));
        customParams.put("srcreplacepaywayid", srcreplacepaywayid);
        customParams.put("paytime", refundInfoMap.get("paytime"));
        customParams.put("refundmap", "");
        // The caption is optional; without one the form title is empty.
        FormShowParameter parameter = FormShowUtils.openNewForm(caption.length > 0 ? caption[0] : "", paymentFormId, ShowType.Modal, OperationStatus.ADDNEW,
                customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(parameter);
    }

    /**
     * 打开支付界面(现金/支票等非电子支付退款方式)
     *
     * @param paymentFormId   支付界面的标识
     * @param closeCallBackId 关闭回调标识
     * @param payModeId       收款支付方式
     * @param refundInfoMaps  退款支付信息的MAP的集合
     * @param caption         标题
     */
    private void openCashCustomPayView(String paymentFormId, String closeCallBackId, String payModeId, List<Map<String, Object>> refundInfoMaps, String caption) {
        BigDecimal needPayAmount = BigDecimal.ZERO;
        long payFlowId = 0;
        long srcreplacepaywayid = 0;
        String strRefundMap = "";
        int mapSize = refundInfoMaps.size();
        Map<Long, BigDecimal> refundMap = new HashMap<>(mapSize);
        // The amounts of all selected rows are summed into one refund. payflowid and
        // srcreplacepaywayid are taken from the last map, and refundMap keeps each flow's share.
        // Example: rows of -30 (flow 11) and -20 (flow 12) send needpayamount -50 with refundmap
        // {11: -30, 12: -20}.
        for (Map<String, Object> refundInfoMap : refundInfoMaps) {
            payFlowId = CommonUtil.formatObejctToLong(refundInfoMap.get("payflowid"));
            srcreplacepaywayid = CommonUtil.formatObejctToLong(refundInfoMap.get("srcreplacepaywayid"));
            BigDecimal refundAmount = CommonUtil.formatObjectToDecimal(refundInfoMap.get("haspayamount"));
            refundMap.put(payFlowId, refundAmount);
            needPayAmount = needPayAmount.add(refundAmount);
        }

        // With a single map no refundmap is sent, so getPaymentInfoForRefund falls back to the
        // return row's own srcpayflowid.
        if (mapSize > 1) {
            strRefundMap = JSONObject.toJSONString(refundMap);
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object pkId = formShowParameter.getCustomParam("Id");
        // The bill number is loaded only for the log line that records which bill, pay mode and
        // amount were used.
        DynamicObject dataEntry = BusinessDataServiceHelper.loadSingle(pkId, this.getView().getParentView().getEntityId(), "billno");
        String billNo = DynamicObjectUtils.getString(dataEntry, "billno");
        log.info(String.format("零售单号%s点击支付方式%s金额%.2f元", billNo, payModeId, needPayAmount));

        Map<String, Object> customParams = new HashMap<>(6);
        customParams.put("saleoption", "0");// 退款选项
        customParams.put("payflowid", payFlowId);// 原支付流水ID
        customParams.put("needpayamount", needPayAmount);// 待退金额
        customParams.put("bizorgid", this.getModel().getValue("bizorgid"));
        customParams.put("paycurrencyid", this.getModel().getValue("currency_id"));
        customParams.put("paywayid", payModeId);
        customParams.put("srcreplacepaywayid", srcreplacepaywayid);
        customParams.put("refundmap", strRefundMap);
        customParams.put("salebranchid", this.getView().getFormShowParameter().getCustomParam("salebranchid"));
        FormShowParameter parameter = FormShowUtils.openNewForm(caption, paymentFormId, ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(parameter);
    }

    /**
     * 打开支付界面(客户赔偿退款方式)
     *
     * @param paymentFormId 支付界面的标识
     * @param closeCallBackId 关闭回调标识
     * @param refundInfoMaps 退款支付信息的MAP的集合
     */
    private void openCustcomPensationPayView(String paymentFormId, String closeCallBackId,
                                             List<Map<String, Object>> refundInfoMaps) {
        BigDecimal needPayAmount = BigDecimal.ZERO;
        long payFlowId = 0;
        long srcreplacepaywayid = 0;
        Object payWay = null;
        Map<Long, BigDecimal> refundMap = new HashMap<>(refundInfoMaps.size());
        // Sums the maps the same way as the cash form, but sends the first map's pay way and
        // always sends refundmap, even for a single row.
        for (Map<String, Object> refundInfoMap : refundInfoMaps) {
            if (ObjectUtils.isEmpty(payWay)) {
                payWay = refundInfoMap.get("payway");
            }
            payFlowId = CommonUtil.formatObejctToLong(refundInfoMap.get("payflowid"));
            srcreplacepaywayid = CommonUtil.formatObejctToLong(refundInfoMap.get("srcreplacepaywayid"));
            BigDecimal refundAmount = CommonUtil.formatObjectToDecimal(refundInfoMap.get("haspayamount"));
            refundMap.put(payFlowId, refundAmount);
            needPayAmount = needPayAmount.add(refundAmount);
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = new HashMap<>(7);
        customParams.put("saleoption", "0");// 退款选项
        customParams.put("payflowid", payFlowId);// 原支付流水ID
        customParams.put("entityid", this.getView().getParentView().getEntityId());// 实体ID
        customParams.put("org", formShowParameter.getCustomParam("org"));// 所属组织
        customParams.put("needpayamount", needPayAmount);  // 待退金额
        customParams.put("Id", formShowParameter.getCustomParam("Id"));// 销售退货单ID
        customParams.put("payway", payWay);
        customParams.put("srcreplacepaywayid", srcreplacepaywayid);
        customParams.put("refundmap", JSONObject.toJSONString(refundMap));
        FormShowParameter parameter = FormShowUtils.openNewForm("", paymentFormId, ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(parameter);
    }

    /**
     * 打开挂账界面(选择客户)
     *
     * @param paymentFormId 支付界面的标识
     * @param closeCallBackId 关闭回调标识
     */
    private void openCreditCustomerPayView(String paymentFormId, String closeCallBackId) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = new HashMap<>(10);
        customParams.put("saleoption", "0");
        customParams.put("entityid", this.getView().getParentView().getEntityId());// 实体ID
        Object saleOrderId = formShowParameter.getCustomParam("Id");
        customParams.put("Id", saleOrderId);// 销售退货单ID
        customParams.put("org", formShowParameter.getCustomParam("org"));// 所属组织
        customParams.put("salebranchid", formShowParameter.getCustomParam("salebranchid"));
        FormShowParameter parameter = FormShowUtils.openNewForm("", paymentFormId, ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(parameter);
    }

    /**
     * 打开支付界面(挂账退款方式)
     *
     * @param paymentFormId 支付界面的标识
     * @param closeCallBackId 关闭回调标识
     * @param refundInfoMaps 退款支付信息的MAP的集合
     */
    private void openCreditAccountPayView(String paymentFormId, String closeCallBackId,
                                          List<Map<String, Object>> refundInfoMaps) {
        BigDecimal needPayAmount = BigDecimal.ZERO;
        long payFlowId = 0;
        long payBillId = 0;
        Object creditAccountId = null;
        Object payWay = null;
        long srcreplacepaywayid = 0;
        Map<Long, BigDecimal> refundMap = new HashMap<>(refundInfoMaps.size());
        // Sums the maps like the cash form and keeps the first non-empty pay way and credit
        // account.
        for (Map<String, Object> refundInfoMap : refundInfoMaps) {
            payFlowId = CommonUtil.formatObejctToLong(refundInfoMap.get("payflowid"));
            payBillId = CommonUtil.formatObejctToLong(refundInfoMap.get("paybillid"));
            srcreplacepaywayid = CommonUtil.formatObejctToLong(refundInfoMap.get("srcreplacepaywayid"));
            BigDecimal refundAmount = CommonUtil.formatObjectToDecimal(refundInfoMap.get("haspayamount"));
            refundMap.put(payFlowId, refundAmount);
            if (ObjectUtils.isEmpty(payWay)) {
                payWay = refundInfoMap.get("payway");
            }
            if (ObjectUtils.isEmpty(creditAccountId)) {
                creditAccountId = refundInfoMap.get("creditaccountid");
            }
            needPayAmount = needPayAmount.add(refundAmount);
        }

        // A total of zero or above leaves nothing to refund, so an error is shown and the buttons
        // are enabled again without opening a form.
        if (needPayAmount.compareTo(BigDecimal.ZERO) >= 0) {
            this.getView().showErrorNotification("本支付方式可退金额为0。");
            this.getView().setEnable(Boolean.TRUE, PAYMODEBTNFLEX);
            return;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = new HashMap<>(10);
        customParams.put("creditaccountid", creditAccountId);// 挂账账号
        customParams.put("needpayamount", needPayAmount);
        customParams.put("refundmap", JSONObject.toJSONString(refundMap));
        customParams.put("payway", payWay);
        customParams.put("srcreplacepaywayid", srcreplacepaywayid);
        customParams.put("saleoption", "0");// 退款选项
        customParams.put("payflowid", payFlowId);// 原支付流水ID
        customParams.put("paybillid", payBillId);// 原支付单据ID
        customParams.put("entityid", this.getView().getParentView().getEntityId());// 实体ID
        Object saleOrderId = formShowParameter.getCustomParam("Id");
        customParams.put("Id", saleOrderId);// 销售退货单ID
        customParams.put("org", formShowParameter.getCustomParam("org"));// 所属组织
        customParams.put("salebranchid", formShowParameter.getCustomParam("salebranchid"));
        FormShowParameter parameter = FormShowUtils.openNewForm("", paymentFormId, ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(parameter);
    }


    /**
     * 打开支付界面(优惠券退款方式)
     *
     * @param paymentFormId 支付界面的标识
     * @param closeCallBackId 关闭回调标识
     * @param refundInfoMaps 退款支付信息的MAP的列表
     */
    private void openCouponPayView(String paymentFormId, String closeCallBackId, List<Map<String, Object>> refundInfoMaps) {
        String bizType = CommonUtil.formatStringToEmpty(this.getView().getParentView().getModel().getValue("biztype"));
        //校验单据类型,如果是无源退货不允许退优惠券
        if (StringUtils.equalsIgnoreCase(bizType, "N")) {
            this.getView().showErrorNotification("无源单退货不支持优惠券退款。");
            this.getView().setEnable(Boolean.TRUE, PAYMODEBTNFLEX);
            return;
        }
        List<String> retCardnos = new ArrayList<>();
        DynamicObjectCollection returnPayRecords = this.getModel().getDataEntity(true).getDynamicObjectCollection("returnpayrecords");
        // Collects the card numbers already refunded through completed rows with pay way id 4, so
        // those tickets are left out below.
        if (!CollectionUtils.isEmpty(returnPayRecords)) {
            for (DynamicObject returnPayRecord : returnPayRecords) {
                String returnStatus = returnPayRecord.getString("returnstatus");
                if (!StringUtils.equals(returnStatus, "1")) {
                    continue;
                }
                long returnPayWayId = returnPayRecord.getDynamicObject("returnpayway").getLong("id");
                String retcardno = returnPayRecord.getString("retcardno");
                if (returnPayWayId == 4 && StringUtils.isNotEmpty(retcardno)) {
                    retCardnos.add(retcardno);
                }
            }
        }

        BigDecimal needPayAmount = BigDecimal.ZERO;
        /*待退优惠券的实体列表，已退的券号跳过*/
        JSONArray ticketarray = new JSONArray();
        // Each remaining ticket becomes one JSON entry, and its amount is added to the total.
        // Example: tickets T1 at -10 and T2 at -15 with T1 already refunded send only T2 and
        // needpayamount -15.
        for (Map<String, Object> refundInfoMap : refundInfoMaps) {
            String cardno = CommonUtil.formatStringToEmpty(refundInfoMap.get("cardno"));
            if (retCardnos.contains(cardno)) {
                continue;
            }
            JSONObject ticketJson = new JSONObject();
            long payflowid = CommonUtil.formatObejctToLong(refundInfoMap.get("payflowid"));
            long srcreplacepaywayid = CommonUtil.formatObejctToLong(refundInfoMap.get("srcreplacepaywayid"));
            BigDecimal refundamount = CommonUtil.formatObjectToDecimal(refundInfoMap.get("haspayamount"));
            ticketJson.put("payflowid", payflowid);
            ticketJson.put("cardno", cardno);
            ticketJson.put("srcreplacepaywayid", srcreplacepaywayid);
            ticketJson.put("refundamount", refundamount);
            ticketarray.add(ticketJson);
            needPayAmount = needPayAmount.add(refundamount);// 待退金额为所有券的退款金额之和
        }
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("needpayamount", needPayAmount);
        customParams.put("ticketarray", ticketarray);
        FormShowParameter parameter = FormShowUtils.openNewForm("", paymentFormId, ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(parameter);
    }

    /**
     * 打开其他支付界面
     */
    private void openOtherPayView() {
        // The candidates are the main modes that did not fit in the button slots plus the modes
        // configured for the more list.
        List<String> mainOverPayModeIds = new ArrayList<>(20);
        String strMainOverPayModeIds = this.getPageCache().get("mainOverPayModeIds");
        if (!StringUtils.isEmpty(strMainOverPayModeIds)) {
            mainOverPayModeIds.addAll(JSONObject.parseArray(strMainOverPayModeIds, String.class));
        }
        List<String> payFlowPayWayIds = new ArrayList<>(20);
        String strPayFlowPayWayIds = this.getPageCache().get("payFlowPayWayIds");
        if (!StringUtils.isEmpty(strPayFlowPayWayIds)) {
            payFlowPayWayIds.addAll(JSONObject.parseArray(strPayFlowPayWayIds, String.class));
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        long cashierRoleId = CommonUtil.formatObejctToLong(formShowParameter.getCustomParam("cashierid"));
        long posId = CommonUtil.formatObejctToLong(formShowParameter.getCustomParam("pos"));
        List<JSONObject> payModeLst = PayUtil.getDisplayPayModeData(cashierRoleId, posId, "more", "0");
        payModeLst.forEach(payMode -> {
            mainOverPayModeIds.add(String.valueOf(payMode.getLong("id")));
        });
        String bizType = CommonUtil.formatStringToEmpty(this.getView().getParentView().getModel().getValue("biztype"));
        // Except for no-source returns, only pay ways found in the original flows remain in the
        // list.
        if (!StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue())) {
            mainOverPayModeIds.retainAll(payFlowPayWayIds);
        }
        List<Long> lMainOverPayModeIds = new ArrayList<>(mainOverPayModeIds.size());
        for (String mainOverPayModeId : mainOverPayModeIds) {
            lMainOverPayModeIds.add(Long.valueOf(mainOverPayModeId));
        }
        openOtherPayListView("custompay", lMainOverPayModeIds, "其他支付方式");
    }

    /**
     * 打开支付方式列表界面
     *
     * @param closeCallBackId 关闭回调标识
     * @param otherPayModeIds 可选的支付方式
     * @param caption         标题
     */
    private void openOtherPayListView(String closeCallBackId, List<Long> otherPayModeIds, String caption) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = new HashMap<>(10);
        // An empty list is replaced by the single id -1, so the list form always receives at least
        // one id.
        if (CollectionUtils.isEmpty(otherPayModeIds)) {
            otherPayModeIds = Collections.singletonList(-1L);
        }
        customParams.put("saleoption", "0");
        customParams.put("payway", otherPayModeIds);
        customParams.put("entityid", this.getView().getParentView().getEntityId());// 实体ID
        Object saleOrderId = formShowParameter.getCustomParam("Id");
        customParams.put("Id", saleOrderId);// 销售退货单ID
        customParams.put("org", formShowParameter.getCustomParam("org"));// 所属组织
        FormShowParameter parameter = FormShowUtils.openNewForm(caption, "ocpos_otherpaylist", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(parameter);
    }

    /**
     * 现金、挂账、支票等非电子支付 返回逻辑处理
     *
     * @param refundResultData 退款回调数据
     * @param showNeedAmount   需要退款的金额
     */
    private void caseCustomPayBackClosedBack(Map<String, Object> refundResultData, BigDecimal showNeedAmount) {
        // Books a completed non-electronic refund, then recalculates equalvalueamount and
        // needpayamount from all completed return rows.
        if (refundResultData == null || refundResultData.size() == 0) {
            this.getView().showErrorNotification("退款回调数据为空。");
            return;
        }
        String bizType = this.getModel().getValue("biztype").toString();
        int returnPayRecordIndex = -1;
        DynamicObject payWay = (DynamicObject) refundResultData.get("payway");
        long payWayId = payWay.getLong("id");
        long srcreplacepaywayid = CommonUtil.formatObejctToLong(refundResultData.get("srcreplacepaywayid"));
        // A replacement refund flags the original payrecords row as refunded this time and always
        // gets a new return row.
        if (srcreplacepaywayid > 0) {
            long payflowid = CommonUtil.formatObejctToLong(refundResultData.get("payflowid"));
            DynamicObjectCollection payFlowRecords = this.getModel().getDataEntity(true).getDynamicObjectCollection("payrecords");
            if (payflowid > 0 && !CollectionUtils.isEmpty(payFlowRecords)) {
                for (DynamicObject payFlowRecord : payFlowRecords) {
                    if (payflowid == payFlowRecord.getLong("payflowid")) {
                        payFlowRecord.set("isrefundedthistimes", Boolean.TRUE);
                        break;
                    }
                }
            }
        } else {
            // Otherwise the last completed row with the same pay way, no card number and a
            // non-electronic pay way is reused. A second refund with that pay way overwrites the
            // row instead of adding one.
            DynamicObjectCollection returnPayRecords = this.getModel().getDataEntity(true).getDynamicObjectCollection("returnpayrecords");
            if (!CollectionUtils.isEmpty(returnPayRecords)) {
                for (DynamicObject returnPayRecord : returnPayRecords) {
                    String returnStatus = returnPayRecord.getString("returnstatus");
                    if (!StringUtils.equals(returnStatus, "1")) {
                        continue;
                    }
                    long returnPayWayId = returnPayRecord.getDynamicObject("returnpayway").getLong("id");
                    String retcardno = returnPayRecord.getString("retcardno");
                    if (returnPayWayId == payWayId && StringUtils.isEmpty(retcardno) && !payWay.getBoolean("iselectronicpay")) {
                        returnPayRecordIndex = returnPayRecords.indexOf(returnPayRecord); // 更新同一支付方式的已有记录
                    }
                }
            }
        }

        BigDecimal receivableAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("receivableamount"));  //应退金额
        if (returnPayRecordIndex < 0) {
            returnPayRecordIndex = this.getModel().createNewEntryRow("returnpayrecords");
        }
        this.getModel().setValue("returnpayway", payWay, returnPayRecordIndex);  // 退款方式
        this.getModel().setValue("paywaytype", refundResultData.get("srcpaywaytype"), returnPayRecordIndex);  //类型
        long srcReplacePayWayId = CommonUtil.formatObejctToLong(refundResultData.get("srcreplacepaywayid"));
        this.getModel().setValue("srcreplacepaywayid", srcReplacePayWayId, returnPayRecordIndex);
        this.getModel().setValue("returntime", TimeServiceHelper.now(), returnPayRecordIndex);  //退款时间
        BigDecimal refundAmount = CommonUtil.formatObjectToDecimal(refundResultData.get("showamount"));
        this.getModel().setValue("hasreturnamount", refundAmount, returnPayRecordIndex);  //已退
        this.getModel().setValue("returncurrency", refundResultData.get("paycurrency"), returnPayRecordIndex);
        this.getModel().setValue("retcardno", refundResultData.get("cardno"), returnPayRecordIndex);
        this.getModel().setValue("retcreditaccountid", refundResultData.get("creditaccountid"), returnPayRecordIndex);
        this.getModel().setValue("srcpayflowid", refundResultData.get("payflowid"), returnPayRecordIndex);
        this.getModel().setValue("retpaybillid", refundResultData.get("paybillid"), returnPayRecordIndex);
        this.getModel().setValue("refundmap", refundResultData.get("refundmap"), returnPayRecordIndex);
        this.getModel().setValue("returnstatus", "1", returnPayRecordIndex);

        // Equal value rows are summed into equalvalueamount and are also counted as returned.
        // Customer compensation rows are kept out of the returned total. Example: receivable -100
        // with completed cash -60 and equal value -20 gives equalvalueamount -20 and needpayamount
        // -20.
        BigDecimal hasReturnAmountSum = BigDecimal.ZERO;
        BigDecimal custCompensationSum = BigDecimal.ZERO;
        BigDecimal equalValueAmountSum = BigDecimal.ZERO;
        DynamicObjectCollection returnPayRecords1 = this.getModel().getDataEntity(true).getDynamicObjectCollection("returnpayrecords");
        if (!CollectionUtils.isEmpty(returnPayRecords1)) {
            for (DynamicObject returnPayRecord : returnPayRecords1) {
                String returnStatus = returnPayRecord.getString("returnstatus");
                if (!StringUtils.equals(returnStatus, "1")) {
                    continue;
                }
                BigDecimal hasReturnAmount = returnPayRecord.getBigDecimal("hasreturnamount");
                long returnPayWayId = DynamicObjectUtils.getPkValue(returnPayRecord, "returnpayway");
                if (returnPayWayId == PaymentModeEnum.EqualValuePay.getKey()) {
                    equalValueAmountSum = equalValueAmountSum.add(hasReturnAmount);
                }
                if (returnPayWayId == PaymentModeEnum.CustomerCompensation.getKey()) {
                    custCompensationSum = custCompensationSum.add(hasReturnAmount);
                } else {
                    hasReturnAmountSum = hasReturnAmountSum.add(hasReturnAmount);
                }
            }
        }
        this.getModel().setValue("equalvalueamount", equalValueAmountSum);
        BigDecimal needPayAmount = receivableAmount.subtract(hasReturnAmountSum);
        // R bills end with needpayamount 0 here. A positive compensation total is then added on
        // top of that value.
        if (StringUtils.equalsIgnoreCase(bizType, "R")) {  //强退没应退
            needPayAmount = BigDecimal.ZERO;
        }
        this.getModel().setValue("needpayamount", needPayAmount);
        if (custCompensationSum.compareTo(BigDecimal.ZERO) > 0) {
            this.getModel().setValue("needpayamount", needPayAmount.add(custCompensationSum));
        }
        // Pay mode id 3 also stores returncashamount from the callback, which returnpay later
        // sends to the parent.
        if (payWayId == 3) {
            this.getModel().setValue("returncashamount", refundResultData.get("returncashamount"));
        }
    }

    /**
     * 电子支付退款返回逻辑处理
     *
     * @param refundResultData 退款回调数据
     */
    private void elecPayBackClosedBack(Map<String, Object> refundResultData, BigDecimal needpayamount) {
        if (refundResultData == null || refundResultData.size() == 0) {
            this.getView().showErrorNotification("退款回调数据为空。");
            return;
        }
        DynamicObject payWay = (DynamicObject) refundResultData.get("payway");
        String bizType = this.getModel().getValue("biztype").toString();
        // For bills with a source, the payrecords row is flagged by flow id, or by pay way when
        // the callback brings no flow id. The payflowid entry must be a Long.
        if (!StringUtils.equalsIgnoreCase(bizType, "N") &&
                payWay.getBoolean("iselectronicpay")) {
            long payFlowId = (Long) refundResultData.get("payflowid");
            DynamicObjectCollection payRecords = this.getModel().getDataEntity(true).getDynamicObjectCollection("payrecords");
            if (!CollectionUtils.isEmpty(payRecords)) {
                DynamicObject payRecord = null;
                if (payFlowId > 0) {
                    payRecord = payRecords.stream().filter(x -> DynamicObjectUtils.getLong(x, "payflowid") == payFlowId).findFirst().orElse(null);
                } else {
                    payRecord = payRecords.stream().filter(x -> DynamicObjectUtils.getPkValue(x, "payway") == DynamicObjectUtils.getPkValue(payWay)).findFirst().orElse(null);
                }
                if (payRecord != null) {
                    payRecord.set("isrefundedthistimes", Boolean.TRUE);
                }
            }
        }

        // An electronic refund always adds a new return row.
        int index = this.getModel().createNewEntryRow("returnpayrecords");
        this.getModel().setValue("returnpayway", payWay, index);
        this.getModel().setValue("paywaytype", refundResultData.get("paywaytype"), index);
        this.getModel().setValue("returntime", TimeServiceHelper.now(), index);
        this.getModel().setValue("hasreturnamount", refundResultData.get("showamount"), index);
        this.getModel().setValue("returncurrency", refundResultData.get("paycurrency"), index);
        this.getModel().setValue("srcpayflowid", refundResultData.get("payflowid"), index);
        this.getModel().setValue("refundmap", refundResultData.get("refundmap"), index);
        this.getModel().setValue("returnstatus", "1", index);

        // Here needpayamount is the receivable minus every completed row, with compensation rows
        // included.
        BigDecimal hasReturnAmountSum = BigDecimal.ZERO;
        DynamicObjectCollection returnPayRecords = this.getModel().getDataEntity(true).getDynamicObjectCollection("returnpayrecords");
        if (!CollectionUtils.isEmpty(returnPayRecords)) {
            for (DynamicObject returnPayRecord : returnPayRecords) {
                String returnStatus = returnPayRecord.getString("returnstatus");
                if (!StringUtils.equals(returnStatus, "1")) {
                    continue;
                }
                BigDecimal hasReturnAmount = returnPayRecord.getBigDecimal("hasreturnamount");
                hasReturnAmountSum = hasReturnAmountSum.add(hasReturnAmount);
            }
        }
        BigDecimal receivableAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("receivableamount"));
        this.getModel().setValue("needpayamount", receivableAmount.subtract(hasReturnAmountSum));
    }

    private void addPaymentRecordEntry(DynamicObjectCollection docTicketEntry) {
        BigDecimal actualAmount = BigDecimal.ZERO;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object saleOrderId = formShowParameter.getCustomParam("Id");
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId, this.getView().getParentView().getEntityId());
        BigDecimal showNeedAmount = new BigDecimal(this.getModel().getValue("needpayamount").toString());
        // Adds one payrecords row per ticket entry, using the gift voucher pay way and the
        // ticket's amount, number, type and id, with the bill's currency.
        if (saleOrder != null && docTicketEntry != null && docTicketEntry.getRowCount() > 0) {
            for (DynamicObject doTicketEntry : docTicketEntry) {
                int index = this.getModel().createNewEntryRow("payrecords");
                this.getModel().setValue("payway", PaymentModeEnum.getKey("giftvoucherpay"), index);
                this.getModel().setValue("paytime", TimeServiceHelper.now(), index);
                this.getModel().setValue("showamount", doTicketEntry.get("payamount"), index);
                this.getModel().setValue("paycurrency", DynamicObjectUtils.getDynamicObject(saleOrder, "currencyid"), index);
                this.getModel().setValue("cardno", doTicketEntry.get("ticketnumber"), index);
                this.getModel().setValue("paytickettypeid", doTicketEntry.get("tickettypeid"), index);
                this.getModel().setValue("payticketinfoid", doTicketEntry.get("eticketid"), index);
            }
            this.getModel().setValue("needpayamount", showNeedAmount.subtract(actualAmount));
        }
    }

    /**
     * 建行银行刷卡支付完成返回事件
     * <p>
     * data.put("code", resultCode);
     * data.put("data", resultData);
     */
    private void payCcbClosedBack(Map<String, Object> data, BigDecimal showNeedAmount) {
        // Code 00 means success. Any other code is shown as a tip together with errorDesc.
        String callBackCode = data.get("code").toString();
        JSONObject callBackData = (JSONObject) JSONObject.toJSON(data.get("data"));

        if (StringUtils.equals(callBackCode, "00")) {
            int index = this.getModel().createNewEntryRow("returnpayrecords");
            long payWayId = CommonUtil.formatObejctToLong(callBackData.get("payway"));

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            BigDecimal inputAmount = callBackData.getBigDecimal("amount");
            // The amount arrives in cents and becomes a negative refund with two decimals,
            // truncated toward zero. Example: 12345 becomes -123.45.
            inputAmount = inputAmount.divide(new BigDecimal(-100), 2, RoundingMode.DOWN);
            // Except on the no-source pay form, the refund is spread over payrecords rows of the
            // same pay way, each taking at most what it has left (showamount + hasrefundamount).
            // Example: -50 over rows (30, 0) and (40, -10): the first takes 30 and leaves -20, and
            // the second has 30 left and takes 20.
            if (!StringUtils.equals(formShowParameter.getFormId(), "ocpos_nosrcreturnpay")) { //先把金额写上。
                DynamicObjectCollection docPayRecords = this.getModel().getDataEntity(true).getDynamicObjectCollection("payrecords");
                if (CollectionUtils.isEmpty(docPayRecords)) {
                    return;
                }
                this.getModel().setValue("retcardno", callBackData.get("cardNo"), index);
                this.getModel().setValue("srcpayflowid", callBackData.getString("payflowid"), index);
                BigDecimal payAmount = BigDecimalUtil.toBigDecimal(inputAmount);
                List<Long> lstNoElectronicPayWay = CommonUtils.getNoElectricPayList();
                for (int i = 0; i < docPayRecords.getRowCount(); i++) {
                    if (DynamicObjectUtils.getPkValue(docPayRecords.get(i), "payway") == payWayId) { //支付方式相同.
                        BigDecimal showAmount = DynamicObjectUtils.getBigDecimal(docPayRecords.get(i), "showamount");
                        BigDecimal hasRefundAmount = DynamicObjectUtils.getBigDecimal(docPayRecords.get(i), "hasrefundamount");
                        BigDecimal hasNeedAmount = showAmount.add(hasRefundAmount); //剩余可退的金额
                        if (payAmount.compareTo(BigDecimal.ZERO) == 0) {  //已分配完
                            break;
                        }
                        if (hasNeedAmount.compareTo(BigDecimal.ZERO) > 0) { //更新该行的已退金额与本次已退标记。
                            BigDecimal rowRefundAmount = payAmount.abs().min(hasNeedAmount);
                            if (payAmount.abs().compareTo(hasNeedAmount) <= 0) {
                                payAmount = BigDecimal.ZERO;
                            } else {
                                payAmount = payAmount.add(hasNeedAmount);
                            }
                            // Rows are updated only for pay ways that are not in
                            // CommonUtils.getNoElectricPayList.
                            if (!lstNoElectronicPayWay.contains(payWayId)) {
                                this.getModel().setValue("hasrefundamount", hasRefundAmount.subtract(rowRefundAmount), i);
                                this.getModel().setValue("isrefundedthistimes", Boolean.TRUE, i);
                            }
                        }
                    }
                }
            }
            this.getModel().setValue("returnpayway", callBackData.get("payway"), index);
            this.getModel().setValue("paywaytype", SaleOrderPayInfoPlugin.getPayWayType(callBackData), index);
            this.getModel().setValue("returntime", callBackData.getDate("date"), index);
            // needpayamount moves by the refunded amount. Example: -80 minus -50 gives -30.
            BigDecimal needPayAmount = showNeedAmount.subtract(inputAmount);
            this.getModel().setValue("returncashamount", BigDecimal.ZERO);
            this.getModel().setValue("hasreturnamount", inputAmount, index);
            this.getModel().setValue("needpayamount", needPayAmount);
            this.getModel().setValue("returncurrency", 1, index);
            this.getModel().setValue("returnstatus", "1", index);
            // setPaymentRecord saves this refund into the bill's finentity right away, separately
            // from the later returnpay operation.
            setPaymentRecord(formShowParameter, index, callBackData, data);
            NotificationUtil.showDefaultSuccessNotification("退款成功", this.getView());
        } else {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(callBackCode).append(" ");
            if (StringUtils.isNotBlank(callBackData.getString("errorDesc"))) {
                errorMsg.append(callBackData.getString("errorDesc"));
            }
            this.getView().showTipNotification(errorMsg.toString());
        }
    }

    /**
     * ums刷卡支付完成返回事件
     *
     * @param data
     * @param showNeedAmount
     */
    private void payUmsClosedBack(Map<String, Object> data, BigDecimal showNeedAmount) {
        // Follows the same flow as payCcbClosedBack, but the return time is the current time
        // instead of the callback date.
        String callBackCode = data.get("code").toString();
        JSONObject callBackData = (JSONObject) JSONObject.toJSON(data.get("data"));

        if (StringUtils.equals(callBackCode, "00")) {
            int index = this.getModel().createNewEntryRow("returnpayrecords");
            long payWayId = CommonUtil.formatObejctToLong(callBackData.get("payway"));

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            BigDecimal inputAmount = callBackData.getBigDecimal("amount");
            inputAmount = inputAmount.divide(new BigDecimal(-100), 2, RoundingMode.DOWN);
            if (!StringUtils.equals(formShowParameter.getFormId(), "ocpos_nosrcreturnpay")) { //先把金额写上。
                DynamicObjectCollection docPayRecords = this.getModel().getDataEntity(true).getDynamicObjectCollection("payrecords");
                if (CollectionUtils.isEmpty(docPayRecords)) {
                    return;
                }
                this.getModel().setValue("retcardno", callBackData.get("cardNo"), index);
                this.getModel().setValue("srcpayflowid", callBackData.getString("payflowid"), index);
                BigDecimal payAmount = BigDecimalUtil.toBigDecimal(inputAmount);
                List<Long> lstNoElectronicPayWay = CommonUtils.getNoElectricPayList();
                for (int i = 0; i < docPayRecords.getRowCount(); i++) {
                    if (DynamicObjectUtils.getPkValue(docPayRecords.get(i), "payway") == payWayId) { //支付方式相同.
                        BigDecimal showAmount = DynamicObjectUtils.getBigDecimal(docPayRecords.get(i), "showamount");
                        BigDecimal hasRefundAmount = DynamicObjectUtils.getBigDecimal(docPayRecords.get(i), "hasrefundamount");
                        BigDecimal hasNeedAmount = showAmount.add(hasRefundAmount); //剩余可退的金额
                        if (payAmount.compareTo(BigDecimal.ZERO) == 0) {  //已分配完
                            break;
                        }
                        if (hasNeedAmount.compareTo(BigDecimal.ZERO) > 0) { //更新该行的已退金额与本次已退标记。
                            BigDecimal rowRefundAmount = payAmount.abs().min(hasNeedAmount);
                            if (payAmount.abs().compareTo(hasNeedAmount) <= 0) {
                                payAmount = BigDecimal.ZERO;
                            } else {
                                payAmount = payAmount.add(hasNeedAmount);
                            }
                            if (!lstNoElectronicPayWay.contains(payWayId)) {
                                this.getModel().setValue("hasrefundamount", hasRefundAmount.subtract(rowRefundAmount), i);
                                this.getModel().setValue("isrefundedthistimes", Boolean.TRUE, i);
                            }
                        }
                    }
                }
            }
            this.getModel().setValue("returnpayway", callBackData.get("payway"), index);
            this.getModel().setValue("paywaytype", SaleOrderPayInfoPlugin.getPayWayType(callBackData), index);
            this.getModel().setValue("returntime", new Date(), index);
            BigDecimal needPayAmount = showNeedAmount.subtract(inputAmount);
            this.getModel().setValue("returncashamount", BigDecimal.ZERO);
            this.getModel().setValue("hasreturnamount", inputAmount, index);
            this.getModel().setValue("needpayamount", needPayAmount);
            this.getModel().setValue("returncurrency", 1, index);
            this.getModel().setValue("returnstatus", "1", index);
            setPaymentRecord(formShowParameter, index, callBackData, data);
            NotificationUtil.showDefaultSuccessNotification("退款成功", this.getView());
        } else {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(callBackCode).append(" ");
            if (StringUtils.isNotBlank(callBackData.getString("errorDesc"))) {
                errorMsg.append(callBackData.getString("errorDesc"));
            }
            this.getView().showTipNotification(errorMsg.toString());
        }
    }

    /**
     * 农行银行刷卡支付完成返回事件
     */
    private void payAbcClosedBack(Map<String, Object> data, BigDecimal showNeedAmount) {
        // Follows the same flow as payCcbClosedBack. The return time comes from actualTime, and
        // failures show retMsg instead of errorDesc.
        String callBackCode = data.get("code").toString();
        JSONObject callBackData = (JSONObject) JSONObject.toJSON(data.get("data"));
        if (StringUtils.equals(callBackCode, "00")) {
            int index = this.getModel().createNewEntryRow("returnpayrecords");
            long payWayId = CommonUtil.formatObejctToLong(callBackData.get("payway"));

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            BigDecimal inputAmount = callBackData.getBigDecimal("amount");
            inputAmount = inputAmount.divide(new BigDecimal(-100), 2, RoundingMode.DOWN);
            if (!StringUtils.equals(formShowParameter.getFormId(), "ocpos_nosrcreturnpay")) { //先把金额写上。
                DynamicObjectCollection docPayRecords = this.getModel().getDataEntity(true).getDynamicObjectCollection("payrecords");
                if (CollectionUtils.isEmpty(docPayRecords)) {
                    return;
                }
                this.getModel().setValue("retcardno", callBackData.get("cardNo"), index);
                this.getModel().setValue("srcpayflowid", callBackData.getString("payflowid"), index);
                BigDecimal payAmount = BigDecimalUtil.toBigDecimal(inputAmount);
                List<Long> lstNoElectronicPayWay = CommonUtils.getNoElectricPayList();
                for (int i = 0; i < docPayRecords.getRowCount(); i++) {
                    if (DynamicObjectUtils.getPkValue(docPayRecords.get(i), "payway") == payWayId) { //支付方式相同.
                        BigDecimal showAmount = DynamicObjectUtils.getBigDecimal(docPayRecords.get(i), "showamount");
                        BigDecimal hasRefundAmount = DynamicObjectUtils.getBigDecimal(docPayRecords.get(i), "hasrefundamount");
                        BigDecimal hasNeedAmount = showAmount.add(hasRefundAmount); //剩余可退的金额
                        if (payAmount.compareTo(BigDecimal.ZERO) == 0) {  //已分配完
                            break;
                        }
                        if (hasNeedAmount.compareTo(BigDecimal.ZERO) > 0) { //更新该行的已退金额与本次已退标记。
                            BigDecimal rowRefundAmount = payAmount.abs().min(hasNeedAmount);
                            if (payAmount.abs().compareTo(hasNeedAmount) <= 0) {
                                payAmount = BigDecimal.ZERO;
                            } else {
                                payAmount = payAmount.add(hasNeedAmount);
                            }
                            if (!lstNoElectronicPayWay.contains(payWayId)) {
                                this.getModel().setValue("hasrefundamount", hasRefundAmount.subtract(rowRefundAmount), i);
                                this.getModel().setValue("isrefundedthistimes", Boolean.TRUE, i);
                            }
                        }
                    }
                }
            }
            this.getModel().setValue("returnpayway", callBackData.get("payway"), index);
            this.getModel().setValue("paywaytype", SaleOrderPayInfoPlugin.getPayWayType(callBackData), index);
            this.getModel().setValue("returntime", callBackData.getDate("actualTime"), index);
            BigDecimal needPayAmount = showNeedAmount.subtract(inputAmount);
            this.getModel().setValue("returncashamount", BigDecimal.ZERO);
            this.getModel().setValue("hasreturnamount", inputAmount, index);
            this.getModel().setValue("needpayamount", needPayAmount);
            this.getModel().setValue("returncurrency", 1, index);
            this.getModel().setValue("returnstatus", "1", index);
            setPaymentRecord(formShowParameter, index, callBackData, data);
            NotificationUtil.showDefaultSuccessNotification("退款成功", this.getView());
        } else {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(callBackCode).append(" ");
            if (StringUtils.isNotBlank(callBackData.getString("retMsg"))) {
                errorMsg.append(callBackData.getString("retMsg"));
            }
            this.getView().showTipNotification(errorMsg.toString());
        }
    }

    /**
     * 中行银行刷卡支付完成返回事件
     */
    private void payBocClosedBack(Map<String, Object> data, BigDecimal showNeedAmount) {
        // Follows the same flow as payCcbClosedBack, with the current time as the return time and
        // retMsg on failure.
        String callBackCode = data.get("code").toString();
        JSONObject callBackData = (JSONObject) JSONObject.toJSON(data.get("data"));

        if (StringUtils.equals(callBackCode, "00")) {
            int index = this.getModel().createNewEntryRow("returnpayrecords");
            long payWayId = CommonUtil.formatObejctToLong(callBackData.get("payway"));

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            BigDecimal inputAmount = callBackData.getBigDecimal("amount");
            inputAmount = inputAmount.divide(new BigDecimal(-100), 2, RoundingMode.DOWN);
            if (!StringUtils.equals(formShowParameter.getFormId(), "ocpos_nosrcreturnpay")) { //先把金额写上。
                DynamicObjectCollection docPayRecords = this.getModel().getDataEntity(true).getDynamicObjectCollection("payrecords");
                if (CollectionUtils.isEmpty(docPayRecords)) {
                    return;
                }
                this.getModel().setValue("retcardno", callBackData.get("cardNo"), index);
                this.getModel().setValue("srcpayflowid", callBackData.getString("payflowid"), index);
                BigDecimal payAmount = BigDecimalUtil.toBigDecimal(inputAmount);
                List<Long> lstNoElectronicPayWay = CommonUtils.getNoElectricPayList();
                for (int i = 0; i < docPayRecords.getRowCount(); i++) {
                    if (DynamicObjectUtils.getPkValue(docPayRecords.get(i), "payway") == payWayId) { //支付方式相同.
                        BigDecimal showAmount = DynamicObjectUtils.getBigDecimal(docPayRecords.get(i), "showamount");
                        BigDecimal hasRefundAmount = DynamicObjectUtils.getBigDecimal(docPayRecords.get(i), "hasrefundamount");
                        BigDecimal hasNeedAmount = showAmount.add(hasRefundAmount); //剩余可退的金额
                        if (payAmount.compareTo(BigDecimal.ZERO) == 0) {  //已分配完
                            break;
                        }
                        if (hasNeedAmount.compareTo(BigDecimal.ZERO) > 0) { //更新该行的已退金额与本次已退标记。
                            BigDecimal rowRefundAmount = payAmount.abs().min(hasNeedAmount);
                            if (payAmount.abs().compareTo(hasNeedAmount) <= 0) {
                                payAmount = BigDecimal.ZERO;
                            } else {
                                payAmount = payAmount.add(hasNeedAmount);
                            }
                            if (!lstNoElectronicPayWay.contains(payWayId)) {
                                this.getModel().setValue("hasrefundamount", hasRefundAmount.subtract(rowRefundAmount), i);
                                this.getModel().setValue("isrefundedthistimes", Boolean.TRUE, i);
                            }
                        }
                    }
                }
            }
            this.getModel().setValue("returnpayway", callBackData.get("payway"), index);
            this.getModel().setValue("paywaytype", SaleOrderPayInfoPlugin.getPayWayType(callBackData), index);
            this.getModel().setValue("returntime", new Date(), index);
            BigDecimal needPayAmount = showNeedAmount.subtract(inputAmount);
            // The return order number comes from invoiceNo for pay way id 23. Otherwise it comes
            // from orderNo when payCh is 2 or 3, and from payNo for any other payCh.
            if (callBackData.getLong("payway").longValue() == 23L) {
                this.getModel().setValue("returnorderno", callBackData.getString("invoiceNo"), index);
            } else {
                Integer payCh = callBackData.getInteger("payCh");
                if (payCh == 2 || payCh == 3) {
                    this.getModel().setValue("returnorderno", callBackData.getString("orderNo"), index); //三方的
                } else {
                    this.getModel().setValue("returnorderno", callBackData.getString("payNo"), index); //银联卡的
                }
            }

            this.getModel().setValue("returncashamount", BigDecimal.ZERO);
            this.getModel().setValue("hasreturnamount", inputAmount, index);
            this.getModel().setValue("needpayamount", needPayAmount);
            this.getModel().setValue("returncurrency", 1, index);
            this.getModel().setValue("returnstatus", "1", index); //已完成
            setPaymentRecord(formShowParameter, index, callBackData, data);
            NotificationUtil.showDefaultSuccessNotification("退款成功", this.getView());
        } else {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(callBackCode).append(" ");
            if (StringUtils.isNotBlank(callBackData.getString("retMsg"))) {
                errorMsg.append(callBackData.getString("retMsg"));
            }
            this.getView().showTipNotification(errorMsg.toString());
        }
    }

    /**
     * showamount arrives already signed, so no conversion from cents is done. The pay way type is
     * read from the original flow, and setPaymentRecord gets no bank data.
     */
    private void payChannelClosedBack(Map<String, Object> refundResultData, BigDecimal showNeedAmount) {
        if (refundResultData == null || refundResultData.size() == 0) {
            this.getView().showErrorNotification("退款回调数据为空。");
            return;
        }
        int index = this.getModel().createNewEntryRow("returnpayrecords");
        long payWayId = DynamicObjectUtils.getPkValue((DynamicObject) refundResultData.get("payway"));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        BigDecimal inputAmount = (BigDecimal) refundResultData.get("showamount");
        // Spreads the amount over same-pay-way payrecords rows with the same capping as the bank
        // callbacks.
        if (!StringUtils.equals(formShowParameter.getFormId(), "ocpos_nosrcreturnpay")) { //先把金额写上。
            DynamicObjectCollection docPayRecords = this.getModel().getDataEntity(true).getDynamicObjectCollection("payrecords");
            if (CollectionUtils.isEmpty(docPayRecords)) {
                return;
            }
            this.getModel().setValue("retcardno", refundResultData.get("cardNo"), index);
            this.getModel().setValue("srcpayflowid", refundResultData.get("payflowid"), index);
            BigDecimal payAmount = BigDecimalUtil.toBigDecimal(inputAmount);
            List<Long> lstNoElectronicPayWay = CommonUtils.getNoElectricPayList();
            for (int i = 0; i < docPayRecords.getRowCount(); i++) {
                if (DynamicObjectUtils.getPkValue(docPayRecords.get(i), "payway") == payWayId) { //支付方式相同.
                    BigDecimal showAmount = DynamicObjectUtils.getBigDecimal(docPayRecords.get(i), "showamount");
                    BigDecimal hasRefundAmount = DynamicObjectUtils.getBigDecimal(docPayRecords.get(i), "hasrefundamount");
                    BigDecimal hasNeedAmount = showAmount.add(hasRefundAmount); //剩余可退的金额
                    if (payAmount.compareTo(BigDecimal.ZERO) == 0) {  //已分配完
                        break;
                    }
                    if (hasNeedAmount.compareTo(BigDecimal.ZERO) > 0) { //更新该行的已退金额与本次已退标记。
                        BigDecimal rowRefundAmount = payAmount.abs().min(hasNeedAmount);
                        if (payAmount.abs().compareTo(hasNeedAmount) <= 0) {
                            payAmount = BigDecimal.ZERO;
                        } else {
                            payAmount = payAmount.add(hasNeedAmount);
                        }
                        if (!lstNoElectronicPayWay.contains(payWayId)) {
                            this.getModel().setValue("hasrefundamount", hasRefundAmount.subtract(rowRefundAmount), i);
                            this.getModel().setValue("isrefundedthistimes", Boolean.TRUE, i);
                        }
                    }
                }
            }
        }
        this.getModel().setValue("returnpayway", refundResultData.get("payway"), index);
        DynamicObject payFlow = CommonUtils.getPaymentFlow(refundResultData.get("payflowid").toString());
        this.getModel().setValue("paywaytype", DynamicObjectUtils.getDynamicObject(payFlow, "paywaytype"), index);
        this.getModel().setValue("returntime", new Date(), index);
        BigDecimal needPayAmount = showNeedAmount.subtract(inputAmount);
        this.getModel().setValue("returncashamount", BigDecimal.ZERO);
        this.getModel().setValue("hasreturnamount", inputAmount, index);
        this.getModel().setValue("needpayamount", needPayAmount);
        this.getModel().setValue("returncurrency", 1, index);
        this.getModel().setValue("returnstatus", "1", index); //已完成
        setPaymentRecord(formShowParameter, index, null, refundResultData);
        NotificationUtil.showDefaultSuccessNotification("退款成功", this.getView());
    }

    /**
     * 分期退款完成返回事件
     * <p>
     * data.put("code", resultCode);
     * data.put("data", resultData);
     */
    private void payStageClosedBack(Map<String, Object> data, BigDecimal showNeedAmount) {
        // Follows the bank callback flow, but the pay way type comes from the loaded pay mode. On
        // failure, id 34 adds errorDesc to the message, and ids 35 and 36 add retMsg.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String callBackCode = data.get("code").toString();
        JSONObject callBackData = (JSONObject) JSONObject.toJSON(data.get("data"));
        Long payWayId = callBackData.getLong("payway");
        if (StringUtils.equals(callBackCode, "00")) {
            int index = this.getModel().createNewEntryRow("returnpayrecords");
            BigDecimal inputAmount = callBackData.getBigDecimal("amount");
            inputAmount = inputAmount.divide(new BigDecimal(-100), 2, RoundingMode.DOWN);

            if (!StringUtils.equals(formShowParameter.getFormId(), "ocpos_nosrcreturnpay")) { //先把金额写上。
                DynamicObjectCollection docPayRecords = this.getModel().getDataEntity(true).getDynamicObjectCollection("payrecords");
                if (CollectionUtils.isEmpty(docPayRecords)) {
                    return;
                }
                this.getModel().setValue("retcardno", callBackData.get("cardNo"), index);
                this.getModel().setValue("srcpayflowid", callBackData.getString("payflowid"), index);
                BigDecimal payAmount = BigDecimalUtil.toBigDecimal(inputAmount);
                List<Long> lstNoElectronicPayWay = CommonUtils.getNoElectricPayList();
                for (int i = 0; i < docPayRecords.getRowCount(); i++) {
                    if (DynamicObjectUtils.getPkValue(docPayRecords.get(i), "payway") == payWayId.longValue()) { //支付方式相同.
                        BigDecimal showAmount = DynamicObjectUtils.getBigDecimal(docPayRecords.get(i), "showamount");
                        BigDecimal hasRefundAmount = DynamicObjectUtils.getBigDecimal(docPayRecords.get(i), "hasrefundamount");
                        BigDecimal hasNeedAmount = showAmount.add(hasRefundAmount); //剩余可退的金额
                        if (payAmount.compareTo(BigDecimal.ZERO) == 0) {  //已分配完
                            break;
                        }
                        if (hasNeedAmount.compareTo(BigDecimal.ZERO) > 0) { //更新该行的已退金额与本次已退标记。
                            BigDecimal rowRefundAmount = payAmount.abs().min(hasNeedAmount);
                            if (payAmount.abs().compareTo(hasNeedAmount) <= 0) {
                                payAmount = BigDecimal.ZERO;
                            } else {
                                payAmount = payAmount.add(hasNeedAmount);
                            }
                            if (!lstNoElectronicPayWay.contains(payWayId)) {
                                this.getModel().setValue("hasrefundamount", hasRefundAmount.subtract(rowRefundAmount), i);
                                this.getModel().setValue("isrefundedthistimes", Boolean.TRUE, i);
                            }
                        }
                    }
                }
            }
            this.getModel().setValue("returnpayway", callBackData.get("payway"), index);
            DynamicObject payWay = BusinessDataServiceHelper.loadSingle(payWayId, "ocdbd_paymode");
            this.getModel().setValue("paywaytype", SaleOrderHelper.getPayWayType(payWay), index);
            this.getModel().setValue("returntime", new Date(), index);
            BigDecimal needPayAmount = showNeedAmount.subtract(inputAmount);
            this.getModel().setValue("returncashamount", BigDecimal.ZERO);
            this.getModel().setValue("hasreturnamount", inputAmount, index);
            this.getModel().setValue("needpayamount", needPayAmount);
            this.getModel().setValue("returncurrency", 1, index);
            this.getModel().setValue("returnstatus", "1", index);
            setPaymentRecord(formShowParameter, index, callBackData, data);
            NotificationUtil.showDefaultSuccessNotification("退款成功", this.getView());
        } else {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(callBackCode).append(" ");
            if (payWayId.longValue() == 34L &&
                    StringUtils.isNotBlank(callBackData.getString("errorDesc"))) {
                errorMsg.append(callBackData.getString("errorDesc"));
            }
            if ((payWayId.longValue() == 35L
                    || payWayId.longValue() == 36L)
                    && StringUtils.isNotBlank(callBackData.getString("retMsg"))) {
                errorMsg.append(callBackData.getString("retMsg"));
            }
            this.getView().showTipNotification(errorMsg.toString());
        }
    }

    /**
     * 优惠券回调处理逻辑
     */
    private void couponClosedBack(DynamicObject dataEntity, Map<String, Object> data,
                                                   BigDecimal showNeedAmount) {
        // Returns early when there are no tickets or no pay way id. Otherwise each ticket is
        // booked as its own completed row through caseCustomPayBackClosedBack, with the ticket
        // number as the card number.
        DynamicObjectCollection ticketEntity = (DynamicObjectCollection) data.get("ticketid");
        if (CollectionUtils.isEmpty(ticketEntity)) {
            return;
        }
        long paywayid = CommonUtil.formatObejctToLong(data.get("payway"));
        if (paywayid <= 0) {
            return;
        }
        DynamicObject payWay = BusinessDataServiceHelper.loadSingle(paywayid, "ocdbd_paymode");
        for (DynamicObject ticketEntry : ticketEntity) {
            HashMap<String, Object> map = new HashMap<>(0);
            map.put("showamount", ticketEntry.getBigDecimal("payamount"));
            map.put("paycurrency", this.getModel().getValue("currency"));
            map.put("payflowid", ticketEntry.getLong("payflowid"));
            map.put("cardno", ticketEntry.getString("ticketnumber"));
            map.put("payway", payWay);
            map.put("srcpaywaytype", SaleOrderHelper.getPayWayType(payWay));
            map.put("srcreplacepaywayid", ticketEntry.getLong("srcreplacepaywayid"));
            map.put("paytime", TimeServiceHelper.now());
            caseCustomPayBackClosedBack(map, showNeedAmount);
        }
    }

    /**
     * 记录收退款流水
     *
     * @param index      退款记录序号
     * @param callBackData 付款回调实体
     */
    private void setPaymentRecord(FormShowParameter formShowParameter, int index, JSONObject callBackData, Map<String, Object> data) {
        // Saves one refund. The bill is reloaded, a PaymentRecord is built from the return row at
        // index, it is applied to a new finentity row through
        // SaleOrderHelper.updateSaleOrderAfterRefund, and the bill is saved.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection pays = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "returnpayrecords");
        if (CollectionUtils.isEmpty(pays)) {
            return;
        }
        Object saleOrderId = formShowParameter.getCustomParam("Id");
        DynamicObject saleReturnOrder = BusinessDataServiceHelper.loadSingle(saleOrderId, this.getView().getParentView().getEntityId());
        DynamicObject pay = pays.get(index);
        PaymentRecord paymentRecord = new PaymentRecord();
        paymentRecord.setPayFlowId(DynamicObjectUtils.getLong(pay, "srcpayflowid"));
        paymentRecord.setBillId(DynamicObjectUtil.getPkValue(saleReturnOrder));
        paymentRecord.setBillNo(DynamicObjectUtils.getString(saleReturnOrder, "billno"));
        paymentRecord.setPayWay(DynamicObjectUtils.getDynamicObject(pay, "returnpayway"));
        paymentRecord.setPayWayType(DynamicObjectUtils.getDynamicObject(pay, "paywaytype"));
        paymentRecord.setPayCurrency(DynamicObjectUtils.getDynamicObject(pay, "returncurrency"));
        paymentRecord.setPaytime(TimeServiceHelper.now());
        paymentRecord.setAmount(DynamicObjectUtils.getBigDecimal(pay, "hasreturnamount"));
        paymentRecord.setCardNo(DynamicObjectUtils.getString(pay, "retcardno"));
        // The bank exchange number starts as referNum. When trace is present it becomes the order
        // number, and rsv and then refer override the exchange number, with refer winning when
        // both exist. Without trace, the order number is the first non-empty of voucherNum,
        // traceNum, payNo, orderNo and invoiceNo.
        if (callBackData != null) {
            paymentRecord.setBankExchangeNo(callBackData.getString("referNum"));      //参考号
            if (StringUtils.isNotEmpty(callBackData.getString("trace"))) {
                paymentRecord.setOrderNo(callBackData.getString("trace"));
                if (StringUtils.isNotEmpty(callBackData.getString("rsv"))) {
                    paymentRecord.setBankExchangeNo(callBackData.getString("rsv"));  //交易流水号
                }
                if (StringUtils.isNotEmpty(callBackData.getString("refer"))) {
                    paymentRecord.setBankExchangeNo(callBackData.getString("refer"));  //交易流水号
                }
            } else if (StringUtils.isNotEmpty(callBackData.getString("voucherNum"))) {
                paymentRecord.setOrderNo(callBackData.getString("voucherNum"));  //交易流水号
            } else if (StringUtils.isNotEmpty(callBackData.getString("traceNum"))) {
                paymentRecord.setOrderNo(callBackData.getString("traceNum"));  //交易流水号
            } else if (StringUtils.isNotEmpty(callBackData.getString("payNo"))) {
                paymentRecord.setOrderNo(callBackData.getString("payNo"));//交易单号
            } else if (StringUtils.isNotEmpty(callBackData.getString("orderNo"))) {
                paymentRecord.setOrderNo(callBackData.getString("orderNo")); //三方订单号
            } else if (StringUtils.isNotEmpty(callBackData.getString("invoiceNo"))) {
                paymentRecord.setOrderNo(callBackData.getString("invoiceNo"));
            }
        }
        paymentRecord.setPayStatus("A");     //支付状态。
        DynamicObjectCollection finEntryEntity = saleReturnOrder.getDynamicObjectCollection("finentity");
        DynamicObject newFinEntity = finEntryEntity.addNew();
        SaleOrderHelper.updateSaleOrderAfterRefund(saleReturnOrder, newFinEntity, paymentRecord, data);
        SaveServiceHelper.save(new DynamicObject[]{saleReturnOrder});
    }
}
