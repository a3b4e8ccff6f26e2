/*
 * Collects one or more stores and a date, then asks AutoPaymentBillHelper to update receipts for
 * those stores on that date. When the form opens, the store field is preset from the current
 * user's enabled default channel-user record, and the store picker only offers ids returned by
 * OwnerUtil.getOwnerIds. The "confirm" operation is cancelled if the store or the date is empty.
 * Once confirm succeeds, the selected store ids and the date are sent to updateReceiptList and the
 * form closes.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.fundhelper.AutoPaymentBillHelper;
import kd.occ.ocpos.common.util.OwnerUtil;

public class ReceiptUpdateFormPlugin extends AbstractFormPlugin {
    /**
     * List form id that replaces the default picker form for the store field.
     */
    public static final String BOS_LIST = "bos_listf7";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit store = this.getView().getControl("store");
        // Runs each time the store picker opens, so the allowed ids are fetched again on every
        // opening rather than kept from an earlier one.
        store.addBeforeF7SelectListener(event->{
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            List<Long> branchIdList = OwnerUtil.getOwnerIds();

            formShowParameter.setFormId(BOS_LIST);
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",branchIdList));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long currentUserId = UserServiceHelper.getCurrentUserId();  //用户
        QFilter filter = new QFilter("sysuser", QCP.equals, currentUserId);
        filter.and("enable",QCP.equals,"1");
        filter.and("isdefault",QCP.equals,Boolean.TRUE);
        QFilter[] userFilter = new QFilter[]{ filter };
        // queryOne returns at most one channel-user row, and the null check below covers the case
        // where the user has none.
        DynamicObject sysUser = QueryServiceHelper.queryOne("ocdbd_channeluser", "owner", userFilter);
        if (sysUser != null){
            // Seeds the multi-select store field with just that one owner id; the user can still
            // add or remove stores.
            this.getModel().setItemValueByID("store",sysUser.getLong("owner"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("confirm".equals(operateKey)){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection store = dataEntity.getDynamicObjectCollection("store");
            // The two checks are independent, so a form missing both store and date shows both
            // notices, and either one alone cancels the operation.
            if (CollectionUtils.isEmpty(store)){
                NotificationUtil.showDefaultTipNotify("请输入门店信息",this.getView());
                e.setCancel(true);
            }
            Date date = dataEntity.getDate("date");
            if (date == null){
                NotificationUtil.showDefaultTipNotify("请输入日期信息",this.getView());
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A confirm that was cancelled, failed or returned no result leaves the form open and
        // updates nothing.
        boolean isConfirm = "confirm".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess();
        if (isConfirm){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection store = dataEntity.getDynamicObjectCollection("store");
            // Each row of the multi-select collection references a chosen store through
            // "fbasedataid"; for example, two selected stores give a two-element id list.
            List<Long> branchId = store.stream().map(r -> DynamicObjectUtils.getPkValue(r, "fbasedataid"))
                    .collect(Collectors.toList());

            Date date = dataEntity.getDate("date");
            // By this point the validation in beforeDoOperation has already required both a store
            // and a date.
            AutoPaymentBillHelper.updateReceiptList(branchId,date);
            this.getView().close();
        }
    }


}
