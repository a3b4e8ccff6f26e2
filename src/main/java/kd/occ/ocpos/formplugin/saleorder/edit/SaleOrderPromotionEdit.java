/*
 * Drives the promotion entry of the retail order bill. Changing "execute" on a promotion row runs
 * executePromotion. For gift types PM-031, PM-006 and AMT_ITEM, checking it opens the
 * ocpos_promotesend modal. For PM-031, PM-006 and PM-020, clearing it strips that promotion's gift
 * rows and links. When the modal closes under ACTION_PROMOTESENDCLOSE, closedCallBack hands its
 * return data to sendGoodsClose. A list return makes sendGoodsClose insert the gift rows into
 * goodsentryentity and link them to their source goods through setSendGoodsPromoteEntry. A String
 * return unchecks the promotion row it names.
 */
package kd.occ.ocpos.formplugin.saleorder.edit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocpos.business.promotion.SaleorderPromotionHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.common.enums.GiftTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 零售单-促销表单插件类
 *
 **/
public class SaleOrderPromotionEdit extends AbstractBillPlugIn {

    /**
     * Action id set on the modal's close callback so closedCallBack can recognise that the gift
     * modal is the form closing.
     */
    private static final String ACTION_PROMOTESENDCLOSE="promotesendclose";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();

        // Only the "execute" field with a non-empty change set starts promotion handling.
        if(changeData != null && changeData.length > 0){
            if(StringUtils.equals(key,"execute")){
                this.executePromotion(e.getChangeSet());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // A modal closed without data leaves the bill as it is.
        if (ObjectUtils.isEmpty(returnData)){
            return;
        }
        String actionId = e.getActionId();
        if(ACTION_PROMOTESENDCLOSE.equals(actionId)){
            this.sendGoodsClose(returnData);
            DynamicObject dataEntity = getModel().getDataEntity(true);
            // Gift rows were just added, so the gift share amounts are recomputed before the goods
            // grid is refreshed.
            SaleOrderHelper.reCalcGiftShareAmount(dataEntity);
            this.getView().updateView("goodsentryentity");
        }
    }

    /**
     * 方法描述:操作单据体促销是否执行指令
     * @param changeData 改变数据
     * @return void
     */
    private void executePromotion(ChangeData[] changeData) {
        // Both entries are read from the live bill, so deletions and link removals below act on
        // the data the view shows.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection docGoodsEntry
                = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        DynamicObjectCollection docPromoteEntry
                = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "promotionentity");
        for (ChangeData itemData : changeData) {
            // Changes for which CommonUtil.checkChanged returns true are skipped.
            if (CommonUtil.checkChanged(itemData)){
                continue;
            }
            // With no promotion rows the whole method ends, and no recalculation runs.
            if (CollectionUtils.isEmpty(docPromoteEntry)){
                return;
            }

            // The change's row index addresses both the model fields and docPromoteEntry, so it is
            // taken as the promotion entry row index.
            int rowIndex = itemData.getRowIndex();
            long promoteId = CommonUtil.formatObejctToLong(this.getModel().getValue("promotionid", rowIndex));
            long promoteRuleId = CommonUtil.formatObejctToLong(this.getModel().getValue("promoteruleid", rowIndex));
            String promoteNo = String.valueOf(this.getModel().getValue("promotionnum", rowIndex));
            String promoteName = String.valueOf(this.getModel().getValue("promotionname", rowIndex));
            String promoteSeq = DynamicObjectUtils.getString(docPromoteEntry.get(rowIndex), "seq");
            String promoteGoodSeq = DynamicObjectUtils.getString(docPromoteEntry.get(rowIndex), "promotiongoodseq");
            boolean execute = CommonUtil.formatObjectToBoolean(this.getModel().getValue("execute", rowIndex));
            DynamicObject doPromoteType = (DynamicObject) this.getModel().getValue("promotiontype", rowIndex);
            String promoteType = DynamicObjectUtils.getString(doPromoteType, "number");

            if (execute){
                // A checked row without a promotion type or a positive promotion id is skipped,
                // with no recalculation for it.
                if (ObjectUtils.isEmpty(doPromoteType) || promoteId <= 0){
                    continue;
                }
                StringBuilder msg = new StringBuilder();
                // Exclusivity is checked for this promotion id. On failure any message is shown,
                // execute is reset to false and the method ends.
                boolean rlt = SaleorderPromotionHelper.checkTicketSexclusive(dataEntity, null, null, 0L, promoteId, msg);
                if (!rlt){
                    if (msg.length() > 0){
                        getView().showErrorNotification(msg.toString());
                    }
                    // The reset sits between beginInit and endInit so it is not handled again as a
                    // user change, and updateView then shows the unchecked box.
                    this.getView().getModel().beginInit();
                    this.getModel().setValue("execute", Boolean.FALSE, rowIndex);
                    this.getView().getModel().endInit();
                    this.getView().updateView("execute", rowIndex);
                    return;
                }

                // Gift promotions open the gift modal and return at once, so the recalculation at
                // the end of the loop does not run here. The closing modal's data drives the
                // follow-up work.
                if (StringUtils.equals(promoteType, "PM-031") ||
                        StringUtils.equals(promoteType, "PM-006") ||
                        StringUtils.equals(promoteType, PromotionEnum.AMT_ITEM.getPromoteType())) {
                    this.doFullAmtOrQtySendItem(promoteId, promoteRuleId, promoteNo, promoteName, promoteType,
                            promoteSeq, promoteGoodSeq);
                    return;
                }
            }else {
                /* 取消执行需把所有的赠品行都删除和原价行删除 */
                if (StringUtils.equals(promoteType, "PM-031") ||
                        StringUtils.equals(promoteType, "PM-006") ||
                        StringUtils.equals(promoteType, "PM-020")) {
                    // Gift rows of this promotion are the goods rows whose promoteseq equals the
                    // promotion row's seq and whose gifttype is PROMOTENEW, the value
                    // sendGoodsClose stamps on inserted gifts.
                    List<DynamicObject> lstPromGift = docGoodsEntry.stream()
                            .filter(x -> StringUtils.equals(x.getString("promoteseq"), promoteSeq)
                                    && StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue()))
                            .collect(Collectors.toList());
                    if (lstPromGift.size() > 0){
                        for (DynamicObject promGift : lstPromGift) {
                            // seq is 1-based and the row index is 0-based, so a gift with seq 4 is
                            // deleted at index 3.
                            int delRowIndex = DynamicObjectUtils.getInt(promGift, "seq") - 1;
                            this.getModel().deleteEntryRow("goodsentryentity", delRowIndex);
                        }
                    }
                    for (DynamicObject doGoodsEntry : docGoodsEntry) {
                        DynamicObjectCollection docPromote = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry, "salesorderpromote");
                        if (CollectionUtils.isEmpty(docPromote)){
                            continue;
                        }
                        // Every goods row drops the promotion detail lines whose promotionactid
                        // equals this promotion's id.
                        docPromote.removeIf(x -> DynamicObjectUtils.getLong(x, "promotionactid") == promoteId);
                    }
                    SaleOrderHelper.reCalcGiftShareAmount(dataEntity);
                }
            }
            // Reached for every handled change that did not return early. It reruns promotion
            // rules, shares point and ticket amounts, and refreshes both grids and the header
            // amounts.
            SaleorderPromotionHelper.executePromotionCalcRule(dataEntity);
            SaleOrderHelper.sharePointSendAmount(dataEntity);
            SaleOrderHelper.shareTicketSendAmount(dataEntity);
            this.getView().updateView("promotionentity");
            this.getView().updateView("goodsentryentity");
            CommonUtils.updateBaseInfoAmount(getView());
        }
    }

    /**
     * 方法描述:处理执行促销-满减/满量赠
     * @param promoteId 单据ID
     * @param promoteRuleId 促销规则ID
     * @param promoteNo  单据编号
     * @param promoteName  单据名称
     * @param promoteType  单据类型编码
     * @param promoteSeq  促销序号
     * @param goodsSeq  商品序号组
     * @return void
     */
    private void doFullAmtOrQtySendItem(long promoteId, long promoteRuleId,String promoteNo, String promoteName,
                                        String promoteType, String promoteSeq, String goodsSeq) {
        // Without a positive promotion id no modal is opened.
        if (promoteId > 0) {
            Map<String, Object> customParams = new HashMap<>(0);
            customParams.put("promotebillid", promoteId);
            customParams.put("promoteruleid", promoteRuleId);
            customParams.put("promotionnum", promoteNo);
            customParams.put("promotionname", promoteName);
            customParams.put("promotiontype", promoteType);
            customParams.put("promoteseq", promoteSeq);
            customParams.put("goodsseq", goodsSeq);

            /* 需要判断挂起的赠品行是否允许挂起 */
            boolean isAllowBook = true;
            DynamicObjectCollection entryEntities =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("goodsentryentity");
            if (!CollectionUtils.isEmpty(entryEntities)) {
                // Booking is allowed only when all goods rows whose seq is in the comma list have
                // isbook set. For goodsSeq "1,3" with row 1 booked and row 3 not, the result is
                // false. An empty entry, or no matching row, leaves it true.
                isAllowBook = entryEntities.stream().filter(p -> Arrays
                        .asList(goodsSeq.split(","))
                        .contains(DynamicObjectUtils.getString(p, "seq")))
                        .allMatch(p -> DynamicObjectUtils.getBoolean(p, "isbook"));
            }
            customParams.put("isallowbook", isAllowBook);

            // The gift modal opens in add-new mode with the promotion values as custom params. Its
            // close is routed back to closedCallBack by the callback action id.
            FormShowParameter parameter = FormShowUtils.openNewForm("",
                    "ocpos_promotesend", ShowType.Modal, OperationStatus.ADDNEW, customParams);
            parameter.setCloseCallBack(new CloseCallBack(this, ACTION_PROMOTESENDCLOSE));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 方法描述:回传赠品数据
     * @param returnData 回传数据
     * @return void
     */
    private void sendGoodsClose(Object returnData) {
        if (ObjectUtils.isEmpty(returnData)){
            return;
        }
        /* 分为两种数据类型:List<Map<String, Object>>,String */
        if(returnData instanceof List){
            // Promotion seq and type are taken from the first successful result that has them,
            // then reused for every later gift.
            String promoteSeq = null;
            String promoteType = null;
            List<Map<String, Object>> lstReturnMap = (List<Map<String, Object>>) returnData;

            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection entry =
                    bill.getDynamicObjectCollection("goodsentryentity");
            /* 要插入行先删除空行 */
            entry.removeIf(x -> ObjectUtils.isEmpty(x.get("goodsid")));

            // Field sets made while inserting gifts happen inside beginInit/endInit so they are
            // not handled as user edits.
            this.getModel().beginInit();
            for (Map<String, Object> returnMap : lstReturnMap) {
                String status = CommonUtil.formatStringToEmpty(returnMap.get("status"));
                // Only results with status SUCCESS become gift rows; the others are skipped.
                if (StringUtils.equals(status, "SUCCESS")){
                    int index = this.getModel().createNewEntryRow("goodsentryentity");
                    // The index from createNewEntryRow is used on the bill's own entry collection,
                    // which is the same data entity the model holds.
                    DynamicObject entryItem = entry.get(index);
                    int seq = DynamicObjectUtils.getInt(entryItem, "seq");
                    DynamicObject data = (DynamicObject) returnMap.get("data");
                    if (StringUtils.isEmpty(promoteSeq)){
                        promoteSeq = DynamicObjectUtils.getString(data, "promoteseq");
                    }
                    if (StringUtils.isEmpty(promoteType)){
                        promoteType = DynamicObjectUtils.getString(data, "promotiontype");
                    }

                    DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
                    for (IDataEntityProperty property : properties) {
                        String key = property.getName();
                        // Each row property that the returned data also has is copied, except
                        // "Id", so the new row keeps its own key.
                        if (DynamicObjectUtils.contain(data, key) && !StringUtils.equals(key, "Id")){
                            entryItem.set(key, data.get(key));
                        }
                        // After the copy in the same pass, salesperson, gift type and must-return
                        // quantity are overridden: the bill's saler, PROMOTENEW, and the gift's
                        // saleqty.
                        if (StringUtils.equals(key, "goodssaler")){
                            entryItem.set(key,  DynamicObjectUtils.getDynamicObject(bill, "saler"));
                        }
                        if (StringUtils.equals(key, "gifttype")){
                            entryItem.set("gifttype", GiftTypeEnum.PROMOTENEW.getValue());
                        }
                        if (StringUtils.equals(key, "mustretqty")){
                            BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(data, "saleqty");
                            entryItem.set("mustretqty", saleQty);
                        }
                    }
                    BigDecimal giftPrice = DynamicObjectUtils.getBigDecimal(data, "promotegiftprice");
                    BigDecimal giftValue = DynamicObjectUtils.getBigDecimal(data, "promotegiftvalue");
                    String goodsSeq = DynamicObjectUtils.getString(data, "goodsseq");

                    SaleOrderDeliveryInfoHelper.updatePriceAndAmount(this.getView(), bill, entryItem, index);

                    Object returnInfo = returnMap.get("salesorderdelivery");
                    // A list under salesorderdelivery selects the stock-aware delivery fill; any
                    // other value uses the plain delivery fill.
                    if (returnInfo instanceof List){
                        SaleOrderDeliveryInfoHelper.fillDeliveryDataAboutStock(this.getView(), data, entryItem, returnInfo);
                    }else {
                        SaleOrderDeliveryInfoHelper.fillDeliveryData(this.getView(), data, entryItem);
                    }

                    // The gift row's seq, captured before its fields were filled, is passed so the
                    // promotion detail lines can point at this gift row.
                    this.setSendGoodsPromoteEntry(bill, entry, goodsSeq, promoteType,
                            promoteSeq, entryItem, giftPrice,giftValue, seq);
                }
            }

            // Puts back one blank input row at the end of the goods entry.
            entry.addNew();
            this.getModel().endInit();

            this.getView().updateView("salesorderdelivery");
            this.getView().updateView("goodsentryentity");
            this.getView().updateView("promotionentity");
        }else if(returnData instanceof String){
            // A String return is the promotion row's seq, so "2" addresses row index 1.
            String promoteSeq = String.valueOf(returnData);
            int rowIndex = CommonUtil.formatObjectToInt(promoteSeq) - 1;

            // This set is not wrapped in beginInit, so propertyChanged handles it as an execute
            // change for that row.
            this.getView().getModel().setValue("execute", Boolean.FALSE, rowIndex);
        }
    }

    /**
     * 方法描述:处理赠品促销明细信息
     * @param bill 单据
     * @param entry 单据体
     * @param goodsSeq 商品序号
     * @param promoteType 促销类型
     * @param promoteSeq 促销序号
     * @param doSendGoodsEntry 赠品单据体
     * @param giftPrice 赠品价格
     * @param giftValue 赠品领券金额
     * @param seq 序号
     * @return void
     */
    private void setSendGoodsPromoteEntry(DynamicObject bill, DynamicObjectCollection entry, String goodsSeq,
                                          String promoteType, String promoteSeq, DynamicObject doSendGoodsEntry,
                                          BigDecimal giftPrice, BigDecimal giftValue, int seq) {
        // Without a promotion seq, or when no promotion row has that seq, no detail lines are
        // created.
        if (!StringUtils.isEmpty(promoteSeq)){
            DynamicObjectCollection docPromoteEntry = bill.getDynamicObjectCollection("promotionentity");
            if (CollectionUtils.isEmpty(docPromoteEntry)){
                return;
            }
            DynamicObject doPromoteEntry = docPromoteEntry.stream().filter(x ->
                    StringUtils.equals(DynamicObjectUtils.getString(x, "seq"), promoteSeq)).findFirst().orElse(null);
            if (ObjectUtils.isEmpty(doPromoteEntry)){
                return;
            }
            long promoteRuleId = DynamicObjectUtils.getLong(doPromoteEntry, "promoteruleid");
            String itemGroup = "";
            // The rule's item group is loaded only for a positive rule id; otherwise an empty
            // group is passed on.
            if (promoteRuleId > 0){
                DynamicObject doPromoteRule = BusinessDataServiceHelper.loadSingle(promoteRuleId, "ocdpm_promote_rule");
                itemGroup = DynamicObjectUtils.getString(doPromoteRule, "itemgroup");
            }

            String[] goodsSeqArray = goodsSeq.split(",");
            if (goodsSeqArray.length > 0){
                // Each seq in the comma list that matches a goods row gets one promotion detail
                // line for this gift. For goodsSeq "1,2", goods rows 1 and 2 each get one line
                // that refers to the same gift.
                for (String seqI : goodsSeqArray) {
                    DynamicObject doGoodsEntry = entry.stream().filter(x ->
                            StringUtils.equals(seqI, x.getString("seq"))).findFirst().orElse(null);
                    if (!ObjectUtils.isEmpty(doGoodsEntry)){
                        DynamicObject doGoods = DynamicObjectUtils.getDynamicObject(doSendGoodsEntry, "goodsid");
                        BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(doSendGoodsEntry, "saleqty");
                        BigDecimal retailPrice = DynamicObjectUtils.getBigDecimal(doSendGoodsEntry, "retailprice");
                        // The line carries the gift's goods, quantity and retail price, the gift
                        // price and value, the item group, the full goods seq list and the gift
                        // row's seq.
                        SaleorderPromotionHelper.createPromoteRow(promoteType, doGoodsEntry, doPromoteEntry,
                                null, null, doGoods, saleQty, retailPrice, giftPrice, giftValue, itemGroup, goodsSeq, seq);
                    }
                }
            }
        }
    }

}
