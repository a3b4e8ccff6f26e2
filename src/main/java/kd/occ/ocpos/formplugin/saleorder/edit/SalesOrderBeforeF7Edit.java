/*
 * Restricts or replaces the lookup (F7) lists on a retail sales order form, so that each lookup
 * only offers records that fit the store, organisation, row values and store system parameters
 * already entered. The plug-in registers itself as the before-lookup listener on each listed field
 * that the form actually has. When a lookup opens, beforeF7Select dispatches on the field key to
 * one handler. That handler either cancels the event after showing a tip, because a prerequisite
 * value is missing, or adds a filter or reconfigures the list to show. Header values come from the
 * bill entity, and row values come from the model at the event's row index.
 */
package kd.occ.ocpos.formplugin.saleorder.edit;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.saleorder.SaleOrderItemF7Filter;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.saleorder.InventoryUtils;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * 门店零售(销售单)F7事件
 *
 */
public class SalesOrderBeforeF7Edit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 需要设置F7过滤条件的字段
     */
    private static final String[] F7FIELD_KEYS = {"salebranchid", "saler", "customerid", "itemsale", "goodsid", "barcode", "goodssaler", "saledepartment", "delivergoodsid", "deliverbarcodeid", "deliverstockid",
            "stockpositionid","erpstockid","erpstockpositionid", "deliverymode", "inventoryorgid"};

    /**
     * 注册字段F7事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only keys that exist as fields on this bill's entity type are registered, so a key that
        // this form's metadata lacks is skipped before getControl is asked for it.
        List<String> allFieldKeys = getModel().getDataEntityType().getAllFields().values()
                .stream().map(IMetadata::getName).collect(Collectors.toList());
        for (String f7FieldKey : F7FIELD_KEYS) {
            if (allFieldKeys.contains(f7FieldKey)) {
                BasedataEdit bEdit = this.getView().getControl(f7FieldKey);
                // A field can exist in the entity yet have no control on the current view; such
                // keys are skipped rather than failing on the listener call.
                if (ObjectUtils.isEmpty(bEdit)) {
                    continue;
                }
                // Registering here is what makes beforeF7Select fire for this field; a key absent
                // from F7FIELD_KEYS never reaches the switch below.
                bEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * 基础资料字段F7过滤事件
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The switch below keys on the property name, so one handler can serve several fields, for
        // example saler and goodssaler.
        String key = e.getProperty().getName();
        // 获取当前行号
        int index = e.getRow();
        // Header-level values such as store, business organisation, currency and member are read
        // from this entity by the handlers below.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 根据字段的Key值设置F7过滤条件
        switch (key) {
            // The order-level store lookup needs no row index; only the bill type decides which
            // filter applies.
            case "salebranchid":
                beforeBranchF7Select(e, dataEntity);
                break;
            case "customerid":
                beforeCustomerF7Select(e, dataEntity);
                break;
            // Replaces the lookup list with the price list listing instead of filtering the
            // default one.
            case "itemsale":
                beforeSaleContentF7Select(e, dataEntity, index);
                break;
            case "goodsid":
            case "barcode":
                // The key is passed on so the item filter can tell a goods lookup from a barcode
                // lookup.
                beforeItemsInfoF7Select(e, dataEntity, key, index);
                break;
            case "saler":
            case "goodssaler":
                beforeSalerF7Select(e, dataEntity);
                break;
            case "deliverymode":
                // Row-level fields take the event row so the filter is built from values on the
                // same entry line.
                beforeDeliveryModeF7Select(e,index);
                break;
            case "deliverstockid":
            case "erpstockid":
                beforeStockF7Select(e, key, index);
                break;
            case "stockpositionid":
                // Each position field reads the warehouse from its own column: stock positions use
                // "stockid", ERP stock positions use "erpstockid".
                beforeStockPositionF7Select(e, key, "stockid", index);
                break;
            case "erpstockpositionid":
                beforeStockPositionF7Select(e, key, "erpstockid", index);
                break;
            case "inventoryorgid":
                beforeInvOrgF7Select(e, dataEntity, index);
                break;
            case "saledepartment":
                beforeSaleDeptF7Select(e, index);
                break;
            case "delivergoodsid":
            case "deliverbarcodeid":
                beforeDeliveryItemsInfoF7Select(e, key);
                break;
            // Each of the sixteen keys in F7FIELD_KEYS has a case above, so the default only
            // leaves the event untouched for a field registered by other means.
            default:
                break;
        }
    }

    /**
     * 商品F7过滤事件
     *
     * @param e
     * @param dataEntity
     * @param key
     * @param index
     */
    public void beforeItemsInfoF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity, String key, int index) {

        // Checks run in a fixed order (store and organisation, member, then the sales-scope
        // rules), and the first that fails cancels the lookup and stops the rest.
        IFormView view = this.getView();
        // 获取门店
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // 获取业务组织
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        // 门店和业务组织均不能为空
        if(branchId == 0 || orgId == 0) {
            // A zero primary key means the header reference is not filled in; either one being
            // zero cancels the lookup.
            NotificationUtil.showDefaultTipNotify("开单门店或业务组织异常。", view);
            e.setCancel(true);
            return;
        }
        // 判断顾客是否必录,如果必录,且未录入，取消F7弹出
        boolean memberIsBlank = checkMemberIsBlank(dataEntity);
        if (memberIsBlank) {
            e.setCancel(true);
            return;
        }

        // 判断该组织是否启用了人员可销范围控制
        boolean isEnableUserScopes = isEnableUserScopes(dataEntity);
        // 处理启用了人员可销范围控制的情况
        DynamicObject entryEntity = this.getModel().getEntryRowEntity("goodsentryentity", index);
        // Both ids stay zero when sales-scope control is off and are passed on as zero to the item
        // filter.
        long saleManId = 0L;
        long saleDeptId = 0L;
        if (isEnableUserScopes) {
            // With scope control on, the header salesperson must be set before the row-level
            // salesperson and department are checked.
            boolean saleManIsBlank = checkSaleManIsBlank(dataEntity);
            if (saleManIsBlank) {
                e.setCancel(true);
                return;
            }
            DynamicObject goodsSaleMan = DynamicObjectUtils.getDynamicObject(entryEntity, "goodssaler");
            // The id used is that of the system user linked to the row's salesperson, not the
            // salesperson record itself.
            saleManId = DynamicObjectUtils.getPkValue(goodsSaleMan, "sysuser");
            saleDeptId = DynamicObjectUtils.getPkValue(entryEntity, "saledepartment");
            // Both the row salesperson's user and the row department must be filled, since the
            // scoped item filter needs both.
            if (saleManId == 0 || saleDeptId == 0) {
                NotificationUtil.showDefaultTipNotify("该业务组织启用了人员可销范围控制， " +
                        "请先录入商品销售员和销售部门信息。", view);
                e.setCancel(true);
                return;
            }
        }
        // 获取币别ID
        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currencyid");
        // 获取商品ID
        long goodsId = DynamicObjectUtils.getPkValue(entryEntity, "goodsid");
        // 商品F7过滤事件
        SaleOrderItemF7Filter.beforeItemF7Filter(e, view, orgId, branchId,
                currencyId,key, isEnableUserScopes, saleDeptId, saleManId, goodsId);
    }

    /**
     * 渠道商品价目表F7过滤事件
     *
     * @param e
     * @param dataEntity
     * @param index
     */
    public void beforeSaleContentF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity,
                                          int index) {
        // 获取门店
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // 判断门店是否为空
        boolean branchIsBlank = CommonUtils.checkBranchIsBlank(this.getView(), branchId);
        // The store check shows its own tip, so this method only cancels.
        if (branchIsBlank) {
            e.setCancel(true);
            return;
        }
        // 判断顾客是否必录,如果必录,且未录入，取消F7弹出
        boolean memberIsBlank = checkMemberIsBlank(dataEntity);
        if (memberIsBlank) {
            e.setCancel(true);
            return;
        }

        // 判断该组织是否启用了人员可销范围控制
        boolean isEnableUserScopes = isEnableUserScopes(dataEntity);
        // 处理启用了人员可销范围控制的情况
        if (isEnableUserScopes) {
           // Same scope checks as the goods lookup, but the entry row is read only when scope
           // control is on; the ids found here serve only this check.
           boolean saleManIsBlank = checkSaleManIsBlank(dataEntity);
            if (saleManIsBlank) {
                e.setCancel(true);
                return;
            }
           DynamicObject entryEntity = this.getModel().getEntryRowEntity("goodsentryentity", index);
           DynamicObject goodsSaleMan = DynamicObjectUtils.getDynamicObject(entryEntity, "goodssaler");
           long saleManId = DynamicObjectUtils.getPkValue(goodsSaleMan, "sysuser");
           long saleDeptId = DynamicObjectUtils.getPkValue(entryEntity, "saledepartment");
           if (saleManId == 0 || saleDeptId == 0) {
               NotificationUtil.showDefaultTipNotify("该业务组织启用了人员可销范围控制， " +
                       "请先录入商品销售员和销售部门信息。", this.getView());
               e.setCancel(true);
               return;
           }
        }

        // 获取币别ID
        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currencyid");
        // 获取传递Id
        Map<String, Object> customParams = new HashMap<>(3);
        // The store id goes to the list under the name channelid, together with the header
        // currency.
        customParams.put("channelid", branchId);
        customParams.put("currencyid", currencyId);

        // 打开F7页面
        ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
        // 设置ListView的billFormId
        parameter.setBillFormId("ocpos_salecontent");
        // 设置自定义参数
        parameter.setCustomParams(customParams);
        // The default lookup form is swapped for the goods list form showing price list entries,
        // with one selection, no filter panels and no approved-only switch.
        parameter.setCaption("商品列表");
        // 设置ListView的FormId
        parameter.setFormId("ocpos_goods_listf7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(false);
        parameter.setShowApproved(false);
        parameter.setShowFilter(false);
        parameter.setShowQuickFilter(false);
        parameter.setShowTitle(true);
        // 传递过滤条件
        QFilter filter = PosItemUtil.getSaleContentFilter(branchId, currencyId, "");
        // The single filter is handed over as the list's filter parameter, so the list shows only
        // price list entries for this store and currency.
        ListFilterParameter filterParameter = new ListFilterParameter(Collections.singletonList(filter), null);
        parameter.setListFilterParameter(filterParameter);
    }

    /**
     * 开单门店页面F7事件
     * @param e
     */
    public void beforeBranchF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        QFilter filter;
        // Store-type bills get the store-specific branch filter; any other bill type, including
        // one with no bill type set, gets the general one.
        if (billTypeId == BillTypeEnum.STORE.getId()) {
            filter = F7Util.getBranchSalerFilterToStore();
        }else{
            filter = F7Util.getBranchSalerFilter();
        }
        F7Utils.addF7Filter(e, filter);
    }

    /**
     *
     * 销售顾客页面F7事件
     * @param e
     */
    public void beforeCustomerF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        // Unlike the item checks, any non-positive organisation id cancels here.
        if (orgId <= 0) {
            NotificationUtil.showDefaultTipNotify("业务组织异常。", getView());
            e.setCancel(true);
            return;
        }
        // 页面F7过滤
        QFilter filter = F7Utils.getCommonStatusFilter();
        // Combines the common status filter with the base data control filter for customers under
        // the business organisation, applied on the id field.
        filter.and(BaseDataServiceHelper.getBaseDataProFilter("bd_customer", orgId, "id"));
        F7Utils.addF7Filter(e, filter);
    }

    /**
     * 销售员F7事件
     * @param e
     * @param dataEntity
     */
    private void beforeSalerF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // Both the header salesperson and the row salesperson are limited to people of the header
        // store, so the store must be chosen first.
        if (CommonUtils.checkBranchIsBlank(this.getView(), branchId)) {
            e.setCancel(true);
            return;
        }
        QFilter filter = F7Util.getSalerFilter(branchId);
        F7Utils.addF7Filter(e, filter);
    }

    /**
     * 配送方式F7事件
     *
     * @param e
     */
    private void beforeDeliveryModeF7Select(BeforeF7SelectEvent e, int index) {
        // Delivery modes are filtered by the delivery goods on the same row; the value is passed
        // on as read, even when the row has no goods.
        DynamicObject goods = (DynamicObject) this.getModel().getValue("delivergoodsid", index);
        // 根据当前行商品过滤
        QFilter filter = F7Util.getDistributionModeFilter(goods);
        F7Utils.addF7Filter(e, filter);
    }

    /**
     * 仓库F7事件
     *
     * @param e
     * @param key
     */
    private void beforeStockF7Select(BeforeF7SelectEvent e, String key, int index) {
        // The key chooses the source of the filter: the delivery store of the row for
        // deliverstockid, or the row's inventory organisation for erpstockid.
        QFilter filter = getStockFilter(key, index);
        F7Utils.addF7Filter(e, filter);
    }

    /**
     * 基库/ERP仓存储位置
     *
     * @param e
     * @param key
     * @param index
     */
    private void beforeStockPositionF7Select(BeforeF7SelectEvent e, String key, String stockKey, int index) {
        // stockKey names the warehouse column on the same row, so a position list only offers
        // positions of the warehouse already chosen there.
        QFilter filter = getStockPositionIdFilter(key, stockKey, index);
        F7Utils.addF7Filter(e, filter);
    }

    /**
     * 库存组织F7过滤
     *
     * @param e
     * @param dataEntity
     * @param index
     */
    private void beforeInvOrgF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity, int index) {
        // 获取门店
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // 获取业务组织
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        // 门店和业务组织均不能为空
        if(orgId == 0 || branchId == 0) {
            // Both ids are needed because the query range parameter is read per organisation and
            // store.
            NotificationUtil.showDefaultTipNotify("业务组织或开单门店异常。", this.getView());
            e.setCancel(true);
            return;
        }
        // 获取库存组织查询取数范围
        String invQueryRange = SystemParamUtil.getInvQueryRange(orgId, branchId);
        // When the row has no ERP warehouse, any inventory organisation within the query range is
        // offered.
        DynamicObject stock = (DynamicObject) this.getModel().getValue("erpstockid", index);
        QFilter filter;
        if(stock == null) {
            filter = F7Util.getStockOrgFilter(orgId, invQueryRange);
        }else{
            List<Long> invOrgIds = InventoryUtils.getInvOrgIds(orgId, invQueryRange);
            long stockId = DynamicObjectUtils.getPkValue(stock);
            List<Long> invOrgIdsByStock = InventoryUtils.getInvOrgIdsByStock(stockId);
            // retainAll keeps only organisations that are both in range and linked to the chosen
            // warehouse; for example range ids [1, 2, 3] and warehouse ids [2, 5] leave [2], and
            // no overlap leaves an empty list for the filter.
            invOrgIds.retainAll(invOrgIdsByStock);
            filter = new QFilter("id", "in", invOrgIds);
        }
        F7Utils.addF7Filter(e, filter);
    }

    /**
     * 销售部门F7事件
     *
     * @param e
     */
    private void beforeSaleDeptF7Select(BeforeF7SelectEvent e, int index) {
        // The department list depends on the salesperson of the same row, so that salesperson must
        // be chosen first.
        DynamicObject saler = (DynamicObject) this.getModel().getValue("goodssaler", index);
        // 销售员信息为空，则提示
        if (saler == null) {
            NotificationUtil.showDefaultTipNotify("请先选择销售员信息。", this.getView());
            e.setCancel(true);
            return;
        }
        QFilter filter = F7Util.getSaleDeptFilter(saler);
        F7Utils.addF7Filter(e, filter);
    }

    /**
     * （销售单）发货通知商品信息F7事件
     *
     * @param e
     * @param key
     */
    private void beforeDeliveryItemsInfoF7Select(BeforeF7SelectEvent e, String key) {
        // Delivery goods and barcode lookups are pinned to the goods or barcode of the parent
        // goods row.
        QFilter filter = getDeliveryGoodsFilter(key);
        F7Utils.addF7Filter(e, filter);
    }

    /**
     * 获取仓库过滤
     *
     * @param key
     * @param index
     * @return
     */
    private QFilter getStockFilter(String key, int index) {
        QFilter filter;
        if (StringUtils.equals(key, "deliverstockid")) {
            // 配送门店
            DynamicObject saleBranch = (DynamicObject) this.getModel().getValue("deliverdeliverybranchid", index);
            filter = F7Util.getStockIdFilter(saleBranch);
        } else{
            DynamicObject inventoryOrg = (DynamicObject) this.getModel().getValue("inventoryorgid", index);
            // The primary key of the row's inventory organisation is the only input to the
            // warehouse service call below.
            long inventoryOrgId = DynamicObjectUtils.getPkValue(inventoryOrg);
            // 获取库存组织下已启用的仓库ID
            List<Long> lstStockId = (List<Long>) DispatchServiceHelper.invokeBizService("scmc", "im", "IWareHouseService", "getAllSetupWarehouseIDs", new Object[]{Collections.singletonList(inventoryOrgId)});
            filter = new QFilter("Id", "in", lstStockId);
        }
        return filter;
    }

    /**
     * 获取仓存位置过滤条件
     *
     * @param key
     * @param index
     * @return
     */
    private QFilter getStockPositionIdFilter(String key, String stockKey, int index) {
        DynamicObject stock = (DynamicObject) this.getModel().getValue(stockKey, index);
        // The warehouse id comes from the column named by stockKey, so the caller decides which
        // warehouse column governs the position.
        long stockId = DynamicObjectUtils.getPkValue(stock);
        // 如果当前为基库仓存位置
        if (StringUtils.equals(key, "stockpositionid")) {
            // Only stockpositionid takes the base position filter; every other key, in practice
            // erpstockpositionid, takes the ERP one.
            return F7Util.getStockPositionidFilter(stockId);
        }
        // 否则，ERP仓存位置
        return F7Util.getErpStockPositionidFilter(stockId);
    }

    /**
     * 销售商品信息过滤条件
     *
     * @param key
     * @return
     */
    private QFilter getDeliveryGoodsFilter(String key) {
        DynamicObjectCollection subEntry = this.getModel().getEntryEntity("salesorderdelivery");
        // The delivery entries hang under a goods row, and the parent of the collection the model
        // returns is that goods row.
        DynamicObject parent = (DynamicObject) subEntry.getParent();
        if (StringUtils.equals(key, "delivergoodsid")) {
            long goodsId = DynamicObjectUtils.getPkValue(parent, "goodsid");
            // An equality filter on id leaves exactly one choice: the parent row's goods.
            return new QFilter("id", "=", goodsId);
        }
        // Any key other than delivergoodsid, in practice deliverbarcodeid, is limited to the
        // parent row's barcode.
        long barCodeId = DynamicObjectUtils.getPkValue(parent, "barcode");
        return new QFilter("id", "=", barCodeId);
    }

    /**
     * 判断顾客是否必录及为空
     *
     * @param dataEntity
     * @return
     */
    private boolean checkMemberIsBlank(DynamicObject dataEntity) {
        long saleOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // Whether a member is mandatory is a store system parameter read per business organisation
        // and store.
        boolean isMemberMustInput = SystemParamUtil.getIsMustInputMember(saleOrgId, branchId);
        DynamicObject member = DynamicObjectUtils.getDynamicObject(dataEntity, "member");
        // Returns true only when a member is required and none is entered; the tip is shown here,
        // and the caller does the cancelling.
        if (isMemberMustInput && ObjectUtils.isEmpty(member)){
            NotificationUtil.showDefaultTipNotify("门店系统参数启用了会员必录参数，" +
                    "请先录入会员信息。", this.getView());
            return true;
        }
        return false;
    }

    /**
     * 判断销售员是否为空
     *
     * @param dataEntity
     * @return
     */
    private boolean checkSaleManIsBlank(DynamicObject dataEntity) {
        long saleManId = DynamicObjectUtils.getPkValue(dataEntity, "saler");
        // Checks the header salesperson, not the row one; a non-positive id counts as missing and
        // shows the tip before returning true.
        if (saleManId <= 0) {
            NotificationUtil.showDefaultTipNotify("请先录入销售员信息。", this.getView());
            return true;
        }
        return false;
    }

    /**
     * 判断是否启用了人员可销范围控制
     * @param dataEntity
     * @return
     */
    private boolean isEnableUserScopes(DynamicObject dataEntity) {
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // The scope-control switch is read per organisation and store, so changing either header
        // field can change which checks the item lookups run.
        return SystemParamUtil.getIsEnableUserScopes(bizOrgId, branchId);
    }

}
