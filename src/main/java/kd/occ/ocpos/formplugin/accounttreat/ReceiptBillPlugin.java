/*
 * Runs the receipt confirmation bill. On a new bill it sets the processor to the user's default
 * channel-user record when that record is a cashier, sets the department from the user's first
 * department entry, and fills store, currency and date on the first receipt row. A new receipt row
 * copies those three fields from the row above. Changing store, payment type or date re-queries
 * the row's fund amounts, while editing an entered amount only recomputes today's balance. The
 * import operation opens a modal form, and its returned rows are appended and priced in
 * closedCallBack. Save and submit reject two rows that share a payment type and store.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.business.helper.pos.QueryFundsHelper;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocpos.common.util.OwnerUtil;

/**
 * 到账确认表单插件
 */
public class ReceiptBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Primary key of the current user's default store, assigned only in afterCreateNewData; it
     * stays 0 when no record is found or the bill was not just created, and then beforeF7Select
     * leaves the processor list unfiltered.
     */
    private Long STORE_ID = 0L;
    /**
     * Operation key that opens the import form.
     */
    private static final String KEY_IMPORTER = "importentry";
    /**
     * Action id that links the import form's close callback to the handling in closedCallBack.
     */
    private static final String CK_RECEIPT = "receipt";

    public static final String BOS_LIST = "bos_listf7";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The processor lookup is filtered by this class's beforeF7Select.
        BasedataEdit cashierEdit = (BasedataEdit) this.getView().getControl("processor");
        cashierEdit.addBeforeF7SelectListener(this);

        BasedataEdit store = (BasedataEdit) this.getView().getControl("store");
        store.addBeforeF7SelectListener(args -> {
            ListShowParameter formShowParameter = (ListShowParameter) args.getFormShowParameter();
            List<Long> branchIdList = OwnerUtil.getOwnerIds();
            formShowParameter.setFormId(BOS_LIST);
            // Switches the store lookup to the generic list form and limits it to the store ids
            // from OwnerUtil.getOwnerIds.
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("Id", "in",branchIdList));
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        QFilter filter = new QFilter("sysuser", "=", UserServiceHelper.getCurrentUserId());
        filter.and("enable", "=", "1");
        filter.and("isdefault", "=", Boolean.TRUE);
        // Uses the same user, enabled and default filter as initStoreAndDate, but also loads
        // iscashier so the processor is filled only for a cashier.
        DynamicObject channelUser = BusinessDataServiceHelper.loadSingle("ocdbd_channeluser","id, owner, iscashier, sysuser",filter.toArray());
        if (channelUser != null){
            // Kept for the processor lookup filter in beforeF7Select.
            STORE_ID = DynamicObjectUtils.getPkValue(channelUser.getDynamicObject("owner"));
            boolean iscashier = channelUser.getBoolean("iscashier");
            if (iscashier){
                // The processor field is given the channel-user record itself, not the system
                // user.
                this.getModel().setValue("processor",channelUser);
            }
        }

        //查询部门
        filter = new QFilter("id", "=", UserServiceHelper.getCurrentUserId());
        // A user can have several department entries; the first one returned is used, and with
        // none the department stays empty.
        DynamicObjectCollection dpts = QueryServiceHelper.query("bos_user", "entryentity.dpt", filter.toArray());
        if(dpts.size() > 0) {
            this.getModel().setValue("processpart",dpts.get(0).getLong("entryentity.dpt"));
        }

        // Runs last and fills only row 0 of the receipt entry.
        initStoreAndDate();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // Only receipt rows get defaults; rows added to other entries are left alone.
        if ("receiptentry".equals(entryName)){
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                //获取当前行实体
                DynamicObject dataEntity = rowDataEntity.getDataEntity();
                //获取当前行索引
                int index = rowDataEntity.getRowIndex();
                // Reads the row above the new one; for row 0 it reads the new row itself, so
                // nothing changes. Example: a row added at index 3 copies store, currency and date
                // from row 2.
                DynamicObject upRowEntity = this.getModel().getEntryRowEntity(entryName,index >= 1 ? index - 1 : 0);
                //设置收款门店
                dataEntity.set("store",upRowEntity.get("store"));
                // The row object is written directly, so each field is refreshed in the view for
                // that row.
                this.getView().updateView("store",index);
                //设置币别
                dataEntity.set("currency",upRowEntity.get("currency"));
                this.getView().updateView("currency",index);
                //设置收款日期
                dataEntity.set("receiptdate",upRowEntity.get("receiptdate"));
                this.getView().updateView("receiptdate",index);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (beforeF7SelectEvent.getProperty().getName().equals("processor")) {

            // With no known store the processor list is not narrowed.
            if(STORE_ID != 0){
                QFilter enableFilter = new QFilter("owner","=",STORE_ID);
                enableFilter.and("iscashier", "=", Boolean.TRUE);
                listShowParameter.getListFilterParameter().setFilter(enableFilter);
            }

        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        String key = op.getOperateKey();
        // Opens the import form modally, and its result comes back through closedCallBack under
        // the receipt action id.
        if(key.equals(KEY_IMPORTER)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ocpos_importreceipt");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CK_RECEIPT));
            getView().showForm(formShowParameter);
        }
        if(key.equals("save") || key.equals("submit")){
            DynamicObjectCollection receiptEntry = this.getModel().getEntryEntity("receiptentry");
            // An empty receipt entry is saved without the duplicate check.
            if(CollectionUtils.isEmpty(receiptEntry)){
                return;
            }
            // Compares each pair of rows once (j > i); a row missing its payment type or store is
            // never treated as a duplicate.
            for(int i=0;i<receiptEntry.size();i++){
                DynamicObject paytype = (DynamicObject)this.getModel().getValue("paytype",i);
                DynamicObject store = (DynamicObject)this.getModel().getValue("store",i);
                for(int j=i+1;j<receiptEntry.size();j++){
                    DynamicObject paytypeTemp = (DynamicObject)this.getModel().getValue("paytype",j);
                    DynamicObject storeTemp = (DynamicObject)this.getModel().getValue("store",j);
                    if(paytype != null && store != null && paytypeTemp != null && storeTemp != null){
                        if(Objects.equals(paytypeTemp.getPkValue(), paytype.getPkValue()) && Objects.equals(storeTemp.getPkValue(), store.getPkValue())){
                            // Reports the later row, one-based: if rows 0 and 2 share payment type
                            // and store, the message names row 3.
                            int index = (j+1);
                            throw new KDBizException(ResManager.loadKDString("到账信息第"+index+"行收款方式类型和门店重复。",
                                    "ocpos_payment", "occ-ocpos-formplugin", new Object[0]));
                        }
                    }
                }
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, CK_RECEIPT)) {

            // Each returned JSON object becomes one new receipt row.
            List<JSONObject> importList = (List<JSONObject>) e.getReturnData();
            if (CollectionUtil.isNotNull(importList)) {
                DynamicObjectCollection receiptEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("receiptentry");
                // seq continues from the current row count: with 2 existing rows, the first
                // imported row gets seq 2 and the next gets 3.
                int index = receiptEntry.size();
                for (JSONObject importInfo : importList) {
                    // Values are set on the row object rather than through the model, so
                    // updatePropertyChangeField computes each row's fund amounts here.
                    DynamicObject newEntryRow = receiptEntry.addNew();
                    newEntryRow.set("seq",index++);
                    newEntryRow.set("paytype",importInfo.get("paytype"));
                    newEntryRow.set("store",importInfo.get("store"));
                    newEntryRow.set("currency",importInfo.get("currency"));
                    newEntryRow.set("receiptdate",importInfo.get("receiptdate"));
                    newEntryRow.set("receiptamount",importInfo.get("receiptamount"));
                    newEntryRow.set("receiptcomment",importInfo.get("receiptcomment"));
                    newEntryRow.set("serviceamount",importInfo.get("serviceamount"));
                    this.updatePropertyChangeField(newEntryRow);
                }
                // The whole entry is refreshed once, after all imported rows are added.
                this.getView().updateView("receiptentry");
            }
        }

    }

    /**
     * Fills the queried fund amounts on an imported row and keeps its imported receipt and service
     * amounts.
     */
    private void updatePropertyChangeField(DynamicObject newEntryRow){

        DynamicObject store = newEntryRow.getDynamicObject("store");
        DynamicObject payType = newEntryRow.getDynamicObject("paytype");
        Date receiptDate = newEntryRow.getDate("receiptdate");
        long payStoreId = DynamicObjectUtils.getPkValue(store);
        long payTypeId = DynamicObjectUtils.getPkValue(payType);

        // A row without a store, payment type or receipt date keeps only its imported values.
        if(payStoreId==0 || payTypeId==0 || receiptDate==null){
            return;
        }

        BigDecimal receivableAmount = QueryFundsHelper.queryCurrentDayPayAmount(payStoreId,payTypeId,receiptDate);

        BigDecimal unReceivableAmount = QueryFundsHelper.queryNoBusinessAmount(payStoreId, receiptDate, payTypeId);

        BigDecimal pastReceiptAmount = QueryFundsHelper.queryPastReceiptAmount(payStoreId, payTypeId, receiptDate);
        BigDecimal adjustAmount = QueryFundsHelper.getAdjustAmount(payStoreId, payTypeId, receiptDate);

        BigDecimal receiptAmount = newEntryRow.getBigDecimal("receiptamount");
        BigDecimal serviceAmount = newEntryRow.getBigDecimal("serviceamount");
        // Today's balance = receivable + unreceivable + past balance − receipt − service +
        // adjustment; for example 100 + 20 + 50 − 120 − 5 + 0 = 45.
        BigDecimal todayPayment = receivableAmount.add(unReceivableAmount).add(pastReceiptAmount).subtract(receiptAmount).subtract(serviceAmount).add(adjustAmount);
        newEntryRow.set("receivableamount",receivableAmount);
        newEntryRow.set("unreceivableamount",unReceivableAmount);
        newEntryRow.set("beforebalanceamount",pastReceiptAmount);
        newEntryRow.set("todaybalanceamount",todayPayment);
        newEntryRow.set("adjustamount",adjustAmount);
    }

    /**
     * Sets default store, currency and receipt date on the first receipt row.
     */
    private void initStoreAndDate(){

        QFilter filter = new QFilter("sysuser", "=", UserServiceHelper.getCurrentUserId());
        filter.and("enable", "=", "1");
        filter.and("isdefault", "=", Boolean.TRUE);
        DynamicObject channelUser = BusinessDataServiceHelper.loadSingle("ocdbd_channeluser", "owner", filter.toArray());

        if (channelUser != null){
            DynamicObject owner = channelUser.getDynamicObject("owner");
            // Sets the store from the channel-user owner, then loads the full channel record by
            // its key to get its currency.
            this.getModel().setValue("store", owner,0);
            DynamicObject store = BusinessDataServiceHelper.loadSingle(owner.getPkValue(), "ocdbd_channel");
            this.getModel().setValue("currency", store.getDynamicObject("currency"),0);
        }

        // Row 0's receipt date follows the bill's business date, even when no channel user was
        // found.
        this.getModel().setValue("receiptdate",this.getModel().getValue("bizdate"),0);

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet  = e.getChangeSet();
        // Only the row of the first change is used by the handlers below.
        int row = changeSet[0].getRowIndex();
        switch (key) {
            // A store change first copies the store's currency to the row, when the store has one,
            // and then queries the amounts.
            case "store":
                DynamicObject paystore = (DynamicObject)this.getModel().getValue("store",row);
                if (paystore!=null) {
                    DynamicObject currency =  paystore.getDynamicObject("currency");
                    if (currency != null) {
                        this.getModel().setValue("currency", currency, row);
                    }
                }

                queryPayAmount(row);
                break;
            // The query needs store, date and payment type, and queryPayAmount skips the row if
            // any of them is missing.
            case "receiptdate":
            case "paytype":
                queryPayAmount(row);
                break;
            // Editing an entered amount only recomputes today's balance, with no new queries.
            case "serviceamount":
            case "shouldreturnamount":
            case "receiptamount":
                updateTodayBalanceAmount();
                break;
        }
    }

    /**
     * Recomputes today's balance from the amounts already on the row, using the entry's current
     * row rather than a passed index.
     */
    private void updateTodayBalanceAmount() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("receiptentry");
        DynamicObject receiptEntry = this.getModel().getEntryRowEntity("receiptentry", rowIndex);
        BigDecimal beforebalanceamount = receiptEntry.getBigDecimal("beforebalanceamount");
        BigDecimal receivableamount = receiptEntry.getBigDecimal("receivableamount");
        BigDecimal unreceivableamount = receiptEntry.getBigDecimal("unreceivableamount");
        BigDecimal receiptamount = receiptEntry.getBigDecimal("receiptamount");
        BigDecimal serviceamount = receiptEntry.getBigDecimal("serviceamount");
        BigDecimal shouldreturnamount = receiptEntry.getBigDecimal("shouldreturnamount");
        BigDecimal adjustamount = receiptEntry.getBigDecimal("adjustamount");
        // Balance = unreceivable + past balance + receivable − service − should-return − receipt +
        // adjustment; for example 20 + 50 + 100 − 5 − 0 − 120 + 0 = 45.
        BigDecimal todaybalanceamount = unreceivableamount.add(beforebalanceamount).add(receivableamount).subtract(serviceamount).subtract(shouldreturnamount).subtract(receiptamount).add(adjustamount);
        this.getModel().setValue("todaybalanceamount",todaybalanceamount,rowIndex);
        // Refreshes the whole receipt entry in the view.
        this.getView().updateView("receiptentry");
    }

    private void queryPayAmount(int row) {
        DynamicObject store = (DynamicObject) this.getModel().getValue("store", row);
        DynamicObject payType = (DynamicObject) this.getModel().getValue("paytype", row);
        Date receiptDate = (Date) this.getModel().getValue("receiptdate", row);

        // If any key field is missing, the row's amounts are left unchanged.
        if(payType!=null && receiptDate!=null && store!=null){
            queryPayAmount(store, payType, receiptDate, row);
        }
    }

    /**
     * Queries the receivable, unreceivable, past-balance and adjustment amounts for the store,
     * payment type and date, writes them to the row, and defaults the receipt amount.
     */
    private void queryPayAmount(DynamicObject store, DynamicObject type, Date date, int row) {

        long payStoreId = DynamicObjectUtils.getPkValue(store);
        long payTypeId = DynamicObjectUtils.getPkValue(type);

        BigDecimal receivableamount = QueryFundsHelper.queryCurrentDayPayAmount(payStoreId, payTypeId, date);

        BigDecimal unreceivableamount = QueryFundsHelper.queryNoBusinessAmount(payStoreId, date, payTypeId);


        BigDecimal pastReceiptAmount = QueryFundsHelper.queryPastReceiptAmount(payStoreId, payTypeId, date);
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("receiptentry", row);
        BigDecimal serviceamount = entryRowEntity.getBigDecimal("serviceamount");
        BigDecimal shouldreturnamount = entryRowEntity.getBigDecimal("shouldreturnamount");
        BigDecimal adjustamount = QueryFundsHelper.getAdjustAmount(payStoreId, payTypeId, date);
        // The receipt amount is set to receivable + unreceivable below, so those terms cancel out
        // of the full balance. With past balance 50, adjustment 0, service 5 and should-return 0,
        // the result is 50 + 0 − 5 − 0 = 45.
        BigDecimal todaybalanceamount = pastReceiptAmount.add(adjustamount).subtract(serviceamount).subtract(shouldreturnamount);

        this.getModel().setValue("receivableamount", receivableamount, row);
        this.getModel().setValue("unreceivableamount", unreceivableamount, row);
        this.getModel().setValue("receiptamount", receivableamount.add(unreceivableamount), row);
        this.getModel().setValue("beforebalanceamount", pastReceiptAmount, row);
        this.getModel().setValue("todaybalanceamount", todaybalanceamount, row);
        this.getModel().setValue("adjustamount", adjustamount, row);

    }

}
