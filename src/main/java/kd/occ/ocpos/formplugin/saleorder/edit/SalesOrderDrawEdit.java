/*
 * Lets a user pull lines from earlier point-of-sale sales orders into the bill being edited. On
 * new data or a toolbar click it opens the modal picker form ocpos_saleorder_draw, passing the
 * store, the business org, a type code and this page id. When the picker closes, the callback
 * picks a conversion rule from the bill type, clears the target entries, and draws each chosen
 * source bill through the remote convert service into this model. Type-specific post-processing
 * then fills return rules, unit quantities, gift return data, group-buy prices and promotions.
 * Data moves between the steps as the picker's returned list of row maps.
 */
package kd.occ.ocpos.formplugin.saleorder.edit;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.botp.ReleaseConvertDataMutexPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.botp.ConvertService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.promotion.BuildParamHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDrawHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderPushHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.JsonUtil;

/**
 * Holds no instance state besides the static logger, so everything between opening the picker and
 * drawing travels through the picker parameters, the returned row maps and the bill model.
 */
public class SalesOrderDrawEdit extends AbstractBillPlugIn {

    /**
     * Used only to log the price-policy response in groupCustomProcess.
     */
    private static final Log LOG = LogFactory.getLog(SalesOrderDrawEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbar containers are registered so that itemClick receives their adv_select
        // buttons; item keys not listed in itemClick's switch do nothing.
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap4");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityId = getView().getEntityId();
        String formId = getView().getFormShowParameter().getFormId();
        // Loads the full data entity so the basebilltype and biztype defaults set at creation can
        // be read.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        switch (entityId) {
            case "ocpos_saleorder":     // 销售开单
                switch (formId) {
                    case "ocpos_saleorder_guide":   // 导购单
                    case "ocpos_saleorder_group":   // 组货单
                        showDrawForm("DGD", "选择导购单", "adv_selectdgd");
                        break;
                    case "ocpos_saleorder_cvtsale": // 预订单转销售
                        showDrawForm("CVTSALE", "选择预订数据", "adv_selectydd");
                        break;
                    default:
                        break;
                }
                break;
            case "ocpos_saleorder_final":      // 尾款单
                switch (formId) {
                    case "ocpos_saleorder_bookfinal":   // 预订尾款
                    case "ocpos_saleorder_billfinal":   // 零售尾款
                        // Retail final payment is the default; only a bill type whose id equals
                        // RESERVEFINAL switches to the booking final type code.
                        String posSaleOrderType = "LSWKD";
                        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
                        if (billTypeId == BillTypeEnum.RESERVEFINAL.getId()) {
                            posSaleOrderType = "YDWKD";
                        }
                        showDrawForm(posSaleOrderType, "选择尾款明细", "adv_selectwkd");
                        break;
                    case "ocpos_saleorder_credit":      // 应收转尾款
                        showDrawForm("SXD", "选择应收明细", "adv_selectsxd");
                        break;
                    default:
                        break;
                }
                break;
            case "ocpos_saleorder_return":      // 退货单
                // A return with the no-source biz type has nothing to draw, so no picker opens.
                // Other returns default to return lines, and the cancel-order biz type switches
                // them to cancel-order lines.
                String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
                if (!StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue())) {
                    String posSaleOrderType = "RETURNSALE";
                    String caption = "选择退货明细";
                    if (StringUtils.equals(bizType, BizTypeEnum.CANCELORDER.getValue())) {
                        posSaleOrderType = "CANCELORDER";
                        caption = "选择退订明细";
                    }
                    showDrawForm(posSaleOrderType, caption, "adv_selectthd");
                }
                break;
            case "ocpos_salechange":      // 换货单
                showDrawForm("CHANGE", "选择换货明细", "adv_selecthhd");
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "adv_selectdgd":   // 选择导购单
                showDrawForm("DGD", "选择导购单", key);
                break;
            case "adv_selectsxd":   // 选择应收明细
                showDrawForm("SXD", "选择应收明细", key);
                break;
            case "adv_selectthd":   // 选择退货明细
                String posSaleOrderType = "RETURNSALE";
                String caption = "选择退货明细";
                String bizType = CommonUtil.formatStringToEmpty(getModel().getValue("biztype"));
                if (StringUtils.equals(bizType, BizTypeEnum.CANCELORDER.getValue())) {
                    posSaleOrderType = "CANCELORDER";
                    caption = "选择退订明细";
                }
                showDrawForm(posSaleOrderType, caption, key);
                break;
            case "adv_selecthhd":   // 选择换货明细
                showDrawForm("CHANGE", "选择换货明细", key);
                break;
            case "adv_selectwkd":   // 选择尾款明细
                String posSaleOrderType1 = "LSWKD";
                // The cast requires basebilltype to hold a reference object.
                DynamicObject billType = (DynamicObject) getModel().getValue("basebilltype");
                if (DynamicObjectUtils.getPkValue(billType) == BillTypeEnum.RESERVEFINAL.getId()) {
                    posSaleOrderType1 = "YDWKD";
                }
                showDrawForm(posSaleOrderType1, "选择尾款明细", key);
                break;
            case "adv_selectydd":   // 选择预订数据
                showDrawForm("CVTSALE", "选择预订数据", key);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        List<Map<String, Object>> lstReturnData = (List<Map<String, Object>>) returnData;
        if (ObjectUtils.isEmpty(lstReturnData)) {
            return;
        }

        // The source entity and its delivery subentry are fixed to the sales order, whatever the
        // target bill is.
        String srcEntityId = "ocpos_saleorder";
        String srcSubEntryKey = "salesorderdelivery";

        DynamicObject dataEntity = getModel().getDataEntity(true);
        long targetBillTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        String targetBizType = DynamicObjectUtils.getString(dataEntity, "biztype");
        // getRuleId returns an empty string for bill types it does not list, so the exception
        // stops processing before any entry is cleared.
        String ruleId = getRuleId(targetBillTypeId);
        if (StringUtils.isEmpty(ruleId)) {
            throw new KDBizException("无匹配的单据转换规则。");
        }

        // 拉单前清空目标单分录
        clearEntry(dataEntity);

        // Caches the emptied bill so the remote draw, which targets this page id, starts from the
        // cleared state.
        getModel().updateCache();
        String sourceEntryKey = getSourceEntryKey(targetBillTypeId);
        String targetEntityId = getView().getEntityId();
        drawUpdateUpData(lstReturnData, srcEntityId, targetEntityId, sourceEntryKey, srcSubEntryKey, ruleId);
        // Runs after drawing because it edits the rows the draw pushed into the model.
        customProcess(lstReturnData, targetBillTypeId);
        this.getView().updateView();

        // 导购单、组货单逐行匹配营销方案
        if (StringUtils.equals(targetBizType, BizTypeEnum.GUIDEORDER.getValue()) || StringUtils.equals(targetBizType, BizTypeEnum.GROUPORDER.getValue())) {
            // Fetches the entity again after drawing so the loop sees the rows pushed in by
            // doDraw.
            DynamicObjectCollection goodsEntryList = getModel().getDataEntity(true).getDynamicObjectCollection("goodsentryentity");
            for (int index = 0; index < goodsEntryList.size(); index++) {
                // Promotions are matched one row index at a time; the helper gets the whole
                // collection and the view for each call.
                BuildParamHelper.matchItemPromotion(getView(), goodsEntryList, index);
            }
        }

        this.getView().updateView();
    }

    /**
     * 清空目标单分录
     */
    private void clearEntry(DynamicObject dataEntity) {
        // 清空销售明细
        DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            entryEntity.clear();
            getView().updateView("goodsentryentity");
        }

        // 清空赠品明细
        DynamicObjectCollection goodSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
        if (goodSendEntity != null && goodSendEntity.size() > 0) {
            goodSendEntity.clear();
            getView().updateView("goodsendentity");
        }

        // 清空送券明细
        DynamicObjectCollection ticketSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "ticketsendentity");
        if (ticketSendEntity != null && ticketSendEntity.size() > 0) {
            ticketSendEntity.clear();
            getView().updateView("ticketsendentity");
        }

        // 清空送积分明细
        DynamicObjectCollection sendIntegralEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "sendintegralentity");
        if (sendIntegralEntity != null && sendIntegralEntity.size() > 0) {
            sendIntegralEntity.clear();
            getView().updateView("sendintegralentity");
        }

        // 清空应收明细
        DynamicObjectCollection arEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "arentryentity");
        if (arEntryEntity != null && arEntryEntity.size() > 0) {
            arEntryEntity.clear();
            getView().updateView("arentryentity");
        }
    }

    /**
     * 选择来源单据
     */
    private void showDrawForm(String type, String caption, String actionId) {
        // Both the store and the business org must be set, and a zero primary key counts as unset;
        // otherwise the user gets a tip instead of the picker.
        DynamicObject bill = getModel().getDataEntity(true);
        long branchId = DynamicObjectUtils.getPkValue(bill, "salebranchid");
        long orgId = DynamicObjectUtils.getPkValue(bill, "bizorgid");
        if (branchId == 0 || orgId == 0) {
            NotificationUtil.showDefaultTipNotify("请先维护开单门店和业务组织。", getView());
            return;
        }
        // The capacity is only a sizing hint; a change bill puts seven entries in this map, and a
        // HashMap grows as needed.
        Map<String, Object> customsParams = new HashMap<>(5);
        customsParams.put("branchid", branchId);
        customsParams.put("orgid", orgId);
        customsParams.put("type", type);
        // doDrawEachBill and doMergeDrawEachBill read this page id back from the returned rows and
        // pass it as the draw's target page.
        customsParams.put("TargetBillPageId", this.getView().getPageId());
        String bizType = DynamicObjectUtils.getString(bill, "biztype");
        // isredrush is true only when the bill's biz type equals the red-rush value.
        customsParams.put("isredrush", StringUtils.equals(bizType, BizTypeEnum.REDRUSH.getValue()));
        // Change bills also send their change item type and make-up balance mode so the picker can
        // filter by them.
        if (type.equals("CHANGE")) {
            String changeItemType = bill.getString("changeitemtype");
            customsParams.put("changeitemtype", changeItemType);
            String makeUpBalanceMode =  bill.getString("makeupbalancemode");
            customsParams.put("makeupbalancemode", makeUpBalanceMode);
        }

        FormShowParameter param = FormShowUtils.openNewForm(caption,
                "ocpos_saleorder_draw",
                ShowType.Modal,
                OperationStatus.ADDNEW,
                customsParams);

        // 设置关闭弹框回调事件
        param.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(param);
    }

    /**
     * Groups the returned rows by source bill id, which must be a Long under "id", and loads each
     * source sales order. Bills that no longer load are skipped. groupingBy gives no ordering
     * guarantee, so source bills may be drawn in a different order from the picker's.
     */
    private void drawUpdateUpData(List<Map<String, Object>> lstReturnData, String srcEntityId, String targetEntityId,
                                  String sourceEntryKey, String srcSubEntryKey, String ruleId) {

        // 按照单据分组
        Map<Long, List<Map<String, Object>>> mapList = lstReturnData.stream().collect(Collectors.groupingBy(m -> (Long) m.get("id")));

        boolean isStoreBill = false;    // 是否存在门店货品选择
        for (Map.Entry<Long, List<Map<String, Object>>> entry : mapList.entrySet()) {
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(entry.getKey(), srcEntityId);
            if (ObjectUtils.isEmpty(dataEntity)) {
                continue;
            }
            List<Map<String, Object>> lstData = entry.getValue();

            // Only the first row's bill type is read; every row in a group shares one source bill
            // id.
            long baseBillTypeId = CommonUtil.formatObejctToLong(lstData.get(0).get("basebilltypeid"));
            // Store-type bills are drawn as whole bills through the merge path and are skipped
            // when they have no goods rows; every other bill goes through doDrawEachBill.
            if (baseBillTypeId == BillTypeEnum.STORE.getId()) {
                isStoreBill = true;
                DynamicObjectCollection goodsEntryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
                if (CollectionUtils.isEmpty(goodsEntryEntity)) {
                    continue;
                }
                doMergeDrawEachBill(dataEntity, lstData, srcEntityId, targetEntityId, sourceEntryKey, srcSubEntryKey, ruleId);
            } else {
                doDrawEachBill(dataEntity, lstData, srcEntityId, targetEntityId, sourceEntryKey, srcSubEntryKey, ruleId);
            }
        }

        // The ticket-point rows are merged once, after every source bill has been drawn, and only
        // if at least one store bill took part.
        if (isStoreBill) {
            //合并小票点绑定
            DynamicObject drawBill = this.getView().getModel().getDataEntity(true);
            SaleOrderPushHelper.mergeSendTicketPointEntitys(drawBill);
        }

    }

    /**
     * Draws the selected rows of one source bill, using the first row's change item type, make-up
     * balance mode and wholebillpush flag. wholebillpush tells the helper whether to select the
     * whole source bill or only the picked rows. The source bill's draw quantity is reset only
     * when something was selected. Related bills found by the helper are then drawn with the same
     * rule and parameters.
     */
    private void doDrawEachBill(DynamicObject dataEntity, List<Map<String, Object>> lstData, String srcEntityId, String targetEntityId,
                                String sourceEntryKey, String srcSubEntryKey, String ruleId) {
        JSONObject customParamJson = new JSONObject();
        String changeItemType = CommonUtil.formatStringToEmpty(lstData.get(0).get("changeitemtype"));
        Object makeUpBalanceMode = CommonUtil.formatStringToEmpty(lstData.get(0).get("makeupbalancemode"));
        customParamJson.put("changeitemtype", changeItemType);
        customParamJson.put("makeupbalancemode", makeUpBalanceMode);
        boolean wholeBillPush = CommonUtil.formatObjectToBoolean(lstData.get(0).get("wholebillpush"));
        String targetBillPageId = CommonUtil.formatStringToEmpty(lstData.get(0).get("TargetBillPageId"));
        long baseBillTypeId = CommonUtil.formatObejctToLong(lstData.get(0).get("basebilltypeid"));

        ListSelectedRowCollection selectedRows = SaleOrderDrawHelper.getAllListSelectedRow(dataEntity, wholeBillPush, lstData, sourceEntryKey, srcSubEntryKey);
        if (!ObjectUtils.isEmpty(selectedRows)) {
            doDraw(selectedRows, customParamJson, srcEntityId, ruleId, targetEntityId, targetBillPageId);

            // 拉单后清零源单的拉单数量
            SaleOrderDrawHelper.setDrawQtyZero(dataEntity);
        }

        // 非门店货品拉到销售开单、或拉到尾款单时不处理关联单据
        if (StringUtils.equals(targetEntityId, "ocpos_saleorder") && baseBillTypeId != BillTypeEnum.STORE.getId()
                || StringUtils.equals(targetEntityId, "ocpos_saleorder_final")) {
            return;
        }
        // Each related source bill is drawn with its own selected rows, and then its own draw
        // quantity is reset.
        Map<DynamicObject, ListSelectedRowCollection> otherBillListSelectedRowsMap = SaleOrderDrawHelper.getRelateSendEntitySelectedRow(dataEntity, lstData, sourceEntryKey, srcSubEntryKey);
        if (otherBillListSelectedRowsMap.size() > 0) {
            for (Map.Entry<DynamicObject, ListSelectedRowCollection> entry : otherBillListSelectedRowsMap.entrySet()) {
                DynamicObject relateDataEntity = entry.getKey();
                ListSelectedRowCollection relateSelectedRows = entry.getValue();
                doDraw(relateSelectedRows, customParamJson, srcEntityId, ruleId, targetEntityId, targetBillPageId);
                // 拉单后清零关联单据的拉单数量
                SaleOrderDrawHelper.setDrawQtyZero(relateDataEntity);
            }
        }
    }

    /**
     * Store bills are drawn with wholeBillPush forced to true and an empty custom parameter
     * object, and their related bills are not drawn.
     */
    private void doMergeDrawEachBill(DynamicObject dataEntity, List<Map<String, Object>> lstData, String srcEntityId, String targetEntityId,
                                     String sourceEntryKey, String srcSubEntryKey, String ruleId) {
        boolean wholeBillPush = true;    // 门店货品按整单拉取
        String targetBillPageId = CommonUtil.formatStringToEmpty(lstData.get(0).get("TargetBillPageId"));

        ListSelectedRowCollection selectedRows = SaleOrderDrawHelper.getAllListSelectedRow(dataEntity, wholeBillPush, lstData, sourceEntryKey, srcSubEntryKey);
        if (!ObjectUtils.isEmpty(selectedRows)) {
            JSONObject customParamJson = new JSONObject();
            doDraw(selectedRows, customParamJson, srcEntityId, ruleId, targetEntityId, targetBillPageId);
            SaleOrderDrawHelper.setDrawQtyZero(dataEntity);
        }
    }

    /**
     * Serialises the args to JSON, finds the source entity's app id in the metadata cache, and
     * calls the convert service's draw method in that app through the dispatch helper. The result
     * must be the JSON string of a ConvertOperationResult, which is parsed back into one.
     */
    private ConvertOperationResult draw(DrawArgs args) {
        String argsJson = SerializationUtils.toJsonString(args);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber());
        String resultStr = (String) DispatchServiceHelper.invokeBOSService(dt.getAppId(), ConvertService.class.getSimpleName(), "draw", new Object[]{argsJson});
        return SerializationUtils.fromJsonString(resultStr, ConvertOperationResult.class);
    }

    /**
     * Registers the mutex-release plugin on this form only if the form configuration does not
     * already list it, and caches the updated show parameter so the addition is kept. It then
     * records the source entity and the locked source bill ids on the view, so the plugin can
     * release those locks.
     */
    private void addReleaseSourceDataMutexPlugin(IFormView billView, ConvertOperationResult drawResult) {
        boolean exist = false;
        String plugInName = ReleaseConvertDataMutexPlugin.class.getName();
        for (Plugin plugin : billView.getFormShowParameter().getFormConfig().getPlugins()) {
            if (StringUtils.equals(plugin.getClassName(), plugInName)) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            billView.getFormShowParameter().addCustPlugin(plugInName);
            billView.cacheFormShowParameter();
        }
        ReleaseConvertDataMutexPlugin.addConvertDataMutex(billView, drawResult.getSourceEntityNumber(), drawResult.getDataMutexSrcBillIds());
    }

    /**
     * 拉单
     *
     * @param targetBillPageId 目标单据缓存PageId
     */
    private void doDraw(ListSelectedRowCollection selectedRows, JSONObject customParamJson, String sourceEntityId, String ruleId,
                        String targetEntityId, String targetBillPageId) {
        // A null or empty selection returns without calling the service or showing a report.
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }

        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(sourceEntityId);
        args.setTargetEntityNumber(targetEntityId);
        // Asks the conversion to lock the source data; after a successful draw the locked ids are
        // handed to the release plugin.
        args.addCustomParam("botp_requiredatamutex", String.valueOf(Boolean.TRUE));
        args.getSelectedRows().addAll(selectedRows);
        args.setTargetPageId(targetBillPageId);
        args.setRuleId(ruleId);
        // The conversion report is built so that Push.showReport can explain a failure to the
        // user.
        args.setBuildConvReport(true);
        args.addCustomParam("customparam", customParamJson.toJSONString());

        ConvertOperationResult result = draw(args);

        // A failure, or a result with no cached target page, only shows the report: the model is
        // unchanged and no lock-release plugin is added.
        if (!result.isSuccess() || result.getCachePageIds().size() == 0) {
            Push.showReport(getView(), args, result);
            return;
        }

        // 为当前单据添加释放源单数据互斥锁的插件，并把第一个目标单数据推入当前模型
        IBillView billView = (IBillView) getView();
        IRefrencedataProvider refProvider = BusinessDataReader::loadRefence;
        // Target objects are loaded together with their referenced data; only the first one is
        // pushed, so each draw produces one target bill.
        List<DynamicObject> dataEntities = result.loadTargetDataObjects(refProvider, billView.getModel().getDataEntityType());
        addReleaseSourceDataMutexPlugin(billView, result);
        ((IBillModel) billView.getModel()).push(dataEntities.get(0));
        billView.updateView();
        // Sends the actions of the refreshed view to the client.
        getView().sendFormAction(billView);

        // Frees the result's cached target data; it must come after loadTargetDataObjects, which
        // reads that data.
        result.release(refProvider, billView.getModel().getDataEntityType());
    }

    /**
     * Credit bills draw from the receivable entry finentity; every other bill type draws from
     * goods rows.
     */
    private String getSourceEntryKey(long billTypeId) {
        if (billTypeId == BillTypeEnum.CREDIT.getId()) {
            return "finentity";
        }
        return "goodsentryentity";
    }

    /**
     * Maps a bill type to a fixed conversion rule id; the guide and group types share one rule.
     * Types not listed leave the empty string, which closedCallBack rejects.
     */
    private String getRuleId(long billTypeId) {
        // 获取转换规则
        String ruleId = "";
        BillTypeEnum billTypeEnum = BillTypeEnum.getTypeById(billTypeId);
        switch (billTypeEnum) {
            case CREDIT:
                ruleId = "1041438978085186560";
                break;
            case RESERVEFINAL:
                ruleId = "1041439046024642560";
                break;
            case FINAL:
                ruleId = "1041439065595145216";
                break;
            case CVTSALE:
                ruleId = "1041425008972491776";
                break;
            case GUIDE:
            case GROUP:
                ruleId = "1041424963749506048";
                break;
            case RETURN:
                ruleId = "1041435233737731072";
                break;
            case CHANGE:
                ruleId = "1072585245058205696";
                break;
            default:
                break;
        }
        return ruleId;
    }

    /**
     * Post-processes the drawn rows by bill type. For returns the order matters:
     * fillEntityFromDrawParam writes return reason and type onto delivery rows before
     * updateGiftDeliveryData reads them to copy onto gifts. For change bills the new goods rows
     * are created first, and fillEntityFromDrawParam then skips them by sale option. Guide bills
     * and unlisted types get no processing here.
     */
    private void customProcess(List<Map<String, Object>> lstReturnData, long billTypeId) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        if (billTypeId == BillTypeEnum.GROUP.getId()) {
            // 处理组货单的销售明细：查询最低团购价
            groupCustomProcess(dataEntity);
        } else if (billTypeId == BillTypeEnum.RETURN.getId()) {
            // 处理换退单的退货明细
            fillEntityFromDrawParam(dataEntity, lstReturnData);

            // 处理换退单的单位换算
            transferUnit(dataEntity);

            // 处理赠品明细的配货信息退货原因、退货类型
            updateGiftDeliveryData(dataEntity, billTypeId);

            // 处理数量是否可编辑
            returnCustomProcess(dataEntity);
        } else if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            // The first returned row's change item type must be a String or this cast fails; both
            // values are passed as JSON to the helper that builds the new goods rows.
            String changeItemType = (String) lstReturnData.get(0).get("changeitemtype");
            Object makeUpBalanceMode = lstReturnData.get(0).get("makeupbalancemode");
            JSONObject paramJson = new JSONObject();
            paramJson.put("changeitemtype",changeItemType);
            paramJson.put("makeupbalancemode",makeUpBalanceMode);

            SaleOrderPushHelper.pushChangeBillCreateNewGoodsEntity(dataEntity,paramJson);

            // 处理换退单的退货明细
            fillEntityFromDrawParam(dataEntity, lstReturnData);

            // 处理换退单的单位换算
            transferUnit(dataEntity);

            // 处理赠品明细的配货信息退货原因、退货类型
            updateGiftDeliveryData(dataEntity, billTypeId);
        } else if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
            // 处理【主计量单位数量】【库存单位数量】
            transferUnit(dataEntity);
        }
    }

    /**
     * 组货单：处理销售明细最低团购价
     */
    private void groupCustomProcess(DynamicObject dataEntity) {
        // For each goods row, queries the price policy using the row's goods, barcode, unit and
        // stock type, with the store as the channel, and stores lowestPrice as
        // mingroupbuyingprice. A missing result or missing data object sets the price to zero.
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        long channelId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // The timestamp is taken once, so every row is priced at the same moment.
        String date = CommonUtil.format(TimeServiceHelper.now(), TimeServiceHelper.getDateTimeFormatString());
        for (DynamicObject entryItem : entryEntity) {
            long goodsId = DynamicObjectUtils.getPkValue(entryItem, "goodsid");
            long barCodeId = DynamicObjectUtils.getPkValue(entryItem, "barcode");
            long unitId = DynamicObjectUtils.getPkValue(entryItem, "unit");
            long stockTypeId = DynamicObjectUtils.getPkValue(entryItem, "channelstocktypeid");
            JSONObject result = CommonUtils.getPricePolicyData(goodsId, barCodeId, channelId, unitId, stockTypeId, date);
            if (ObjectUtils.isEmpty(result)) {
                entryItem.set("mingroupbuyingprice", BigDecimal.ZERO);
                continue;
            }
            JSONObject pricePolicyResult = result.getJSONObject("data");
            LOG.info("开单取价返参：" + JsonUtil.toJson(pricePolicyResult));
            if (ObjectUtils.isEmpty(pricePolicyResult)) {
                entryItem.set("mingroupbuyingprice", BigDecimal.ZERO);
                continue;
            }
            BigDecimal lowestPrice = pricePolicyResult.getBigDecimal("lowestPrice");
            entryItem.set("mingroupbuyingprice", lowestPrice);
        }
        getView().updateView("goodsentryentity");
    }

    /**
     * 退货单：处理数量是否可编辑
     */
    private void returnCustomProcess(DynamicObject dataEntity) {
        // Gift rows get a locked sale quantity and other rows an editable one. Rows with the
        // no-source return biz type are left alone.
        String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
        if (StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue())) {
            return;
        }
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        for (DynamicObject entryEntity : entryEntities) {
            // 行号
            int index = DynamicObjectUtils.getInt(entryEntity, "seq") - 1;
            if (index < 0) {
                index = 0;
            }
            // 是否赠品
            boolean isPresent = DynamicObjectUtils.getBoolean(entryEntity, "ispresent");
            // 赠品：不允许编辑数量；非赠品：允许编辑数量
            getView().setEnable(!isPresent, index, "saleqty");
        }
    }

    /**
     * 售后订单与换货订单处理退货明细
     */
    private void fillEntityFromDrawParam(DynamicObject dataEntity, List<Map<String, Object>> lstReturnData) {
        // Copies the picker's return rules onto each delivery row of the drawn goods rows,
        // skipping rows whose sale option is "1", compared without case. Each field is written
        // only when the rule carries it.
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // The first row's wholebillpush must be present as a Boolean, and its value applies to
        // every row.
        boolean wholeBillPush = (boolean) lstReturnData.get(0).get("wholebillpush");
        //源配货行id->退货规则map
        Map<Long, Map<String, Object>> deliveryRuleMap = new HashMap<>();
        assembleReturnRuleFromDraw(lstReturnData, deliveryRuleMap, wholeBillPush);

        for (DynamicObject entryItem : entryEntity) {
            String saleOption = DynamicObjectUtils.getString(entryItem, "saleoption");
            if (StringUtils.equalsIgnoreCase(saleOption, "1")) {
                continue;
            }
            DynamicObjectCollection deliveryEntity = entryItem.getDynamicObjectCollection("salesorderdelivery");
            for (DynamicObject deliveryItem : deliveryEntity) {
                Map<String, Object> deliveryMap;
                if (!wholeBillPush) {
                    // Row mode finds the rule by the delivery row's source delivery entry id,
                    // which matches the subentryid key built by assembleReturnRuleFromDraw.
                    deliveryMap = deliveryRuleMap.get(deliveryItem.getLong("srcdeliveryentryid"));
                } else {
                    // Whole-bill mode looks the rule up by the target header's sourcebillid, so
                    // every delivery row shares one rule.
                    deliveryMap = deliveryRuleMap.get(dataEntity.getLong("sourcebillid"));
                }
                if (deliveryMap == null) {
                    continue;
                }

                Object deliveryStockType = deliveryMap.get("deliverystocktype");      //订货库存类型
                if (deliveryStockType != null) {
                    deliveryItem.set("deliverystocktype", deliveryStockType);
                }

                Object returnOrg = deliveryMap.get("returnorg");        //退货组织
                if (returnOrg != null) {
                    // A return org fills the inventory org, keeper and owner together.
                    deliveryItem.set("inventoryorgid", returnOrg);
                    deliveryItem.set("deliverykeeper", returnOrg);
                    deliveryItem.set("deliveryowner", returnOrg);
                }

                Object returnWareHouse = deliveryMap.get("returnwarehouse");        //退货仓
                if (returnWareHouse != null) {
                    deliveryItem.set("erpstockid", returnWareHouse);
                    // Setting the return warehouse clears the delivery stock so the two cannot
                    // disagree.
                    deliveryItem.set("deliverstockid", null);
                }

                Object returnType = deliveryMap.get("returntype"); //退货类型
                // The return type is written only when it is non-empty, while the other fields
                // need only be non-null.
                if (!ObjectUtils.isEmpty(returnType)) {
                    deliveryItem.set("returntype", returnType);
                }

                Object returnReason = deliveryMap.get("returnreason"); //退货原因
                if (returnReason != null) {
                    deliveryItem.set("returnreason", returnReason);
                }
            }

        }
    }

    /**
     * 获取退货规则，退货规则按照可退明细rowid -> (退货规则)map存储
     *
     * @param deliveryRuleMap 返参
     * @param wholebillpush   是否整单下推
     */
    private void assembleReturnRuleFromDraw(List<Map<String, Object>> lstReturnData, Map<Long, Map<String, Object>> deliveryRuleMap, boolean wholebillpush) {
        // Keys each picker row by source bill id in whole-bill mode, or by source delivery row id
        // otherwise. With duplicate keys the last row wins; for example, three rows with id 100
        // leave one entry, the third row. The id values must be Longs, or the cast fails.
        long sunEntryId;
        for (Map<String, Object> returnData : lstReturnData) {
            if (wholebillpush) {
                sunEntryId = (Long) returnData.get("id");   //源单id
            } else {
                sunEntryId = (Long) returnData.get("subentryid");   //源配货行id
            }
            deliveryRuleMap.put(sunEntryId, returnData);
        }
    }

    /**
     * 销售明细单位换算：
     * 1、数量从销售单位转换至主计量单位
     * 2、存在库存单位时，从主计量单位转换至库存单位
     */
    private void transferUnit(DynamicObject dataEntity) {
        // For each goods row with a material, sale unit and base unit, converts the sale quantity
        // to the base unit; when a stock unit is set, it converts that base quantity, not the sale
        // quantity, on to the stock unit. For example, if a box converts to 12 pieces, a sale of 2
        // boxes gives a base quantity of 24. Rows missing any of the three ids are skipped.
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        for (DynamicObject entryEntity : entryEntities) {
            BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(entryEntity, "saleqty");
            long materialId = DynamicObjectUtils.getPkValue(entryEntity, "materielid");
            long unitId = DynamicObjectUtils.getPkValue(entryEntity, "unit");
            long baseUnitId = DynamicObjectUtils.getPkValue(entryEntity, "baseunit");
            if (materialId == 0 || unitId == 0 || baseUnitId == 0) {
                continue;
            }
            // 主计量单位转换
            BigDecimal baseQty = UnitConvertHelper.calculateDestQty(saleQty, materialId, unitId, baseUnitId);
            entryEntity.set("baseunitqty", baseQty);
            // 库存单位转换
            long stockUnitId = DynamicObjectUtils.getPkValue(entryEntity, "stockunit");
            if (stockUnitId != 0) {
                BigDecimal stockQty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, stockUnitId);
                entryEntity.set("stockunitqty", stockQty);
            }
        }
        getView().updateView("goodsentryentity");
    }

    /**
     * 将非赠品行的退货原因、退货类型带到其关联赠品行的配货明细
     */
    private void updateGiftDeliveryData(DynamicObject dataEntity, long billTypeId) {
        // For each non-gift row, skipping rows with sale option "1" on change bills, reads the
        // return reason and type from the first delivery row and continues only when both are set.
        // Those values are copied to the row's gifts by two routes. Manual gifts are gift-send
        // rows whose comma list inisendgoodsseq contains this row's srcseq; their seq is matched
        // to goods rows by promoteseq. Promotion gifts are promote rows with a promotegoodsid,
        // whose promotegoodsseq is matched to goods rows by seq.
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        DynamicObjectCollection giftSendEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
        for (DynamicObject entryEntity : entryEntities) {
            // 赠品行不需要处理
            boolean isPresent = DynamicObjectUtils.getBoolean(entryEntity, "ispresent");
            if (isPresent) {
                continue;
            }
            // 换货单跳过销售选项为1的行
            if (billTypeId == BillTypeEnum.CHANGE.getId()) {
                String saleOption = DynamicObjectUtils.getString(entryEntity, "saleoption");
                if (StringUtils.equals(saleOption, "1")) {
                    continue;
                }
            }
            DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            }

            // 取第一行配货明细
            DynamicObject deliveryEntity = deliveryEntities.get(0);
            DynamicObject returnReason = DynamicObjectUtils.getDynamicObject(deliveryEntity, "returnreason");
            String returnType = DynamicObjectUtils.getString(deliveryEntity, "returntype");
            if (returnReason == null || StringUtils.isBlank(returnType)) {
                continue;
            }
            String srcSeq = DynamicObjectUtils.getString(entryEntity, "srcseq");
            // 手动赠品
            if (!CollectionUtils.isEmpty(giftSendEntities)) {
                Set<Integer> manualGiftSeqSet = giftSendEntities.stream().filter(p -> {
                    // The comma list is split and compared by whole item, so srcseq "2" matches
                    // "1,2" but not "12".
                    return Arrays.asList((DynamicObjectUtils.getString(p, "inisendgoodsseq")).split(",")).contains(srcSeq);
                }).map(q -> DynamicObjectUtils.getInt(q, "seq")).collect(Collectors.toSet());
                updateGiftDeliveryData(entryEntities, manualGiftSeqSet, returnReason, returnType, "promoteseq");
            }
            // 活动赠品
            DynamicObjectCollection promoteEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderpromote");
            if (!CollectionUtils.isEmpty(promoteEntities)) {
                Set<Integer> promoteGiftSeqSet = promoteEntities.stream().filter(p -> DynamicObjectUtils.getPkValue(p, "promotegoodsid") > 0)
                        .map(q -> DynamicObjectUtils.getInt(q, "promotegoodsseq")).collect(Collectors.toSet());
                updateGiftDeliveryData(entryEntities, promoteGiftSeqSet, returnReason, returnType, "seq");
            }
        }
    }

    /**
     * 为序号在giftSeqSet中的赠品行配货明细设置退货原因、退货类型
     */
    private void updateGiftDeliveryData(DynamicObjectCollection entryEntities, Set<Integer> giftSeqSet, DynamicObject reason, String type, String seqKey) {
        if (CollectionUtils.isEmpty(giftSeqSet)) {
            return;
        }
        List<DynamicObject> giftEntities = entryEntities.stream().filter(p -> {
            return DynamicObjectUtils.getBoolean(p, "ispresent") && giftSeqSet.contains(DynamicObjectUtils.getInt(p, seqKey));
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(giftEntities)) {
            return;
        }
        for (DynamicObject giftEntity : giftEntities) {
            DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(giftEntity, "salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            }
            deliveryEntities.forEach(x -> {
                x.set("returnreason", reason);
                x.set("returntype", type);
            });
        }
    }
}
