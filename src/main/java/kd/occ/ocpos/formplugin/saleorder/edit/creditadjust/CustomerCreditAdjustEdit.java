/*
 * Drives the customer credit adjustment bill form, where entry rows are filled from sale orders
 * picked in a separate modal form. When a new bill is created, the adjust branch is set to the
 * default owner, and the org is then set to that branch's sale org. A successful choosesrcbill
 * operation calls showForm, which passes the branch and org ids to the picker. The close callback,
 * tagged with the same action id, takes the chosen rows, clears entryentity and rebuilds it
 * through setEntryValue. Because showForm refuses to open while either id is zero, the header must
 * be filled before choosing source bills.
 */
package kd.occ.ocpos.formplugin.saleorder.edit.creditadjust;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.OwnerUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @description: 客户赊欠调整单添加数据操作
 **/
public class CustomerCreditAdjustEdit extends AbstractBillPlugIn {

    /**
     * Used both as the form id passed to openNewForm and as the close callback action id, so
     * closedCallBack only handles data returned from this picker.
     */
    private static final String ACTION_SALEORDER_ADJUST = "ocpos_saleorder_adjust";

    public static final String BOS_LIST = "bos_listf7";

    /**
     * 注册监听
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit control = (BasedataEdit)this.getView().getControl("adjustbranch");
        // Runs each time the branch picker opens, so the owner id list is fetched fresh every
        // time, not once at registration.
        control.addBeforeF7SelectListener(event -> {
            ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
            List<Long> branchIdList = OwnerUtil.getOwnerIds();
            formShowParameter.setFormId(BOS_LIST);
            // Limits the branch list to the ids returned by OwnerUtil.getOwnerIds.
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("Id","in",branchIdList));
        });
    }

    /**
     * 创建数据后
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject dataEntity = getModel().getDataEntity();
        long branchId = initializeBranchId();
        // The branch is set before the org is read, because the sale org is taken from the loaded
        // branch object. Doing it in the other order would read an empty branch.
        this.getModel().setItemValueByID("adjustbranch", branchId);
        DynamicObject branch = DynamicObjectUtils.getDynamicObject(dataEntity, "adjustbranch");
        long orgId = DynamicObjectUtil.getPkValue(branch, "saleorg");
        this.getModel().setItemValueByID("org", orgId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        // The picker opens only when choosesrcbill returns a result that is successful. A null or
        // failed result leaves the view unchanged.
        if (result == null) {
            return;
        }
        if (!result.isSuccess()) {
            return;
        }
        if(StringUtils.equals(key, "choosesrcbill")) {
            showForm();
        }
    }

    /**
     * 关闭回调
     * @param e 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // Nothing is returned when the picker is closed without confirming, and existing entries
        // are then kept.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        String actionId = e.getActionId();
        // Besides matching the action id, the data must be a DynamicObjectCollection before it is
        // cast. Other return types are ignored.
        if (StringUtils.equals(actionId,ACTION_SALEORDER_ADJUST) && returnData instanceof DynamicObjectCollection) {
            DynamicObjectCollection data = (DynamicObjectCollection)returnData;
            DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(data) || entrys == null) {
                return;
            }
            // Existing rows are cleared rather than appended to, so choosing again replaces the
            // rows and does not duplicate them.
            entrys.clear();
            setEntryValue(data,entrys);
            getView().updateView("entryentity");
        }
    }

    /**
     * Builds one new entry per returned row. Customers, members and cashiers are each loaded in
     * one batch by id, and each row then finds its object by primary key in the loaded arrays.
     */
    private void setEntryValue(DynamicObjectCollection data, DynamicObjectCollection entrys) {
        DynamicObject doBranch = (DynamicObject)getModel().getValue("adjustbranch");
        // Every entry gets the same settlement, the credit payment mode, so it is loaded once
        // outside the loop.
        DynamicObject doSettlement = BusinessDataServiceHelper.loadSingle(Long.valueOf(PaymentModeEnum.creditpay.getKey()), "ocdbd_paymode");
        // Each id list has one element per returned row, including repeats, so the size checks
        // below pass whenever data is non-empty.
        List<Object> oCustomerIds = data.stream().map(x -> x.get("customerid")).collect(Collectors.toList());
        List<Object> oMemberIds = data.stream().map(x -> x.get("memberid")).collect(Collectors.toList());
        List<Object> oCashierIds = data.stream().map(x -> x.get("cashierid")).collect(Collectors.toList());
        DynamicObject[] customers = null;
        DynamicObject[] members = null;
        DynamicObject[] cashiers = null;
        if (oCustomerIds.size() > 0) {
            // A blank object is created here only to get the entity type that load needs.
            IDataEntityType dataEntityType = BusinessDataServiceHelper.newDynamicObject("bd_customer").getDataEntityType();
            customers = BusinessDataServiceHelper.load(oCustomerIds.toArray(), dataEntityType);
        }
        if (oMemberIds.size() > 0) {
            IDataEntityType dataEntityType = BusinessDataServiceHelper.newDynamicObject("ocdbd_user").getDataEntityType();
            members = BusinessDataServiceHelper.load(oMemberIds.toArray(), dataEntityType);
        }
        if (oCashierIds.size() > 0) {
            IDataEntityType dataEntityType = BusinessDataServiceHelper.newDynamicObject("ocdbd_channeluser").getDataEntityType();
            cashiers = BusinessDataServiceHelper.load(oCashierIds.toArray(), dataEntityType);
        }

        for (DynamicObject item : data) {
            DynamicObject entry = entrys.addNew();
            long billId = DynamicObjectUtils.getLong(item, "id");
            long entryId = DynamicObjectUtils.getLong(item, "entryid");
            long creditAccountId = DynamicObjectUtils.getLong(item, "creditaccountid");
            // The picker's id and entryid are stored as billid and finentryid, which link the
            // entry to the source order and its settlement line.
            entry.set("billid", billId);
            entry.set("finentryid", entryId);
            entry.set("creditaccountid", creditAccountId);
            entry.set("srcbillno", DynamicObjectUtils.getString(item, "billno"));
            long customerId = DynamicObjectUtils.getLong(item, "customerid");
            // A zero id leaves the field unset. If no loaded customer matches, orElse sets it to
            // null. Each row scans the whole array, so 20 rows against 20 customers cost 400
            // comparisons.
            if (customerId > 0 && customers != null && customers.length > 0) {
                DynamicObject doCustomer = Arrays.stream(customers).filter(x -> DynamicObjectUtils.getPkValue(x) == customerId).findFirst().orElse(null);
                entry.set("customer", doCustomer);
            }
            entry.set("customerphone", DynamicObjectUtils.getString(item, "customerphone"));
            long memberId = DynamicObjectUtils.getLong(item, "memberid");
            if (memberId > 0 && members != null && members.length > 0) {
                DynamicObject doMember = Arrays.stream(members).filter(x -> DynamicObjectUtils.getPkValue(x) == memberId).findFirst().orElse(null);
                entry.set("member", doMember);
            }
            long cashierId = DynamicObjectUtils.getLong(item, "cashierid");
            if (cashierId > 0 && cashiers != null && cashiers.length > 0) {
                DynamicObject doCashier = Arrays.stream(cashiers).filter(x -> DynamicObjectUtils.getPkValue(x) == cashierId).findFirst().orElse(null);
                entry.set("cashier", doCashier);
            }
            // The source order's bizdate is stored as the entry's billdate.
            entry.set("billdate", DynamicObjectUtils.getDate(item, "bizdate"));
            entry.set("settlement", doSettlement);
            entry.set("creditamount", DynamicObjectUtils.getBigDecimal(item, "creditamount"));
            entry.set("alrsettleamount", DynamicObjectUtils.getBigDecimal(item, "alrsettleamount"));
            entry.set("amount", DynamicObjectUtils.getBigDecimal(item, "amount"));
            entry.set("receivabledate", DynamicObjectUtils.getDate(item, "receivabledate"));
            // Every entry gets the header branch. The picker only lists orders whose salebranchid
            // equals this branch, so the two agree.
            entry.set("salebranch", doBranch);
        }
    }

    /**
     * 初始化门店ID
     * @return long
     */
    private long initializeBranchId() {
        return OwnerUtil.getDefaultOwnerId();
    }

    /**
     * 显示单据选择窗口
     */
    private void showForm() {
        DynamicObject bill = getModel().getDataEntity(true);
        long branchId = DynamicObjectUtils.getPkValue(bill, "adjustbranch");
        long orgId = DynamicObjectUtils.getPkValue(bill, "org");
        // A zero id means the field is still empty, so a tip is shown and the picker does not
        // open.
        if (branchId == 0 || orgId == 0) {
            NotificationUtil.showDefaultTipNotify("请先维护调整门店和业务组织。",getView());
            return;
        }
        Map<String, Object> customsParams = new HashMap<>(0);
        // These keys are read back by the picker's afterCreateNewData.
        customsParams.put("branchid", branchId);
        customsParams.put("orgid", orgId);
        FormShowParameter param = FormShowUtils.openNewForm("赊销调整单选单",ACTION_SALEORDER_ADJUST, ShowType.Modal, OperationStatus.ADDNEW, customsParams);
        // Routes the picker's returned data to closedCallBack under ACTION_SALEORDER_ADJUST.
        param.setCloseCallBack(new CloseCallBack(this, ACTION_SALEORDER_ADJUST));
        getView().showForm(param);
    }
}
