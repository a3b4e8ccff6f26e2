/*
 * Builds and runs the gift-distribution dialog that a sales order opens for a promotion. On
 * creation it reads the promotion bill, rule, type and selected goods sequence numbers from the
 * custom parameters and picks the rule or rules that apply. It adds one "entryentity" row per gift
 * item, defaulting units, quantity, stock organisation, warehouse, owner, delivery info and gift
 * value from the parent order. Edits to organisation, warehouse, distribution mode and delivery
 * flag cascade through propertyChanged, and the "matchinv" operation checks inventory for the
 * current row. On OK the selected rows are validated and returned to the parent view as maps; a
 * cancelled close returns the promotion sequence string instead.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormRuleUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.promotion.SaleorderPromotionHelper;
import kd.occ.ocpos.business.saleorder.SaleAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.saleorder.InventoryUtils;
import kd.occ.ocpos.common.saleorder.UnitTransferUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this plugin to the
 * inventory organisation and ERP warehouse lookups, whose filters beforeF7Select then narrows.
 */
public class PromoteSendPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Fills the gift grid once, when the dialog's data is created. It reads the parent sales order
     * and the promotion inputs, chooses the rule or rules to run, and calls createNewSendEntity
     * for each. Rows are added straight to the data entity, so form rules are raised row by row at
     * the end.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 固定操作列
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // Only pins the operation column when the grid control exists; a missing control is
        // skipped rather than cast.
        Optional.ofNullable(entryGrid).ifPresent(g -> g.setColumnProperty("operationcolumnap", "isFixed", true));

        // The parent view's model holds the sales order; every default on a new gift row is taken
        // from it.
        DynamicObject doBill = this.getView().getParentView().getModel().getDataEntity(true);
        FormShowParameter frmShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = frmShowParameter.getCustomParams();
        // Bill and rule ids arrive as loose objects in the custom params and are converted to
        // long, so non-positive values act as "not given" in the checks below.
        long promoteBillId = CommonUtil.formatObejctToLong(customParams.get("promotebillid"));
        long promoteRuleId = CommonUtil.formatObejctToLong(customParams.get("promoteruleid"));
        // 当前界面的商品序号
        String goodsSeq = CommonUtil.formatStringToEmpty(customParams.get("goodsseq"));
        // When the caller passes no "isallowbook" parameter, booking is treated as allowed.
        boolean isAllowBook = CommonUtil.formatObjectToBoolean(customParams.getOrDefault("isallowbook", Boolean.TRUE));
        // 若商品序号为空，不处理任何逻辑
        if (StringUtils.isEmpty(goodsSeq)) {
            return;
        }
        // Without a promotion bill id or a parent order there is nothing to generate rows from.
        if (promoteBillId <= 0 || ObjectUtils.isEmpty(doBill)) {
            return;
        }
        // 商品信息
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(doBill, "goodsentryentity");
        if (CollectionUtils.isEmpty(docGoodsEntry)) {
            return;
        }
        // 促销单
        DynamicObject doPromote = BusinessDataServiceHelper.loadSingle(promoteBillId, "ocdpm_promote");
        DynamicObject branch = DynamicObjectUtils.getDynamicObject(doBill, "salebranchid");
        //库存分配的默认值
        DynamicObject stock = InventoryUtils.getDefaultChannelStock(branch);
        DynamicObject stockOrg = DynamicObjectUtils.getDynamicObject(stock, "erpstockorgid");
        DynamicObject erpStock = DynamicObjectUtils.getDynamicObject(stock, "erpwarehouseid");
        DynamicObject defOwner = InventoryUtils.getDefaultOwner(DynamicObjectUtils.getPkValue(stockOrg));
        // A fixed inventory status record is loaded once here and copied onto every new gift row.
        DynamicObject invStatus = BusinessDataServiceHelper.loadSingle(691928582720825344L, "bd_invstatus");
        // 赠送商品列表
        DynamicObjectCollection docSendEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // 促销类型
        String promoteType = (String) frmShowParameter.getCustomParam("promotiontype");
        // 促销规则
        DynamicObject doPromoteRule = null;
        if (promoteRuleId > 0) {
            doPromoteRule = BusinessDataServiceHelper.loadSingle(promoteRuleId, "ocdpm_promote_rule");
        }
        // 序号
        String[] goodsSeqArray = goodsSeq.split(",");
        // 有多档位的促销，按商品匹配规则
        if (!PromotionEnum.noLadPromotion().contains(promoteType)) {
            // Passed to every getPromoteRule call in this method, so whatever the helper stores in
            // it is shared across the per-line matches below.
            Map<String, BigDecimal> mapQtyAmount = new HashMap<>(0);
            // 促销组合商品的规则
            String itemGroup = DynamicObjectUtils.getString(doPromoteRule, "itemgroup");
            // itemgroup为1表示批量
            if (StringUtils.equals(itemGroup, "1")) {
                // 批量的话，需要按照勾选的每个商品去匹配规则
                List<String> lstExeSeq = new ArrayList<>(0);
                // Each selected seq is resolved to its order line, and getSameGoodsList widens it
                // to the group of lines that run the rule together. Groups are keyed by their
                // joined seq string, so for selection "1,2" where both lines yield group "1,2",
                // rows are created only once. The matched rule is passed back into the next
                // getPromoteRule call.
                for (String seq : goodsSeqArray) {
                    DynamicObject doGoodsEntry = docGoodsEntry.stream()
                            .filter(x -> StringUtils.equals(seq, x.getString("seq"))).findFirst().orElse(null);
                    if (ObjectUtils.isEmpty(doGoodsEntry)) {
                        continue;
                    }
                    // 获取匹配的商品所组合的一个要执行的商品列表
                    List<DynamicObject> lstGoodsEntry = SaleorderPromotionHelper.getSameGoodsList(
                            doGoodsEntry, goodsSeqArray, docGoodsEntry);
                    // 需要执行的商品序号，逗号隔开的字符串
                    String exeGoodsSeq = StringUtils.join(lstGoodsEntry.stream()
                            .map(x -> DynamicObjectUtils.getString(x, "seq")).toArray(), ",");
                    // 需要执行的商品名称，逗号隔开的字符串
                    String exeGoodsName = StringUtils.join(lstGoodsEntry.stream()
                            .map(x -> DynamicObjectUtils.getString(DynamicObjectUtils
                                    .getDynamicObject(x, "goodsid"), "name")).toArray(), ",");
                    // 相同的商品组合只执行一次
                    if (!lstExeSeq.contains(exeGoodsSeq)) {
                        // 记录
                        lstExeSeq.add(exeGoodsSeq);
                        // doGoodsEntry为当前促销行对应的商品记录
                        doPromoteRule = SaleorderPromotionHelper.getPromoteRule(doPromote,
                                promoteType, doPromoteRule, doGoodsEntry, docGoodsEntry, goodsSeqArray, mapQtyAmount);
                        // 根据下发的促销规则、商品、赠品、促销商品创建出一个新的赠品配送明细
                        createNewSendEntity(doBill, doPromoteRule, docSendEntry, branch,
                                exeGoodsSeq, exeGoodsName, stock, stockOrg, erpStock, defOwner, invStatus,
                                isAllowBook, promoteType);
                    }
                }
            } else {
                // Non-batch mode runs one rule for all selected lines, so no single goods line is
                // passed to the matcher (null) and the names of all selected lines are shown.
                String goodsName = getGoodsName(goodsSeqArray, docGoodsEntry);
                // 获取能够执行的规则
                doPromoteRule = SaleorderPromotionHelper.getPromoteRule(doPromote,
                        promoteType, doPromoteRule, null, docGoodsEntry, goodsSeqArray, mapQtyAmount);
                // 根据下发的促销规则、商品、赠品、促销商品创建出一个新的赠品配送明细
                createNewSendEntity(doBill, doPromoteRule, docSendEntry, branch,
                        goodsSeq, goodsName, stock, stockOrg, erpStock, defOwner, invStatus, isAllowBook, promoteType);
            }
        } else {
            // Every rule of the bill is loaded with all of its fields, and each rule adds its own
            // gift rows labelled with the same goods sequence and names.
            String goodsName = getGoodsName(goodsSeqArray, docGoodsEntry);
            DynamicObject[] docPromoteRule = queryPromoteRule(promoteBillId);
            if (docPromoteRule != null && docPromoteRule.length > 0) {
                for (DynamicObject doPromRule : docPromoteRule) {
                    // 根据下发的促销规则、商品、赠品、促销商品创建出一个新的赠品配送明细
                    createNewSendEntity(doBill, doPromRule, docSendEntry, branch,
                            goodsSeq, goodsName, stock, stockOrg, erpStock, defOwner, invStatus, isAllowBook, promoteType);
                }
            }
        }

        // 后台创建的明细需要逐行重新触发界面规则
        for (int i = 0; i < docSendEntry.getRowCount(); i++) {
            // Rows added with addNew raise no model events, so the rules tied to "materielid" are
            // fired by hand for each row, passing its material id and row index.
            long materialId = DynamicObjectUtils.getPkValue(docSendEntry.get(i), "materielid");
            FormRuleUtils.raiseFormRules(getView(), docSendEntry.get(i), "materielid", null, materialId, i);
        }
        // Refreshes the grid so the rows built in the data entity show up in the view.
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject doBill = this.getView().getParentView().getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getPkValue(doBill, "basebilltype");
        // 预定不允许修改预计提单时间、是否预约，不可选中
        // 单据类型，预定
        if (billTypeId == BillTypeEnum.RESERVE.getId()) {
            DynamicObjectCollection docSendEntry = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            // Only the rows that exist at bind time are locked; the loop stops at the entry's
            // current row count.
            int rowCount = docSendEntry.getRowCount();
            for (int i = 0; i < rowCount; i++) {
                // 预定单不允许修改是否预约
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"isbook"});
                // 预定不允许修改预计提单时间
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"expecttakeorderdate"});
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button routes to click(); both lookup fields route their F7 events to
        // beforeF7Select.
        Button btnOk = this.getView().getControl("btnok");
        btnOk.addClickListener(this);

        BasedataEdit bInventoryOrg = this.getView().getControl("inventoryorgid");
        bInventoryOrg.addBeforeF7SelectListener(this);
        BasedataEdit bErpStock = this.getView().getControl("erpstockid");
        bErpStock.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        DynamicObjectCollection sendGoodsEntities = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        // 确定
        if (StringUtils.equals(source.getKey(), "btnok")) {
            // 赠送界面，选中多行
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
            // Row indexes come from the grid selection and index directly into the entry
            // collection.
            int[] selRow = entryGrid.getSelectRows();
            // Stops before any field checks when any promotion group has more rows selected than
            // its pick count allows.
            boolean isCheckData = checkData(selRow, sendGoodsEntities);
            if (!isCheckData) {
                return;
            }
            // 需要返回的数据
            ArrayList<DynamicObject> selGoodsRow = new ArrayList<>(0);
            // 选中行数不为0。
            if (selRow.length > 0 && !CollectionUtils.isEmpty(sendGoodsEntities)) {
                List<String> lstErrMsg = new ArrayList<>();
                List<String> lstSeq = new ArrayList<>(); // 没有赠品价值的序号
                // rowIndex:选中的每一行
                for (int rowIndex : selRow) {
                    // 是否正确
                    boolean isRight = true;
                    DynamicObject sendGoodsEntity = sendGoodsEntities.get(rowIndex);
                    String seq = DynamicObjectUtils.getString(sendGoodsEntity, "seq");
                    // 库存类型不能为空
                    DynamicObject invType = DynamicObjectUtils.getDynamicObject(sendGoodsEntity, "channelstocktypeid");
                    // Stock type is required on every selected row, delivered or not.
                    if (invType == null) {
                        lstErrMsg.add(String.format("赠品列表第%s行，库存类型不能为空。", seq));
                        isRight = false;
                    }
                    // 配送模式不能为空
                    DynamicObject mode = DynamicObjectUtils.getDynamicObject(sendGoodsEntity, "distributionmode");
                    if (mode == null) {
                        lstErrMsg.add(String.format("赠品列表第%s行，配送模式不能为空。", seq));
                        isRight = false;
                    }
                    // 配送时间不能为空
                    boolean isDelivery = DynamicObjectUtils.getBoolean(sendGoodsEntity, "isdelivery");
                    Date deliveryTime = DynamicObjectUtils.getDate(sendGoodsEntity, "deliverytime");
                    // A delivery time is required only when the row is marked for delivery;
                    // self-pickup rows may leave it empty.
                    if (isDelivery && ObjectUtils.isEmpty(deliveryTime)) {
                        lstErrMsg.add(String.format("赠品列表第%s行，配送商品必须录入配送时间。", seq));
                        isRight = false;
                    }
                    // Only rows without errors are collected. Among those, rows whose gift value
                    // is exactly zero have their seq recorded for the parameter check further
                    // down.
                    if (isRight) {
                        // 赠品价值
                        BigDecimal promoteGiftValue = DynamicObjectUtils.getBigDecimal(
                                sendGoodsEntity, "promotegiftvalue");
                        // 没有赠品价值
                        if (promoteGiftValue.compareTo(BigDecimal.ZERO) == 0) {
                            lstSeq.add(seq);
                        }
                        selGoodsRow.add(sendGoodsEntities.get(rowIndex));
                    }
                }
                // 检测未通过
                if (!CollectionUtils.isEmpty(lstErrMsg)) {
                    int size = lstErrMsg.size();
                    if (size == 1) {
                        NotificationUtil.showDefaultTipNotify(lstErrMsg.get(0), this.getView());
                    } else if (size > 1) {
                        FormShowParameter parameter = FormShowUtils.showOperationResult(lstErrMsg);
                        this.getView().showForm(parameter);
                    }
                    return;
                }
                // Passing false means the delivery lookup only stores its JSON result in each
                // row's "data" field and does not rewrite the row's mode, organisation or
                // warehouse.
                boolean isSuccess = checkInventoryInfoWithDelivery(selGoodsRow, false);
                if (!isSuccess) {
                    this.getView().showMessage("未匹配到所选商品的库存共享规则。");
                    return;
                }
                // The inventory check shows its own message when stock is short, so a false result
                // here simply ends the action.
                isSuccess = checkInventoryInfoWithoutDelivery(selGoodsRow, false);
                if (isSuccess) {
                    if (!CollectionUtils.isEmpty(lstSeq)) {
                        // 存在无赠品价值的赠品，按参数控制是否继续
                        boolean isNext = noGiftValueControlJudge(lstSeq, "nogiftvaluecontrol");
                        if (!isNext) {
                            return;
                        }
                    }
                    // Return data is set before closing so beforeClosed sees it and does not
                    // replace it with the promotion sequence string.
                    this.getView().setReturnData(Boolean.TRUE);
                    // 将选中的单据行传递到父界面
                    returnToParent(selGoodsRow);
                }
            } else {
                this.getView().showMessage("请勾选赠送商品。");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (StringUtils.equals(e.getOperateKey(), "matchinv")) {
            DynamicObjectCollection sendGoodsEntities = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
            int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
            // 选中行
            int[] selRows = entryGrid.getSelectRows();
            // 当前行未被选中则不处理
            if (Arrays.stream(selRows).noneMatch(x -> x == rowIndex)) {
                return;
            }
            // The selection is narrowed to the current row alone before the group limit check, so
            // the limit is tested for that one row.
            selRows = new int[]{rowIndex};
            boolean isCheckData = checkData(selRows, sendGoodsEntities);
            if (!isCheckData) {
                return;
            }
            // 需要返回的数据
            ArrayList<DynamicObject> selGoodsRow = new ArrayList<>(0);
            // 数据不为空
            if (!CollectionUtils.isEmpty(sendGoodsEntities)) {
                List<String> lstErrMsg = new ArrayList<>();
                List<String> lstSeq = new ArrayList<>(); // 没有赠品价值的序号
                boolean isRight = true;
                boolean isDelivery = false;
                DynamicObject sendGoodsEntity = sendGoodsEntities.get(rowIndex);
                String seq = DynamicObjectUtils.getString(sendGoodsEntity, "seq");
                // 库存类型不能为空
                DynamicObject invType = DynamicObjectUtils.getDynamicObject(sendGoodsEntity, "channelstocktypeid");
                // Only the stock type is required here; distribution mode and delivery time are
                // not checked by this operation.
                if (invType == null) {
                    lstErrMsg.add(String.format("赠品列表第%s行，库存类型不能为空。", seq));
                    isRight = false;
                }
                if (isRight) {
                    // 赠品价值
                    BigDecimal promoteGiftValue = DynamicObjectUtils.getBigDecimal(
                            sendGoodsEntity, "promotegiftvalue");
                    // 没有赠品价值
                    if (promoteGiftValue.compareTo(BigDecimal.ZERO) == 0) {
                        lstSeq.add(seq);
                    }
                    DynamicObject sendGoodsEntry = sendGoodsEntities.get(rowIndex);
                    isDelivery = DynamicObjectUtils
                            .getBoolean(sendGoodsEntry, "isdelivery");
                    selGoodsRow.add(sendGoodsEntry);
                }
                // 检测未通过
                if (!CollectionUtils.isEmpty(lstErrMsg)) {
                    int size = lstErrMsg.size();
                    if (size == 1) {
                        NotificationUtil.showDefaultTipNotify(lstErrMsg.get(0), this.getView());
                    } else if (size > 1) {
                        FormShowParameter parameter = FormShowUtils.showOperationResult(lstErrMsg);
                        this.getView().showForm(parameter);
                    }
                    return;
                }
                boolean isSuccess;
                // A delivered row goes only through the delivery-rule lookup and a non-delivered
                // row only through the inventory query; both pass true so the looked-up fields are
                // written onto the row.
                if (isDelivery) {
                    isSuccess = checkInventoryInfoWithDelivery(selGoodsRow, true);
                    if (!isSuccess) {
                        this.getView().showMessage("未匹配到所选商品的库存共享规则。");
                        return;
                    }
                } else {
                    isSuccess = checkInventoryInfoWithoutDelivery(selGoodsRow, true);
                }
                if (isSuccess && !CollectionUtils.isEmpty(lstSeq)) {
                    // 存在无赠品价值的赠品，按参数控制提示
                    noGiftValueControlJudge(lstSeq, "ispromgiftdistrule");
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (StringUtils.equals(e.getCallBackId(), "nogiftvaluecontrol")) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
                int[] selRow = entryGrid.getSelectRows();
                // 需要返回的数据
                ArrayList<DynamicObject> selGoodsRow = new ArrayList<>(0);
                for (int index : selRow) {
                    DynamicObject giftEntity = this.getModel().getEntryRowEntity("entryentity", index);
                    // Rows that the model cannot supply for an index are dropped; when none
                    // remain, nothing is returned and the dialog stays open.
                    if (giftEntity != null) {
                        selGoodsRow.add(giftEntity);
                    }
                }
                if (!CollectionUtils.isEmpty(selGoodsRow)) {
                    this.getView().setReturnData(Boolean.TRUE);
                    returnToParent(selGoodsRow);
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObjectCollection docSendGoodsEntry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(docSendGoodsEntry)
                && ObjectUtils.isEmpty(this.getView().getReturnData())) {
            String promoteSeq = DynamicObjectUtils.getString(docSendGoodsEntry.get(0), "promoteseq");
            this.getView().returnDataToParent(promoteSeq );
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        QFilter filter;
        String key = e.getProperty().getName();
        // 赠送商品列表
        DynamicObjectCollection docSendEntry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(docSendEntry)) {
            return;
        }
        // The event's row index selects the gift row whose inventory organisation bounds the
        // warehouse list.
        DynamicObject dataEntity = docSendEntry.get(e.getRow());
        switch (key) {
            case "inventoryorgid":
                filter = getInvOrgFilter();
                break;
            case "erpstockid":
                filter = getErpStockFilter(dataEntity);
                break;
            default:
                filter = null;
                break;
        }
        F7Utils.addCustomF7Filter(e, filter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        // Only the first change in the set is handled, and its row index locates the edited gift
        // row.
        ChangeData changeData = changeSet[0];
        // Changes for which CommonUtil.checkChanged returns true are ignored.
        if (CommonUtil.checkChanged(changeData)) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        DynamicObjectCollection docSendEntry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        // 没有数据，退出
        if (CollectionUtils.isEmpty(docSendEntry)) {
            return;
        }
        DynamicObject doSendEntry = docSendEntry.get(rowIndex);
        String key = e.getProperty().getName();
        switch (key) {
            case "inventoryorgid": // 库存组织
                stockOrgChanged(doSendEntry, rowIndex);
                break;
            case "erpstockid": // ERP仓库
                stockChanged(doSendEntry, rowIndex);
                break;
            case "distributionmode": // 配送模式
                // 配送模式
                long deliveryModeId = DynamicObjectUtils.getPkValue(doSendEntry, "distributionmode");
                // 是否配送
                Boolean isDelivery = isDelivery(deliveryModeId);
                // beginInit/endInit keep this write from raising the isdelivery change, which would
                // replace the chosen mode with the default one.
                this.getModel().beginInit();
                this.getModel().setValue("isdelivery", isDelivery, rowIndex);
                this.getModel().endInit();
                this.getView().updateView("isdelivery", rowIndex);
                // 清空配送时间，并设置是否可编辑
                this.getModel().setValue("deliverytime", null, rowIndex);
                this.getView().setEnable(isDelivery, rowIndex, "deliverytime");
                break;
            case "isdelivery":// 是否配送
                // Passing the real row index makes updateModeWithoutRule write the default mode
                // through the model, so the screen updates too.
                updateModeWithoutRule(doSendEntry, rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 根据下发的促销规则、商品、赠品、促销商品创建出一个新的赠品配送明细
     *
     * @param dataEntity    订单信息
     * @param doPromoteRule 促销规则
     * @param docSendEntry  赠送配送界面的分配明细列表
     * @param branch        渠道
     * @param goodsSeq      执行促销的商品序号
     * @param goodsName     执行商品名称
     * @param stock         默认的库存分配
     * @param stockOrg      库存组织
     * @param erpStock      默认仓库
     * @param defOwner      默认货主
     * @param invStatus     默认库存状态
     * @param isAllowBook   促销是否允许预定
     * @param promoteType   促销类型
     */
    private void createNewSendEntity(DynamicObject dataEntity, DynamicObject doPromoteRule,
                                     DynamicObjectCollection docSendEntry, DynamicObject branch,
                                     String goodsSeq, String goodsName,
                                     DynamicObject stock, DynamicObject stockOrg, DynamicObject erpStock,
                                     DynamicObject defOwner, DynamicObject invStatus,
                                     boolean isAllowBook, String promoteType) {
        // 促销商品组
        DynamicObjectCollection docGroupEntry = DynamicObjectUtils.getDynamicObjectCollection(doPromoteRule, "groupentry");
        // 订单商品明细
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        // 分组序号
        String groupSeqNo = DynamicObjectUtils.getString(doPromoteRule, "seqno");
        // 有促销组
        if (!CollectionUtils.isEmpty(docGroupEntry)) {
            // Each group entry's sub-gifts become rows labelled with that group's number, total
            // count and pick count. The group number is the group code joined with the rule's
            // seqno, for example "A" and "2" give "A2", so gifts from different rules that share a
            // code stay apart in checkData.
            for (DynamicObject doGroupEntry : docGroupEntry) {
                // 组号
                String groupNo = DynamicObjectUtils.getString(doGroupEntry, "ggroupno") + groupSeqNo;
                // 总件数
                BigDecimal sumQty = DynamicObjectUtils.getBigDecimal(doGroupEntry, "gsumitemqty");
                // 选几
                int pickQty = DynamicObjectUtils.getInt(doGroupEntry, "gpickqty");
                // 子赠品明细
                DynamicObjectCollection docSubItemEntry = DynamicObjectUtils.getDynamicObjectCollection(
                        doGroupEntry, "subgiftitementry");
                // A group with no sub-gift entries adds no rows.
                if (CollectionUtils.isEmpty(docSubItemEntry)) {
                    continue;
                }
                // 遍历子赠品明细
                for (DynamicObject doSubItemEntry : docSubItemEntry) {
                    // 创建出一个新的赠品配送明细
                    DynamicObject doSendEntry = docSendEntry.addNew();
                    // 赠品
                    DynamicObject doSendGoods = DynamicObjectUtils.getDynamicObject(doSubItemEntry, "subgitemid");
                    // 条码
                    DynamicObject doBarCode = DynamicObjectUtils.getDynamicObject(doSubItemEntry, "subgbarcodeid");
                    // 品牌
                    DynamicObject doBrand = DynamicObjectUtils.getDynamicObject(doSubItemEntry, "subgbrandid");
                    // 商品类别
                    DynamicObject doGoodsClass = DynamicObjectUtils.getDynamicObject(doSubItemEntry, "subgitemclassid");
                    // 赠送数
                    BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(doSubItemEntry, "subitemqty");
                    // 库存类型
                    DynamicObject invType = DynamicObjectUtils.getDynamicObject(doSubItemEntry, "subgdeliverystocktype");
                    // 配送模式
                    DynamicObject distributionMode = DynamicObjectUtils.getDynamicObject(doSubItemEntry, "subgdeliverymode");
                    //根据新增的赠品配送明细中，获得的赠品、条码、品牌、品类，赠送数量设置赠品配送明细中对应的赠品相关属性。
                    setPromoteFields(doSendEntry, sumQty, pickQty, groupNo, doSendGoods, doBarCode);

                    DynamicObject doGoods = DynamicObjectUtils.getDynamicObject(doSendEntry, "goodsid");
                    setGoodsFields(doGoods, doSendEntry, doBrand, doGoodsClass, saleQty, goodsSeq, goodsName,
                            isAllowBook, doPromoteRule, promoteType, docGoodsEntry);
                    // 取计算后的赠品数量
                    saleQty = DynamicObjectUtils.getBigDecimal(doSendEntry, "saleqty");
                    // 多单位数量换算
                    UnitTransferUtils.updateMultiQuantities(getView(), doSendEntry, saleQty);

                    // Runs after setGoodsFields, so the delivery flag derived from the rule's
                    // distribution mode overwrites the one copied from the goods record.
                    setInventoryFields(doSendEntry, invType, distributionMode, stockOrg, defOwner, branch,
                            stock, erpStock, invStatus);
                    setDeliveryInfo(goodsSeq, doSendEntry);
                    // 赠品价值
                    updateGiftValue(dataEntity, doSendEntry);
                    // 无规则需要校验是否配送
                    updateModeWithoutRule(doSendEntry, -1);
                }
            }
        } else {
            // 组号
            String groupNo = DynamicObjectUtils.getString(doPromoteRule, "groupno") + groupSeqNo;
            // 总件数
            BigDecimal sumQty = DynamicObjectUtils.getBigDecimal(doPromoteRule, "sumitemqty");
            // 选几
            int pickQty = DynamicObjectUtils.getInt(doPromoteRule, "pickqty");
            // 赠品明细
            DynamicObjectCollection docGiftItemEntry = DynamicObjectUtils.getDynamicObjectCollection(
                    doPromoteRule, "giftitementry");
            // 赠品明细为空
            if (CollectionUtils.isEmpty(docGiftItemEntry)) {
                // A rule with neither group entries nor gift entries adds no rows.
                return;
            }
            // 给每个赠品生成一个新的分配明细
            for (DynamicObject doGiftItemEntry : docGiftItemEntry) {
                // 创建出一个新的赠品配送明细
                DynamicObject doSendEntry = docSendEntry.addNew();
                // 赠品
                DynamicObject doSendGoods = DynamicObjectUtils.getDynamicObject(doGiftItemEntry, "gitemid");
                // 条码
                DynamicObject doBarCode = DynamicObjectUtils.getDynamicObject(doGiftItemEntry, "gbarcodeid");
                // 品牌
                DynamicObject doBrand = DynamicObjectUtils.getDynamicObject(doGiftItemEntry, "gbrandid");
                // 商品类别
                DynamicObject doGoodsClass = DynamicObjectUtils.getDynamicObject(doGiftItemEntry, "gitemclassid");
                // 赠送数
                BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(doGiftItemEntry, "itemqty");
                // 库存类型
                DynamicObject invType = DynamicObjectUtils.getDynamicObject(doGiftItemEntry, "gdeliverystocktype");
                // 配送模式
                DynamicObject distributionMode = DynamicObjectUtils.getDynamicObject(doGiftItemEntry, "gdeliverymode");
                //根据新增的赠品配送明细中，获得的赠品、条码、品牌、品类，赠送数量设置赠品配送明细中对应的赠品相关属性。
                setPromoteFields(doSendEntry, sumQty, pickQty, groupNo, doSendGoods, doBarCode);

                DynamicObject doGoods = DynamicObjectUtils.getDynamicObject(doSendEntry, "goodsid");
                setGoodsFields(doGoods, doSendEntry, doBrand, doGoodsClass, saleQty, goodsSeq, goodsName,
                        isAllowBook, doPromoteRule, promoteType, docGoodsEntry);
                // 取计算后的赠品数量
                saleQty = DynamicObjectUtils.getBigDecimal(doSendEntry, "saleqty");
                // 多单位数量换算
                UnitTransferUtils.updateMultiQuantities(getView(), doSendEntry, saleQty);
                setInventoryFields(doSendEntry, invType, distributionMode, stockOrg,
                        defOwner, branch, stock, erpStock, invStatus);
                // 设置配送信息
                setDeliveryInfo(goodsSeq, doSendEntry);
                // 赠品价值
                updateGiftValue(dataEntity, doSendEntry);
                // 无规则需要校验是否配送
                updateModeWithoutRule(doSendEntry, -1);
            }
        }
    }


    /**
     * 赠品价值
     */
    private void updateGiftValue(DynamicObject dataEntity, DynamicObject doSendEntry) {
        // 初始化赠品价格
        BigDecimal giftPrice = SaleAmountHelper.getGiftPrice(dataEntity, doSendEntry, true);
        // The price comes from SaleAmountHelper.getGiftPrice for this order and row; it is stored
        // so the row shows both the unit price and the total.
        doSendEntry.set("promotegiftprice", giftPrice);
        // 赠品数
        BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(doSendEntry, "saleqty");
        // 赠品价值 = 赠品价格 * 赠品数
        doSendEntry.set("promotegiftvalue", giftPrice.multiply(saleQty));
    }

    /**
     * 根据新增的赠品配送明细中，获得的赠品、条码、品牌、品类，赠送数量设置赠品配送明细中对应的赠品相关属性。
     *
     * @param doSendEntry 赠送信息
     * @param sumQty      总件数（组合要赠送的商品总数）
     * @param pickQty     选几（从促销规则中取得的）
     * @param groupNo     组号
     * @param doGoods     赠品
     * @param doBarCode   条码
     */
    private void setPromoteFields(DynamicObject doSendEntry, BigDecimal sumQty, int pickQty,
                                  String groupNo, DynamicObject doGoods, DynamicObject doBarCode) {
        // 获取当前促销的信息
        FormShowParameter frmShowParameter = this.getView().getFormShowParameter();
        // These four custom parameters must be present, because toString is called on each without
        // a null check.
        String promoteNo = frmShowParameter.getCustomParam("promotionnum").toString();
        String promoteName = frmShowParameter.getCustomParam("promotionname").toString();
        String promoteSeq = frmShowParameter.getCustomParam("promoteseq").toString();
        String promoteType = frmShowParameter.getCustomParam("promotiontype").toString();
        // 促销
        doSendEntry.set("promotionnum", promoteNo);
        doSendEntry.set("promotionname", promoteName);
        doSendEntry.set("promoteseq", promoteSeq);
        doSendEntry.set("promotiontype", promoteType);
        // 选中类型
        String selectType = CommonUtil.formatObjectToInt(sumQty) + "选" + pickQty;
        doSendEntry.set("selecttype", selectType);
        // 促销组合规则
        doSendEntry.set("groupno", groupNo);
        doSendEntry.set("sumitemqty", sumQty);
        // The pick count stored here is the limit that checkData compares against the number of
        // selected rows in the group.
        doSendEntry.set("pickqty", pickQty);
        // 赠品
        doSendEntry.set("goodsid", doGoods);
        // 商品条码基础资料
        doSendEntry.set("barcode", doBarCode);
    }

    /**
     * 根据新增的赠品配送明细中，获得的赠品，查询出对应赠品档案的信息。
     * 基本单位，单位，辅助单位，销售单位，操作模式（0 联营 1 自营），辅助属性，是否配送
     *
     * @param doGoods    赠品档案的信息
     * @param doSendEntry    赠品配送明细
     * @param isAllowBook 是否允许预定
     */
    private void setGoodsFields(DynamicObject doGoods, DynamicObject doSendEntry,
                                DynamicObject brand, DynamicObject goodsClass, BigDecimal saleQty,
                                String goodsSeq, String goodsName, boolean isAllowBook,
                                DynamicObject doPromoteRule, String promoteType,
                                DynamicObjectCollection docGoodsEntry
    ) {
        // 品牌
        doSendEntry.set("brand", brand);
        // The goods sequence string and names are copied onto each gift row, so setDeliveryInfo
        // and returned rows can tell which order lines triggered the gift.
        doSendEntry.set("goodsseq", goodsSeq);
        doSendEntry.set("goodsname", goodsName);
        // 商品类别
        doSendEntry.set("goodsclass", goodsClass);
        // 销售单位
        long saleUnitId = DynamicObjectUtils.getPkValue(doGoods, "saleunit");
        // Each unit record is loaded only when the goods record gives a positive id; otherwise the
        // row's unit field is left as it was.
        if (saleUnitId > 0) {
            DynamicObject doSaleUnit = BusinessDataServiceHelper.loadSingle(
                    saleUnitId, "bd_measureunits");
            doSendEntry.set("unit", doSaleUnit);
        }
        // 操作模式
        doSendEntry.set("operationmodel", DynamicObjectUtils.getString(doGoods, "operationmodel"));
        doSendEntry.set("materielid", DynamicObjectUtils.getDynamicObject(doGoods, "material"));
        // Boolean型，是否配送
        doSendEntry.set("isdelivery", DynamicObjectUtils.getBoolean(doGoods, "isdelivery"));
        // 辅助属性
        DynamicObject doBardCode = DynamicObjectUtils.getDynamicObject(doSendEntry, "barcode");
        // The auxiliary attribute is taken from the barcode record, so rows without a barcode get
        // none.
        if (!ObjectUtils.isEmpty(doBardCode)) {
            setAuxAttr(doBardCode, doSendEntry);
        }
        // 基本单位
        long baseUnitId = DynamicObjectUtils.getPkValue(doGoods, "baseunit");
        if (baseUnitId > 0) {
            DynamicObject doBaseUnit = BusinessDataServiceHelper.loadSingle(
                    baseUnitId, "bd_measureunits");
            doSendEntry.set("baseunit", doBaseUnit);
        }
        // 辅助单位
        long assistUnitId = DynamicObjectUtils.getPkValue(doGoods, "assistunit");
        if (assistUnitId > 0) {
            DynamicObject doAssistUnit = BusinessDataServiceHelper.loadSingle(
                    assistUnitId, "bd_measureunits");
            doSendEntry.set("auxunit", doAssistUnit);
        }
        // 库存单位
        long stockUnitId = DynamicObjectUtils.getPkValue(doGoods, "stockunit");
        if (stockUnitId > 0) {
            DynamicObject doStockUnit = BusinessDataServiceHelper.loadSingle(
                    stockUnitId, "bd_measureunits");
            doSendEntry.set("stockunit", doStockUnit);
        }

        // 如果促销类型是每满的话，赠送数量需要重新计算
        if(StringUtils.equals(promoteType, "PM-031")) {
            String condition = DynamicObjectUtils.getString(doPromoteRule, "condition");
            BigDecimal targetAmount = DynamicObjectUtils.getBigDecimal(doPromoteRule, "targetamount");
            // The order lines named by the sequence string give the settlement amount that the
            // threshold is measured against.
            String[] goodsSeqArray = goodsSeq.split(",");
            // 执行商品的结算金额合计
            BigDecimal sumBalAmt = SaleOrderHelper.getSumAmount(goodsSeqArray, docGoodsEntry, "balamount");

            if (StringUtils.equals(condition, "A")) {
                // (A)按倍数，赠品数量 = 设置数量 * 倍数；例，每满50元送1个，金额100，
                // 则倍数为（100-100%50）/50=2，赠品数量1*2=2
                BigDecimal qty = CommonUtil.formatObjectToDecimal(
                        sumBalAmt.divideAndRemainder(targetAmount)[0]);
                // When the amount is below the threshold the quotient is 0; the configured
                // quantity is kept rather than zeroed, so 30 against 50 still gives 1.
                if(qty.compareTo(BigDecimal.ZERO) == 0) {
                    doSendEntry.set("saleqty", saleQty);
                } else {
                    doSendEntry.set("saleqty", saleQty.multiply(qty));
                }
            } else {
                // 其他条件取规则设置的赠品数量
                doSendEntry.set("saleqty", saleQty);
            }
        } else {
            // 赠品数量
            doSendEntry.set("saleqty", saleQty);
        }

        // 是否预定
        doSendEntry.set("isallowbook", isAllowBook);
    }

    /**
     * 设置赠品配送明细的库存相关字段：库存类型，保管方，货主，配送模式，配送渠道，仓库，库存组织，库存状态
     */
    private void setInventoryFields(DynamicObject doSendEntry, DynamicObject invType,
                                    DynamicObject distributionMode, DynamicObject stockOrg,
                                    DynamicObject defOwner, DynamicObject branch, DynamicObject stock,
                                    DynamicObject erpStock, DynamicObject invStatus) {
        // 库存类型
        doSendEntry.set("channelstocktypeid", invType);
        // 保管方
        doSendEntry.set("keepertype", "bos_org");
        // The keeper and the owner are both typed as organisations; the keeper is the stock
        // organisation and the owner is that organisation's default owner, as worked out in
        // afterCreateNewData.
        doSendEntry.set("keeperid", stockOrg);
        // 货主
        doSendEntry.set("ownertype", "bos_org");
        doSendEntry.set("ownerid", defOwner);
        // 配送模式
        doSendEntry.set("distributionmode", distributionMode);
        // 是否配送（配送模式不为空且不是自提时为配送）
        Boolean isDelivery = isDelivery(DynamicObjectUtils.getPkValue(distributionMode));
        doSendEntry.set("isdelivery", isDelivery);
        // 配送渠道
        doSendEntry.set("deliverdeliverybranchid", branch);
        // 配送仓库
        doSendEntry.set("deliverstockid", stock);
        // 库存组织
        doSendEntry.set("inventoryorgid", stockOrg);
        // ERP仓库
        doSendEntry.set("erpstockid", erpStock);
        // 库存状态
        doSendEntry.set("channelstockstatusid", invStatus);
    }

    /**
     * 库存组织修改。将ERP仓库清空，保管方、货主改为默认值
     *
     * @param dataEntity 赠品配送分配界面的属性
     */
    private void stockOrgChanged(DynamicObject dataEntity, int rowIndex) {
        // 将ERP仓库清空
        dataEntity.set("erpstockid", null);
        // The old warehouse may not belong to the new organisation, so it is cleared before the
        // keeper and owner defaults are reapplied.
        this.getView().updateView("erpstockid", rowIndex);
        // 库存组织
        DynamicObject stockOrg = DynamicObjectUtils.getDynamicObject(dataEntity, "inventoryorgid");
        // Delegates the keeper and owner reset to the overload that takes the organisation
        // directly, which stockChanged also uses.
        stockOrgChanged(dataEntity, stockOrg, rowIndex);
    }

    /**
     * 根据库存组织，将保管方、货主改为默认值
     *
     * @param dataEntity 赠品配送分配界面的属性
     */
    private void stockOrgChanged(DynamicObject dataEntity, DynamicObject stockOrg, int rowIndex) {

        // 保管方
        dataEntity.set("keepertype", "bos_org");
        // Each field is refreshed in the view right after it is set, so the edited row shows the
        // new keeper and owner without a full grid update.
        this.getView().updateView("keepertype", rowIndex);
        dataEntity.set("keeperid", stockOrg);
        this.getView().updateView("keeperid", rowIndex);
        // 货主
        dataEntity.set("ownertype", "bos_org");
        this.getView().updateView("ownertype", rowIndex);
        long stockOrgId = DynamicObjectUtils.getPkValue(stockOrg);
        // The owner is the default owner that InventoryUtils returns for the organisation's id,
        // the same rule that sets owners on new rows.
        dataEntity.set("ownerid", InventoryUtils.getDefaultOwner(stockOrgId));
        this.getView().updateView("ownerid", rowIndex);
    }

    /**
     * ERP仓库修改时，库存组织为空则根据仓库带出库存组织，保管方、货主改为默认值
     *
     * @param dataEntity 赠品配送分配界面的属性
     */
    public void stockChanged(DynamicObject dataEntity, int rowIndex) {
        // ERP仓库
        DynamicObject stock = DynamicObjectUtils.getDynamicObject(dataEntity, "erpstockid");
        // Clearing the warehouse changes nothing else.
        if (ObjectUtils.isEmpty(stock)) {
            return;
        }
        // 库存组织
        DynamicObject stockOrg = DynamicObjectUtils.getDynamicObject(dataEntity, "inventoryorgid");
        // The organisation is filled from the warehouse only when the row has none; an
        // organisation that is already set is kept even if the new warehouse belongs to another
        // one.
        if (stockOrg == null) {
            // 查询库存组织
            long stockId = DynamicObjectUtils.getPkValue(stock);
            QFilter filter = new QFilter("warehouse.id", "=", stockId);
            // Loads the warehouse setup record for the warehouse and takes its organisation. If no
            // setup exists the row is left unchanged.
            DynamicObject invSetup = BusinessDataServiceHelper.loadSingle(
                    "im_warehousesetup", "id, org", filter.toArray());
            stockOrg = DynamicObjectUtils.getDynamicObject(invSetup, "org");
            // 找到了库存组织
            if (stockOrg != null) {
                dataEntity.set("inventoryorgid", stockOrg);
                this.getView().updateView("inventoryorgid", rowIndex);
                stockOrgChanged(dataEntity, stockOrg, rowIndex);
            }
        }
    }

    /**
     * 根据订单中第一个执行商品的配送信息设置赠品的配送信息
     */
    private void setDeliveryInfo(String goodsSeq, DynamicObject doEntry) {
        // 获取订单
        DynamicObject doBill = this.getView().getParentView().getModel().getDataEntity();
        // 商品信息
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(
                doBill, "goodsentryentity");
        if (CollectionUtils.isEmpty(docGoodsEntry)) {
            return;
        }
        // 序号
        String[] goodsSeqArray = goodsSeq.split(",");
        if (goodsSeqArray.length == 0) {
            return;
        }
        String seq = goodsSeqArray[0];
        // 找到对应的记录
        DynamicObject doGoodsEntry = docGoodsEntry.stream()
                .filter(x -> StringUtils.equals(x.getString("seq"), seq))
                .findFirst().orElse(null);
        if(doGoodsEntry == null) {
            return;
        }
        DynamicObjectCollection docDeliveryEntry = doGoodsEntry.getDynamicObjectCollection("salesorderdelivery");
        if (CollectionUtils.isEmpty(docDeliveryEntry)) {
            return;
        }
        // Only the first delivery entry of that line is copied; further entries are ignored.
        DynamicObject doDeliveryEntry = docDeliveryEntry.get(0);
        // 四级行政区域
        doEntry.set("admindivisionid", DynamicObjectUtils.get(doDeliveryEntry, "districtid"));
        // 客户
        doEntry.set("customername", DynamicObjectUtils.get(doDeliveryEntry, "consignee"));
        // 客户电话
        doEntry.set("customerphone", DynamicObjectUtils.get(doDeliveryEntry, "deliverphonenumber"));
        // 客户地址
        doEntry.set("customeraddress", DynamicObjectUtils.get(doDeliveryEntry, "address"));
        // 销售部门
        doEntry.set("saledepartment", DynamicObjectUtils.get(doGoodsEntry, "saledepartment"));
        // 单据类型，预定
        long billTypeId = DynamicObjectUtils.getPkValue(doBill, "basebilltype");
        // Reserve orders mark gift rows as booked and copy the line's expected take-order date;
        // afterBindData then locks both fields.
        if (billTypeId == BillTypeEnum.RESERVE.getId()) {
            // 是否预约
            doEntry.set("isbook", Boolean.TRUE);
            // 预计提单时间
            doEntry.set("expecttakeorderdate",
                    DynamicObjectUtils.get(doGoodsEntry, "expecttakeorderdate"));
        }
    }

    /**
     * 将选中的单据行传递到父界面
     */
    private void returnToParent(List<DynamicObject> lstData) {
        // Each selected row becomes a map with a fixed "SUCCESS" status, the row object itself,
        // and the JSON that the delivery or inventory check stored in its "data" field. Rows never
        // checked carry whatever that field already held.
        List<Map<String, Object>> returnDatas = new ArrayList<>(0);
        for (DynamicObject data : lstData) {
            // 库存接口返回的结果
            String deliveryData = DynamicObjectUtils.getString(data, "data");

            Map<String, Object> returnData = new HashMap<>(0);
            returnData.put("status", "SUCCESS");
            // 赠品行
            returnData.put("data", data);
            // 库存接口返回的结果
            returnData.put("salesorderdelivery", deliveryData);
            returnDatas.add(returnData);
        }
        // The list is handed to the parent before closing; setReturnData has already been called,
        // so beforeClosed leaves this return alone.
        this.getView().returnDataToParent(returnDatas);
        this.getView().close();
    }

    private void setAuxAttr(DynamicObject barCode, DynamicObject doItem) {
        // Only the barcode's primary key is used; the full barcode record is loaded to read its
        // auxiliary attribute.
        DynamicObject doBarCode = BusinessDataServiceHelper.loadSingle(
                DynamicObjectUtils.getPkValue(barCode), "ocdbd_item_barcode");
        DynamicObject doAuxAttr = DynamicObjectUtils.getDynamicObject(doBarCode, "auxpty");
        doItem.set("auxattrid", doAuxAttr);
    }

    /**
     * 校验每个促销组选中的数量不超过可选数量
     */
    private boolean checkData(int[] selRow, DynamicObjectCollection docSendGoodsEntry) {
        // 选中行
        List<DynamicObject> lstData = new ArrayList<>(0);
        for (int rowIndex : selRow) {
            lstData.add(docSendGoodsEntry.get(rowIndex));
        }
        if (!CollectionUtils.isEmpty(lstData)) {
            // 按组编号进行分组，去计算实际选中的数量
            Map<Object, Long> mapCollect = lstData.stream()
                    .collect(Collectors.groupingBy(x -> x.getString("groupno"), Collectors.counting()));
            StringBuilder sbMsg = new StringBuilder();
            if (!ObjectUtils.isEmpty(mapCollect)) {
                for (Map.Entry<Object, Long> entry : mapCollect.entrySet()) {
                    // The pick count and label are read from the first row of the whole grid with
                    // that group number; rows of one group share them because they were built from
                    // the same group entry.
                    DynamicObject doSendGoodsEntry = docSendGoodsEntry.stream()
                            .filter(x -> StringUtils.equals(x.getString("groupno"),
                                    entry.getKey().toString()))
                            .findFirst().orElse(null);
                    if (ObjectUtils.isEmpty(doSendGoodsEntry)) {
                        continue;
                    }
                    Object key = entry.getKey(); // 分组号
                    String selectType = DynamicObjectUtils.getString(doSendGoodsEntry, "selecttype");
                    BigDecimal qty = CommonUtil.formatObjectToDecimal(mapCollect.get(key));
                    // 选几
                    BigDecimal pickQty = DynamicObjectUtils.getBigDecimal(doSendGoodsEntry, "pickqty");
                    // 选中数量大于可选数量，不给进行下一步逻辑
                    if (qty.compareTo(pickQty) > 0) {
                        sbMsg.append(String.format("促销组号%s，只支持%s，当前选择数量为%s,请重新选择。", key, selectType, qty));
                    }
                }
                if (sbMsg.length() > 0) {
                    NotificationUtil.showDefaultTipNotify(sbMsg.toString(), this.getView());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 自营的配送商品按库存共享规则获取配送信息，获取失败返回false
     */
    private boolean checkInventoryInfoWithDelivery(List<DynamicObject> lstData,
                                                   boolean isEntryRowClick) {
        for (DynamicObject data : lstData) {
            // 操作模式
            String operationModel = DynamicObjectUtils.getString(data, "operationmodel");
            // 是否配送
            boolean isDelivery = DynamicObjectUtils.getBoolean(data, "isdelivery");
            if (isDelivery && StringUtils.equals(operationModel, "1")) {
                Map<String, Object> params = getDeliveryParams(data);
                Map<String, Object> info = SaleOrderDeliveryInfoHelper.getDeliveryInfo(params, true);
                // The first row whose lookup is empty, unsuccessful or has no delivery data ends
                // the check with false; rows already handled keep the "data" they were given.
                if (CollectionUtils.isEmpty(info)) {
                    return false;
                }
                // 是否成功
                boolean isSuccess = CommonUtil.formatObjectToBoolean(info.get("isSuccess"));
                if (!isSuccess) {
                    return false;
                }
                Map<String, Object> deliveryData = (Map<String, Object>) info.get("deliveryData");
                if (CollectionUtils.isEmpty(deliveryData)) {
                    return false;
                }
                Object returnData = deliveryData.get("data");
                //结果
                if (!ObjectUtils.isEmpty(returnData)) {
                    // The service result is kept as a JSON string on the row so returnToParent can
                    // pass it to the order's delivery entry.
                    data.set("data", JSONObject.toJSONString(returnData));
                    if(isEntryRowClick) {
                        setInvFieldValue(returnData, data);
                    }
                }
            }
        }
        return true;
    }

    /**
     * 查询供应链现货可配量，库存不足时提示
     */
    private boolean checkInventoryInfoWithoutDelivery(List<DynamicObject> lstData,
                                                      boolean isEntryRowClick) {
        // An empty selection, or a selection where every row is skipped by getInventoryParams,
        // counts as sufficient stock.
        if (lstData.size() == 0) {
            return true;
        }
        // 获取供应链现货数量接口入参
        List<JSONObject> params = getInventoryParams(lstData);
        if (CollectionUtils.isEmpty(params)) {
            return true;
        }
        // 返回供应链库存可配量结果
        List<JSONObject> inventoryInfo = SaleOrderDeliveryInfoHelper.getInventoryInfo(params);
        // An empty reply is treated as no stock for any row and asks the user to book instead.
        if (CollectionUtils.isEmpty(inventoryInfo)) {
            NotificationUtil.showDefaultTipNotify("库存不足，请执行预订。", this.getView());
            return false;
        }
        StringBuilder sbMsg = new StringBuilder();
        for (JSONObject inventoryItem : inventoryInfo) {
            // 是否足数
            String invStatus = inventoryItem.getString("invstatus");
            long itemId = inventoryItem.getLong("itemid");
            // Results are matched to rows by goods id; when two selected rows share a goods item,
            // both results land on the first of them.
            DynamicObject doGoodsItem = lstData.stream()
                    .filter(x -> DynamicObjectUtils.getPkValue(x, "goodsid") == itemId)
                    .findFirst().orElse(null);
            // A result for goods that are not in the selection aborts the check with false and no
            // message.
            if(doGoodsItem == null) {
                return false;
            }
            // 1 充足
            if (!StringUtils.equals(invStatus, "1")) {
                sbMsg.append(String.format("赠品列表第%s行，库存不足，请执行预订。",
                        DynamicObjectUtils.getString(doGoodsItem, "seq")));
            } else {
                // 返回的库存结果保存在data字段中
                doGoodsItem.set("data", JSONObject.toJSONString(inventoryItem));
                // 重新保存仓库、配送方式、库存组织参数
                if (isEntryRowClick) {
                    setInvFieldValue(inventoryItem, doGoodsItem);
                }
            }
        }
        if (sbMsg.length() > 0) {
            NotificationUtil.showDefaultTipNotify(sbMsg.toString(), this.getView());
            return false;
        }
        return true;
    }

    /**
     * 是否配送
     * @param deliveryModeId 配送模式
     */
    private Boolean isDelivery(long deliveryModeId) {
        // 自提类配送模式
        List<Long> selfPickUpModes = Arrays.asList(
                926601071999218688L, 926601157210585088L, 1188335265681326080L);
        // 不包含门店自提、自行到仓自提
        if (deliveryModeId == 0 || selfPickUpModes.contains(deliveryModeId)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 获取促销单的所有促销规则
     */
    private DynamicObject[] queryPromoteRule(long promoteBillId) {
        // 促销规则的所有查询字段
        QFilter filter = new QFilter("promotebillid", "=", promoteBillId);
        // Every field in the rule entity's metadata is selected, so the loaded rules carry the
        // gift and group entries that createNewSendEntity reads.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocdpm_promote_rule");
        Object[] selectFields = entityType.getAllFields().values().stream()
                .map(IMetadata::getName).toArray();
        return BusinessDataServiceHelper.load("ocdpm_promote_rule",
                StringUtils.join(selectFields, ','), filter.toArray());
    }

    /**
     * 获取供应链现货数量接口入参
     */
    private List<JSONObject> getInventoryParams(List<DynamicObject> lstData) {
        // 获取供应链现货数量接口入参
        List<JSONObject> inventoryParams = new ArrayList<>(0);
        for (DynamicObject data : lstData) {
            boolean isBook = DynamicObjectUtils.getBoolean(data, "isbook"); // 是否预定
            // 操作模式，0 联营
            String operationModel = DynamicObjectUtils.getString(data, "operationmodel");
            DynamicObject doGoods = DynamicObjectUtils.getDynamicObject(data, "goodsid");
            boolean isJoint = StringUtils.equals(operationModel, "0"); // 联营
            long itemsTypeId = DynamicObjectUtils.getPkValue(doGoods, "itemtypeid");
            boolean isService = itemsTypeId == 870946434386494464L; // 服务类
            boolean isAmt = itemsTypeId == 870946349007286272L; // 金额折扣类
            // 预定的商品、联营的商品、服务类、金额折扣类商品，不会去请求库存获取可用数
            if (isBook || isJoint || isService || isAmt) {
                continue;
            }
            // 赠品数据
            JSONObject inventoryParam = new JSONObject();
            // 销售渠道
            DynamicObject branch = DynamicObjectUtils.getDynamicObject(data, "deliverdeliverybranchid");
            // 营销组织
            inventoryParam.put("saleOrgId", DynamicObjectUtils.getPkValue(branch, "saleorg"));
            // 销售渠道
            inventoryParam.put("saleChannelID", DynamicObjectUtils.getPkValue(branch));
            // 商品ID
            inventoryParam.put("itemId", DynamicObjectUtils.getPkValue(data, "goodsid"));
            // 物料
            inventoryParam.put("materialId", DynamicObjectUtils.getPkValue(data, "materielid"));
            // 辅助属性ID
            inventoryParam.put("auxPtyID", DynamicObjectUtils.getPkValue(data, "auxattrid"));
            // 订货单位ID
            inventoryParam.put("unitId", DynamicObjectUtils.getPkValue(data, "unit"));
            // 订货数量
            inventoryParam.put("unitQty", DynamicObjectUtils.getBigDecimal(data, "saleqty"));
            // 基本单位
            inventoryParam.put("baseUnitID", DynamicObjectUtils.getPkValue(data, "baseunit"));
            // 基本单位数量
            inventoryParam.put("baseUnitQty", DynamicObjectUtils.getBigDecimal(data, "baseunitqty"));
            // 库存类型
            inventoryParam.put("invtypeid", DynamicObjectUtils.getPkValue(data, "channelstocktypeid"));
            // 库存组织
            inventoryParam.put("stockOrgId", DynamicObjectUtils.getPkValue(data, "inventoryorgid"));
            // 仓库
            inventoryParam.put("warehouseId", DynamicObjectUtils.getPkValue(data, "erpstockid"));
            // 配送模式，门店自提
            inventoryParam.put("distributionModeId", 926601071999218688L);
            // 四级行政区域
            inventoryParam.put("adminDivisionId",
                    DynamicObjectUtils.getString(data, "admindivisionid"));
            // 客户key，赋值index
            inventoryParam.put("customerKey", DynamicObjectUtils.getInt(data, "index"));
            inventoryParams.add(inventoryParam);
        }
        return inventoryParams;
    }

    /**
     * 获取配送信息接口入参
     */
    private Map<String, Object> getDeliveryParams(DynamicObject data) {
        // Builds the delivery-info request for one row. Sales organisation and branch come from
        // the order header rather than the row, while goods, units, quantities, district, delivery
        // time and stock type come from the gift row.
        Map<String, Object> params = new HashMap<>(0);
        DynamicObject doBill = this.getView().getParentView().getModel().getDataEntity(true);
        // 销售渠道
        DynamicObject branch = DynamicObjectUtils.getDynamicObject(doBill, "salebranchid");
        // 营销组织
        long bizOrgId = DynamicObjectUtils.getPkValue(branch, "saleorg");
        params.put("saleOrgId", bizOrgId);
        // 销售渠道
        long branchId = DynamicObjectUtils.getPkValue(branch);
        params.put("saleChannelID", branchId);
        // 商品ID
        DynamicObject goods = DynamicObjectUtils.getDynamicObject(data, "goodsid");
        long goodsId = DynamicObjectUtils.getPkValue(goods);
        params.put("itemId", goodsId);
        // 四级行政区域
        String adminDivisionId = DynamicObjectUtils.getString(data, "admindivisionid");
        params.put("adminDivisionId", adminDivisionId);
        // 物料
        long materialId = DynamicObjectUtils.getPkValue(data, "materielid");
        params.put("materialId", materialId);
        // 基本单位
        long baseUnitId = DynamicObjectUtils.getPkValue(data, "baseunit");
        params.put("baseUnitID", baseUnitId);
        // 订货单位ID
        long unitId = DynamicObjectUtils.getPkValue(data, "unit");
        params.put("unitId", unitId);
        // 订货数量
        BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(data, "saleqty");
        // 基本单位数量
        BigDecimal baseUnitQty = DynamicObjectUtils.getBigDecimal(data, "baseunitqty");
        params.put("unitQty", saleQty);
        params.put("baseUnitQty", baseUnitQty);
        // 配送时间
        Date deliveryDate = DynamicObjectUtils.getDate(data, "deliverytime");
        params.put("deliveryDate", deliveryDate);
        // 辅助属性ID
        long auxAttrId = DynamicObjectUtils.getPkValue(data, "auxattrid");
        params.put("auxPtyID", auxAttrId);

        // The order's business date is sent alongside the row's delivery time.
        Date bizDate = DynamicObjectUtils.getDate(doBill, "bizdate");
        params.put("bizdate", bizDate);

        // 库存类型
        long invTypeId = DynamicObjectUtils.getPkValue(data, "channelstocktypeid");
        params.put("invtypeid", invTypeId);

        return params;
    }


    /**
     * 获取 库存组织 的过滤条件
     */
    private QFilter getInvOrgFilter() {
        // 获取订单
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);
        // Without a business organisation on the order the user is told, and the lookup gets the
        // filter from F7Utils.getEveFalseFilter instead of a range filter.
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        if (bizOrgId == 0) {
            NotificationUtil.showDefaultTipNotify("业务组织异常。", this.getView());
            return F7Utils.getEveFalseFilter();
        }
        // 销售渠道
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // 查询范围
        String invQueryRange = SystemParamUtil.getInvQueryRange(bizOrgId, branchId);
        // 获取库存组织，手动过滤库存组织
        return F7Util.getStockOrgFilter(bizOrgId, invQueryRange);
    }

    /**
     * 获取 ERP仓库 的过滤条件
     */
    private QFilter getErpStockFilter(DynamicObject dataEntity) {
        // 库存组织
        long invOrgId = DynamicObjectUtils.getPkValue(dataEntity, "inventoryorgid");
        List<Object> invOrgIds;
        // When the row has no organisation, the warehouse list covers every enabled organisation
        // that the organisation filter allows, fetched with no row limit.
        if (invOrgId == 0) {
            QFilter filter = getInvOrgFilter();
            // 库存组织也需要启用
            filter.and(F7Utils.getCommonStatusFilter());
            invOrgIds = QueryServiceHelper.queryPrimaryKeys("bos_org", filter.toArray(), null, -1);
        } else {
            invOrgIds = Collections.singletonList(invOrgId);
        }
        // 根据库存组织获取它下面的所有建立仓
        List<Long> lstStockId = (List<Long>) DispatchServiceHelper.invokeBizService(
                "scmc", "im", "IWareHouseService", "getAllSetupWarehouseIDs",
                new Object[]{invOrgIds});
        return new QFilter("id", "in", lstStockId);
    }

    /**
     * 获取执行商品名称，逗号隔开的字符串
     *
     * @param goodsSeqArray 这几行执行促销
     * @param docGoodsEntry 订单中所有的商品
     */
    private String getGoodsName(String[] goodsSeqArray, DynamicObjectCollection docGoodsEntry) {
        // 需要执行促销的促销规则商品名，展示到界面
        StringBuilder goodsNameStr = new StringBuilder();
        for (String seq : goodsSeqArray) {
            // 找到满足促销规则的商品名称，拼接展示到界面
            DynamicObject doGoodsEntry = docGoodsEntry.stream()
                    .filter(x -> StringUtils.equals(seq, x.getString("seq")))
                    .findFirst().orElse(null);
            if (ObjectUtils.isEmpty(doGoodsEntry)) {
                continue;
            }
            if (goodsNameStr.length() > 0) {
                goodsNameStr.append(',');
            }
            goodsNameStr.append(DynamicObjectUtils.getString(
                    DynamicObjectUtils.getDynamicObject(doGoodsEntry, "goodsid"), "name"));
        }
        return goodsNameStr.toString();
    }

    /**
     * 赠品无法获取赠品价值时，按参数控制是否继续赠送
     *
     * @param lstSeq     没有赠品价值的序号
     * @param callbackId 回调ID
     */
    private boolean noGiftValueControlJudge(List<String> lstSeq, String callbackId) {
        // Reads the no-gift-value setting for the order's organisation and branch and acts on it:
        // "1" continues, "2" asks with the caller's callback id and stops for now, "3" refuses
        // with a tip. Any other value continues like "1".
        boolean isNext = true;
        DynamicObject parentEntity = this.getView().getParentView().getModel().getDataEntity(true);
        // 业务组织
        long orgId = DynamicObjectUtils.getPkValue(parentEntity, "bizorgid");
        // 渠道
        long branchId = DynamicObjectUtils.getPkValue(parentEntity, "salebranchid");
        String noGiftValueControl = SystemParamUtil.getNoGiftValueControl(orgId, branchId);
        switch (noGiftValueControl) {
            case "1": // 不控制
                isNext = true;
                break;
            case "2": // 提示
                // Returning false makes the caller stop; with the OK callback id, a Yes answer in
                // confirmCallBack finishes the return.
                isNext = false;
                ConfirmCallBackListener listener = new ConfirmCallBackListener(callbackId, this);
                // The listed seq values are joined with commas, so rows 2 and 4 produce "第2,4行…"
                // in the prompt.
                String tip = String.format("第%s行赠品无法获取赠品价值，请确认是否继续赠送？",
                        StringUtils.join(lstSeq.toArray(), ","));
                this.getView().showConfirm(tip, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, listener);
                break;
            case "3": // 禁止
                isNext = false;
                tip = String.format("第%s行赠品无法获取赠品价值，不允许进行赠送。",
                        StringUtils.join(lstSeq.toArray(), ","));
                NotificationUtil.showDefaultTipNotify(tip, this.getView());
                break;
        }
        return isNext;
    }

    /**
     * 返回库存结果值给界面
     */
    private void setInvFieldValue(Object returnData, DynamicObject data) {
        if (returnData == null) {
            return;
        }
        // A list reply contributes only its first element; any other reply is cast straight to
        // JSONObject.
        JSONObject resultJson = null;
        if (returnData instanceof List) {
            List<JSONObject> result = (List<JSONObject>) returnData;
            if (result.size() > 0) {
                resultJson = result.stream().findFirst().orElse(null);
            }
        } else {
            resultJson = (JSONObject) returnData;
        }
        if (resultJson == null) {
            return;
        }
        // Fields are written to the row passed in, but the view is refreshed at the grid's current
        // row, which is the row "matchinv" works on.
        int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
        // 配送模式
        long distributionModeId = resultJson.getLongValue("distributionmodeid");
        // Each of mode, organisation and warehouse is applied only when the reply gives a non-zero
        // id, so missing values keep the row's own.
        if (distributionModeId != 0) {
            DynamicObject distributionMode = BusinessDataServiceHelper.loadSingle(
                    distributionModeId, "ocdbd_distributionmode");
            data.set("distributionmode", distributionMode);
            this.getView().updateView("distributionmode", rowIndex);
        }
        // 库存组织
        long stockOrgId = resultJson.getLongValue("stockorgid");
        if (stockOrgId != 0) {
            DynamicObject stockOrg = BusinessDataServiceHelper.loadSingle(stockOrgId, "bos_org");
            data.set("inventoryorgid", stockOrg);
            this.getView().updateView("inventoryorgid", rowIndex);
            // stockOrgChanged clears the warehouse, so the organisation must be applied before the
            // warehouse below or the returned warehouse would be wiped.
            stockOrgChanged(data, rowIndex);
        }
        // 仓库
        long stockId = resultJson.getLongValue("warehouseid");
        if (stockId != 0) {
            DynamicObject erpStock = BusinessDataServiceHelper.loadSingle(stockId, "bd_warehouse");
            data.set("erpstockid", erpStock);
            this.getView().updateView("erpstockid", rowIndex);
        }
    }

    /**
     * 无规则需要校验是否配送
     */
    private void updateModeWithoutRule(DynamicObject data, int rowIndex) {
        // Picks a distribution mode that matches the delivery flag: the home-delivery mode when
        // delivered, store pickup when not.
        boolean isDelivery = DynamicObjectUtils.getBoolean(data,"isdelivery");
        // A real row index means the call came from an edit on screen, so the mode is written
        // through the model and shown. -1 means row creation, where only the data object is
        // touched.
        if(rowIndex >= 0) {
            // beginInit/endInit stop this write from raising the distributionmode change, which
            // would recompute the delivery flag and clear the delivery time.
            this.getModel().beginInit();
            if (isDelivery) {
                DynamicObjectUtils.setBaseDataByPkValue(this.getModel(),
                        "distributionmode", 926596489101228032L, rowIndex);
            } else {
                DynamicObjectUtils.setBaseDataByPkValue(this.getModel(),
                        "distributionmode", 926601071999218688L, rowIndex);
            }
            this.getModel().endInit();
            this.getView().updateView("distributionmode", rowIndex);
        } else {
            // 配送到家：926596489101228032
            // 门店自提：926601071999218688
            long distributionModeId;
            if (isDelivery) {
                distributionModeId = 926596489101228032L;
            } else {
                distributionModeId = 926601071999218688L;
            }
            // 配送模式为空时才设置默认值
            long oldDistModeId = DynamicObjectUtils.getPkValue(data, "distributionmode");
            // During creation a mode already given by the rule is kept; only an empty mode gets
            // the default, and that record is loaded by id.
            if (oldDistModeId == 0) {
                DynamicObject distMode = BusinessDataServiceHelper.loadSingle(
                        distributionModeId, "ocdbd_distributionmode");
                data.set("distributionmode", distMode);
            }
        }
    }
}
