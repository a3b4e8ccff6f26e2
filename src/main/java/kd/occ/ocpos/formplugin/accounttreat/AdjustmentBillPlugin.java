/*
 * Drives the advance-payment adjustment bill form. On a new bill it finds the current user's
 * enabled default channel-user record, uses its owner as the store and, if that user is a cashier,
 * as the processor; it also fills the processing department and the first entry row. storeId is
 * written to the page cache so that beforeF7Select can read it back when limiting the processor
 * choices. The import operation opens ocpos_importadjust as a modal; closedCallBack appends the
 * returned rows to adjustentry. Every operation on a bill with adjustment rows first goes through
 * AutoPaymentBillHelper.handlerAdjustmentBill, and any exception from it cancels that operation.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocpos.business.fundhelper.AutoPaymentBillHelper;
import kd.occ.ocpos.common.util.OwnerUtil;

/**
 * 功能描述：预交金调整
 */

public class AdjustmentBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Owner id of the user's default channel-user record; 0 means none was found, and in that case
     * the processor F7 has no extra filter.
     */
    private Long storeId = 0L;

    private static final String IMPORTUNITY = "importentry";
    /**
     * 选择导入的预交金调整明细行单据标识
     */
    private static final String CK_ADJUST = "adjust";
    /**
     * Form used for the store F7, so the store choices appear in a plain list.
     */
    public static final String BOS_LIST = "bos_listf7";

    private final static Log log = LogFactory.getLog(AdjustmentBillPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 处理人过滤
        BasedataEdit cashierEdit = this.getView().getControl("processor");
        // The processor F7 is handled by this class's beforeF7Select.
        cashierEdit.addBeforeF7SelectListener(this);
        //所有者过滤
        BasedataEdit store = this.getView().getControl("store");
        // The store F7 gets an inline listener, which limits the choices to the ids from
        // OwnerUtil.getOwnerIds.
        store.addBeforeF7SelectListener(event -> {
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            // 渠道
            List<Long> branchIdList = OwnerUtil.getOwnerIds();
            formShowParameter.setFormId(BOS_LIST);
            // The filter is added to the list's existing QFilters rather than replacing them, so
            // other filters on the F7 stay in effect.
            formShowParameter.getListFilterParameter().getQFilters().add(
                    new QFilter("Id", "in", branchIdList));

        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        long userId = UserServiceHelper.getCurrentUserId();

        // 归属渠道
        QFilter filter = new QFilter("sysuser", "=", userId);
        // Only an enabled record marked as the user's default counts; when several match, the
        // first row of the query result is used.
        filter.and("enable", "=", "1");
        filter.and("isdefault", "=", true);

        DynamicObjectCollection channelusers =
                QueryServiceHelper.query("ocdbd_channeluser", "id, owner, iscashier, sysuser", filter.toArray());

        if (channelusers.size() > 0) {
            this.storeId = channelusers.get(0).getLong("owner");
            // Kept as a string in the page cache so beforeF7Select can restore the value.
            this.getPageCache().put("storeId", String.valueOf(this.storeId));

            boolean isCashier = channelusers.get(0).getBoolean("iscashier");
            // The processor is filled only when the default channel user is a cashier; otherwise
            // it stays empty.
            if (isCashier) {
                this.getModel().setValue("processor", channelusers.get(0).getLong("id"));
            }
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObjectCollection part = user.getDynamicObjectCollection("entryentity");
        // The department comes from the first row of the user's entryentity; a user with no rows
        // leaves processpart unset.
        if (!CollectionUtils.isEmpty(part)) {
            this.getModel().setValue("processpart", part.get(0).getDynamicObject("dpt"));
        }
        // Row 0 is the first adjustment row of the new bill, and it gets the store, currency and
        // date defaults.
        initStoreAndDate(0);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first of the added rows is initialized; its index is passed so the defaults
        // land on that row.
        int row = e.getRowDataEntities()[0].getRowIndex();
        initStoreAndDate(row);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        // The cached value takes precedence over the field when present, so the store found on
        // creation is used.
        String cachedStoreId = this.getPageCache().get("storeId");
        if (cachedStoreId != null) {
            this.storeId = Long.valueOf(cachedStoreId);
        }
        // The processor list is limited to cashiers of that store only while a store is known; a
        // storeId of 0 leaves the F7 unfiltered.
        if (e.getProperty().getName().equals("processor")
                && this.storeId != 0) {
            QFilter enableFilter = new QFilter("owner", "=", this.storeId);
            enableFilter.and("iscashier", "=", true);
            listShowParameter.getListFilterParameter().setFilter(enableFilter);
        }
    }

    /**
     * Fills the store, its currency and the adjustment date on the given adjustentry row. The
     * channel-user lookup is repeated here instead of reusing storeId, so the method also works
     * from afterAddRow.
     */
    private void initStoreAndDate(int row) {
        // 归属渠道
        QFilter filter = new QFilter("sysuser", "=", UserServiceHelper.getCurrentUserId());
        filter.and("enable", "=", "1");
        filter.and("isdefault", "=", true);

        DynamicObject channelUser = BusinessDataServiceHelper.loadSingle("ocdbd_channeluser", "owner", filter.toArray());
        if (channelUser != null) {
            DynamicObject owner = channelUser.getDynamicObject("owner");
            // The owner object goes straight into the row's store field; the channel is loaded in
            // full next because the projection here holds only owner.
            this.getModel().setValue("store", owner, row);

            DynamicObject store = BusinessDataServiceHelper.loadSingle(owner.getPkValue(), "ocdbd_channel");
            // The row currency is the currency set on the store's channel record.
            this.getModel().setValue("currency", store.getDynamicObject("currency"), row);
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The adjustment date copies the header's bizdate, so new rows follow the bill's business
        // date.
        this.getModel().setValue("adjustdate", dataEntity.getDate("bizdate"), row);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        // The import key only opens the modal; the result arrives later through closedCallBack
        // with action id CK_ADJUST.
        if (operateKey.equals(IMPORTUNITY)) {
            //弹出导入调整行表单
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ocpos_importadjust");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CK_ADJUST));
            this.getView().showForm(formShowParameter);
        }
        // This check runs for every operation key, import included; a bill with no adjustment rows
        // skips the helper.
        DynamicObjectCollection adjustEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("adjustentry");
        if (!CollectionUtils.isEmpty(adjustEntry)) {
            try {
                AutoPaymentBillHelper.handlerAdjustmentBill(operateKey, adjustEntry, this.getView());
            } catch (Exception exception) {
                // Only the message is logged, and cancelling stops the operation when the helper
                // throws.
                log.error(String.format("自定义异常,异常消息：%s", exception.getMessage()));
                e.setCancel(true);
            }
        }


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, CK_ADJUST)) {

            // The import form returns a list of JSONObject, one for each imported row.
            List<JSONObject> importList = (List<JSONObject>) e.getReturnData();
            if (!CollectionUtils.isEmpty(importList)) {
                DynamicObjectCollection receiptEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("adjustentry");
                // 原单行
                int index = receiptEntry.size();
                for (JSONObject importInfo : importList) {

                    DynamicObject newEntryRow = receiptEntry.addNew();
                    newEntryRow.set("seq", index++);
                    // The values copied are the base data objects the import form looked up, not
                    // its *id entries.
                    newEntryRow.set("outpaytype", importInfo.get("outpaytype"));
                    newEntryRow.set("inpaytype", importInfo.get("inpaytype"));
                    newEntryRow.set("store", importInfo.get("store"));
                    newEntryRow.set("currency", importInfo.get("currency"));
                    newEntryRow.set("adjustdate", importInfo.get("adjustdate"));
                    newEntryRow.set("outamount", importInfo.get("outamount"));
                    newEntryRow.set("adjustcomment", importInfo.get("adjustcomment"));
                }
                // The rows are added to the data entity directly, so the grid is refreshed
                // explicitly to show them.
                this.getView().updateView("adjustentry");
            }
        }
    }
}
