/*
 * Drives the member field of a point-of-sale sales order form. It sets up the member picker and
 * the member registration dialog, fills the order from the chosen member, and handles the
 * view-tickets operation. Picking or registering a member returns through closedCallBack under the
 * action ids "choose" or "register", and that path sets the member field. Setting the field raises
 * propertyChanged, which copies the member's contact, customer, balances and address onto the
 * order and its delivery rows, then rebuilds item promotions. Both dialogs receive the order's
 * business org, sale branch and customer ids, so they open in the same context as the order.
 */
package kd.occ.ocpos.formplugin.saleorder.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocdbd.business.helper.UserServiceHelper;
import kd.occ.ocdbd.common.enums.UserStatusEnum;
import kd.occ.ocpos.business.promotion.BuildParamHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderInventoryHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderMemberHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * Registers itself as the member field's quick-add listener, so the quick-add button opens member
 * registration instead of a plain new record.
 */
public class SalesOrderMemberEdit extends AbstractBillPlugIn implements BeforeQuickAddNewListener {

    /**
     * Hooks both member-field events when the form is set up. The F7 handler is a lambda, so it
     * reads the business org when the picker opens, not at registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit member = this.getView().getControl("member");
        member.addBeforeQuickAddNewListener(this);
        member.addBeforeF7SelectListener(event -> {
            DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorgid");
            long bizOrgId = DynamicObjectUtils.getPkValue(bizOrg);
            // A true result from the org check cancels the picker before any lookup is made.
            if (CommonUtils.checkBizOrg(this.getView(), bizOrgId)) {
                event.setCancel(true);
                return;
            }
            // The management split found for the org decides which members are listed. Without a
            // split the picker cannot be scoped, so it is cancelled and a tip is shown.
            DynamicObject split = UserServiceHelper.getUserSplitByNumberOrOrgId(null, bizOrgId);
            if (split == null) {
                NotificationUtil.showDefaultTipNotify("请先配置业务单元管理区隔。", this.getView());
                event.setCancel(true);
                return;
            }
            // Swaps the default list for the member list form and passes the order context plus
            // the split id as custom params.
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.setFormId("ocpos_listf7_member");
            showParameter.setCustomParams(this.getCustomParamsAboutMember());
            showParameter.setBillFormId("ocpos_user_pos");
            showParameter.setCustomParam("splitid", DynamicObjectUtils.getPkValue(split));
            // Only members of this split whose status is normal are listed. The same filter goes
            // into the list's filter parameter and also into the event's custom filters.
            QFilter filter = new QFilter("splitid", "=", DynamicObjectUtils.getPkValue(split));
            filter.and("userstatus", "=", UserStatusEnum.NORMAL.getValue());
            showParameter.getListFilterParameter().getQFilters().add(filter);
            showParameter.setShowTitle(true);
            // The inline picker opens at a fixed 960 by 580 size, with quick filter and filter
            // panels hidden.
            OpenStyle openStyle = showParameter.getOpenStyle();
            StyleCss css = new StyleCss();
            css.setHeight("580");
            css.setWidth("960");
            openStyle.setInlineStyleCss(css);
            showParameter.setCustomParam("isFromPos", "1");
            showParameter.setShowQuickFilter(false);
            showParameter.setShowFilter(false);
            // The picker's result comes back to closedCallBack under the action id "choose".
            showParameter.setCloseCallBack(new CloseCallBack(this, "choose"));
            List<QFilter> customFilters = new ArrayList<>(0);
            customFilters.add(filter);
            event.setCustomQFilters(customFilters);
        });
    }

    /**
     * Any quick-add on the member control is cancelled and replaced by a modal registration form
     * that carries the order context. Its result returns under "register". Quick-adds on other
     * controls pass through untouched.
     */
    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent e) {
        Control ctrl = (Control) e.getSource();
        if (StringUtils.equals(ctrl.getKey(), "member")) {
            e.setCancel(true);
            Map<String, Object> customParams = this.getCustomParamsAboutMember();
            FormShowParameter param = FormShowUtils.openNewForm("", "ocpos_registermember", ShowType.Modal, null, customParams);
            param.setCloseCallBack(new CloseCallBack(this, "register"));
            this.getView().showForm(param);
        }
    }

    /**
     * After the viewtickets operation runs, opens the ticket list for the current member.
     * Selection is disabled, the sale branch is 0 and no goods id is given.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (StringUtils.equals(key, "viewtickets")) {
            Map<String, Object> customParams = new HashMap<>(1);
            DynamicObject member = (DynamicObject) this.getModel().getValue("member");
            customParams.put("member", DynamicObjectUtils.getPkValue(member));
            customParams.put("isAllowSelect", Boolean.FALSE);
            customParams.put("salebranchid", 0L);
            customParams.put("goodsid", null);
            FormShowParameter param = FormShowUtils.openNewForm("", "ocpos_ticketinfos", ShowType.Modal, OperationStatus.ADDNEW, customParams);
            this.getView().showForm(param);
        }
    }

    /**
     * Dispatches on the action id. Empty return data, such as a dialog closed without a result, is
     * ignored, so the current member and balances stay as they are.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "register")) {
            // A registration result is used only when it is a Long. Both balances are zeroed
            // before the member is set, so the previous member's figures are cleared before the
            // new member's are loaded.
            if (returnData instanceof Long) {
                Long memberId = Long.parseLong(returnData.toString());
                this.getModel().setValue("integralbalance", BigDecimal.ZERO);
                this.getModel().setValue("storevaluebalance", BigDecimal.ZERO);
                this.getModel().setItemValueByID("member", memberId);
            }
        } else if (StringUtils.equals(actionId, "choose")) {
            // 先行清空数据
            this.getModel().setValue("integralbalance", BigDecimal.ZERO);
            this.getModel().setValue("storevaluebalance", BigDecimal.ZERO);
            // chooseMemberCallBack then sets the member and writes both balances again.
            this.chooseMemberCallBack(returnData);
        }
    }

    /**
     * Reads only the first entry of the change set as the member's new value. It fills the order
     * from that member first, then rebuilds the promotion entries.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (StringUtils.equals(key, "member")) {
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
            this.initMemberView(member);
            this.reMatchPromotion();
        }
    }

    // region member
    private Map<String, Object> getCustomParamsAboutMember() {
        // Collects the business org, sale branch and customer ids from the order. Both member
        // dialogs receive exactly these three keys.
        Map<String, Object> customParams = new HashMap<>(3);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        customParams.put("bizorgid", bizOrgId);
        long saleBranchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        customParams.put("salebranchid", saleBranchId);
        long customerId = DynamicObjectUtils.getPkValue(dataEntity, "customerid");
        customParams.put("customerid", customerId);
        return customParams;
    }

    /**
     * The picker can return three shapes: a list selection, a map holding the member and its
     * balances, or a bare member id. Any other type leaves memberId at 0 and both balances at
     * zero. Only the map shape supplies a stored-value balance; the other two look up points and
     * keep stored value at zero.
     */
    private void chooseMemberCallBack(Object returnData) {
        BigDecimal integral = BigDecimal.ZERO;
        BigDecimal storedValue = BigDecimal.ZERO;
        long memberId = 0L;
        if (returnData instanceof ListSelectedRowCollection) {
            Object[] pkValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
            // loadFromCache returns a map keyed by primary key. When several rows are selected,
            // the first value in that map becomes the member.
            Map<Object, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(pkValues, "ocdbd_user");
            DynamicObject member = members.values().stream().findFirst().orElse(null);
            memberId = DynamicObjectUtils.getPkValue(member);
            integral = SaleOrderMemberHelper.getPointValue(memberId);
        } else if (returnData instanceof Map) {
            // The map shape carries its own point and stored-value balances, so no lookup is made
            // for it.
            DynamicObject member = (DynamicObject) ((Map<?, ?>) returnData).get("member");
            integral = (BigDecimal) ((Map<?, ?>) returnData).get("pointvalue");
            storedValue = (BigDecimal) ((Map<?, ?>) returnData).get("amountvalue");
            memberId = DynamicObjectUtils.getPkValue(member);
        } else if (returnData instanceof Long) {
            memberId = CommonUtil.formatObejctToLong(returnData);
            integral = SaleOrderMemberHelper.getPointValue(memberId);
        }

        // 赋值前端
        this.getModel().setItemValueByID("member", memberId);
        // These are written after the member, so they replace the balances filled in for it; for a
        // plain id result the point balance is loaded and stored value stays zero.
        this.getModel().setValue("integralbalance", integral);
        this.getModel().setValue("storevaluebalance", storedValue);
    }

    //region  初始会员信息
    private void initMemberView(DynamicObject member) {
        String memberName;
        String memberPhone;
        DynamicObjectCollection userAddress = DynamicObjectUtils.getDynamicObjectCollection(member, "ocdbd_user_addr_entry");

        if (CollectionUtils.isEmpty(userAddress)) {
            memberName = DynamicObjectUtils.getString(member, "name");
            memberPhone = DynamicObjectUtils.getString(member, "mobile");
        } else {
            // Name and phone come from the first match in this order: a default address of the
            // fixed address type id, any address of that type, then the member's own name and
            // mobile. Example: a member with one non-default address of that type gets that
            // address's contact and phone.
            DynamicObject defaultAddress = userAddress.stream().filter(addr -> addr.getBoolean("isdefault"))
                    .filter(addr -> DynamicObjectUtils.getPkValue(addr, "addresstypeid") == 749865059609482240L).findAny()
                    .orElse(null);

            if (null == defaultAddress) {
                DynamicObject deliveryAddress = userAddress.stream().filter(addr -> DynamicObjectUtils.getPkValue(addr, "addresstypeid") == 749865059609482240L).findAny()
                        .orElse(null);
                if (deliveryAddress != null) {
                    memberName = DynamicObjectUtils.getString(deliveryAddress, "contact");
                    memberPhone = DynamicObjectUtils.getString(deliveryAddress, "phone");
                } else {
                    memberName = DynamicObjectUtils.getString(member, "name");
                    memberPhone = DynamicObjectUtils.getString(member, "mobile");
                }
            } else {
                memberName = DynamicObjectUtils.getString(defaultAddress, "contact");
                memberPhone = DynamicObjectUtils.getString(defaultAddress, "phone");
            }
        }
        this.getModel().setValue("customername", memberName);
        this.getModel().setValue("customerphone", memberPhone);

        // 重置会员客户
        long vipTypeId = DynamicObjectUtils.getPkValue(member, "viptypeid");
        // Only members whose vip type equals this fixed id put their own customer onto the order.
        // For any other member, the order's customer is left unchanged.
        if (vipTypeId == 1069513413337666560L) {
            long customerId = DynamicObjectUtils.getPkValue(member, "customerid");
            this.getModel().setValue("customerid", customerId);
        }
        // 初始积分余额
        long memberId = DynamicObjectUtils.getPkValue(member);
        // The point balance is looked up by member id. The stored-value balance is then reset to
        // zero regardless of the member.
        BigDecimal integral = SaleOrderMemberHelper.getPointValue(memberId);
        this.getModel().setValue("integralbalance", integral);
        // 初始储值余额
        this.getModel().setValue("storevaluebalance", BigDecimal.ZERO);

        DynamicObjectCollection addressEntry = DynamicObjectUtils.getDynamicObjectCollection(member, "ocdbd_user_addr_entry");
        String address = "";
        String districtId = "";
        if (!CollectionUtils.isEmpty(addressEntry)) {
            // Address choice is separate from the contact choice above. Among addresses of the
            // same type it takes the default one, or else the first in entry order. Example: with
            // two non-default addresses of that type, the first one's detailed address and
            // district are used.
            List<DynamicObject> lstAddress = addressEntry.stream().filter(x -> DynamicObjectUtils
                    .getPkValue(x, "addresstypeid") == 749865059609482240L).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(lstAddress)) {
                // 会员默认地址
                DynamicObject addressItem = lstAddress.stream().filter(x -> DynamicObjectUtils.getBoolean(x, "isdefault")).findFirst().orElse(null);
                // 首个地址
                if (addressItem == null) {
                    addressItem = lstAddress.get(0);
                }
                address = DynamicObjectUtils.getString(addressItem, "detailedaddress");
                districtId = DynamicObjectUtils.getString(addressItem, "districtid");
            }
        }
        // An empty district or the string "0" clears the admin division rather than storing a zero
        // id.
        if (!StringUtils.isEmpty(districtId) && !StringUtils.equals(districtId, "0")) {
            this.getModel().setValue("admindivisionid", districtId);
        } else {
            this.getModel().setValue("admindivisionid", null);
        }
        this.getModel().setValue("customeraddress", address);

        // Delivery rows are updated only when a member is present.
        if (!ObjectUtils.isEmpty(member)) {
            this.updateMemberDelivery(memberName, memberPhone, address);
        }
    }
    //endregion

    private void updateMemberDelivery(String memberName, String memberPhone, String address) {
        // Copies contact, phone and address onto every delivery row under each goods line.
        // Reserve-type bills and orders with no goods lines are skipped. The admin division is
        // read back from the order after initMemberView set it, so every row gets the same
        // district.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        if (StringUtils.equals(this.getView().getEntityId(), BillTypeEnum.RESERVE.getNumber())) {
            return;
        }
        String adminDivisionId = DynamicObjectUtils.getString(dataEntity, "admindivisionid");
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            }

            // 更新配送点信息的联系人和联系电话
            for (DynamicObject deliveryEntity : deliveryEntities) {
                deliveryEntity.set("consignee", memberName);
                // Drops everything up to and including the first hyphen, e.g. "0755-1234567"
                // becomes "1234567"; every row starts from the original value.
                String deliverPhone = memberPhone;
                if (deliverPhone.contains("-")) {
                    deliverPhone = deliverPhone.substring(deliverPhone.indexOf('-') + 1);
                }
                deliveryEntity.set("deliverphonenumber", deliverPhone);
                // 更新配送地址
                SaleOrderInventoryHelper.upadateDeliveryAddress(deliveryEntity, adminDivisionId, address);
            }
            // Refreshes the delivery grid once for each goods line that has delivery rows.
            this.getView().updateView("salesorderdelivery");
        }
    }
    //endregion

    //region 重新匹配满赠
    private void reMatchPromotion() {
        // Runs only on the ocpos_saleorder form, and not when the business type is "C". All
        // promotion entries are cleared first, then each goods line is matched again by its index.
        String bizType = this.getView().getModel().getValue("biztype").toString();
        if (!StringUtils.equals("ocpos_saleorder", this.getView().getEntityId()) || StringUtils.equals("C", bizType)) {
            return;
        }

        // 获取当前单据数据包
        DynamicObject currentBill = this.getView().getModel().getDataEntity(true);
        // 单据体
        DynamicObjectCollection saleOrderGoodList = currentBill.getDynamicObjectCollection("goodsentryentity");
        // 销售赠品
        DynamicObjectCollection saleOrderPromotionList = currentBill.getDynamicObjectCollection("promotionentity");
        // 清空所有促销活动
        saleOrderPromotionList.clear();
        // 商品重新传入到满赠
        for (int index = 0; index < saleOrderGoodList.size(); index++) {
            // Lines with no goods item are skipped. The helper receives the whole goods collection
            // plus the line index, not the single row.
            if (saleOrderGoodList.get(index).getDynamicObject("goodsid") == null) {
                continue;
            }
            BuildParamHelper.matchItemPromotion(this.getView(), saleOrderGoodList, index);
        }
    }
    //endregion
}
