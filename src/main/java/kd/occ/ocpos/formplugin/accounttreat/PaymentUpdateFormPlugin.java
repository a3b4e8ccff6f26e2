/*
 * Modal form where the user picks a store and a date, then confirms to have
 * AutoPaymentBillHelper.updatePaymentList rework that store's payment bills for that day. The
 * store F7 opens through bos_listf7 and lists only ids returned by OwnerUtil.getOwnerIds. New data
 * defaults the store to the owner of the current user's enabled default channel-user record.
 * Confirm is validated before it runs, and only a successful confirm calls the helper and closes
 * the form.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.fundhelper.AutoPaymentBillHelper;
import kd.occ.ocpos.common.util.OwnerUtil;

/**
 * @Description: 交款单更新插件
 */
public class PaymentUpdateFormPlugin extends AbstractFormPlugin {
    /**
     * List form id used to display the store F7.
     */
    public static final String BOS_LIST = "bos_listf7";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit store = this.getView().getControl("store");
        store.addBeforeF7SelectListener(event -> {
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            List<Long> branchIdList = OwnerUtil.getOwnerIds();
            formShowParameter.setFormId(BOS_LIST);
            // Appends the owner filter to any existing list filters instead of replacing them.
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", branchIdList));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        QFilter filter = new QFilter("sysuser", "=", currentUserId);
        filter.and("enable", "=", "1");
        filter.and("isdefault", "=", Boolean.TRUE);
        QFilter[] filters = {filter};
        // queryOne yields null when the user has no matching channel-user record; the store is
        // then left empty for the user to fill.
        DynamicObject channelUser = QueryServiceHelper.queryOne("ocdbd_channeluser", "owner", filters);
        if (channelUser != null) {
            this.getModel().setValue("store", channelUser.get("owner"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        if("confirm".equals(operateKey)){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject store = dataEntity.getDynamicObject("store");
            // Both checks always run, so both tips can appear at once, and either one cancels
            // confirm.
            if (store == null){
                NotificationUtil.showDefaultTipNotify("请输入门店信息", getView());
                e.setCancel(true);
            }
            Date date = dataEntity.getDate("date");
            if(date ==null){
                NotificationUtil.showDefaultTipNotify("请输入日期信息", getView());
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Validation cancels confirm before it can succeed, so the helper runs only with a store
        // and a date present.
        boolean isConfirm = "confirm".equals(e.getOperateKey()) && e.getOperationResult()!=null && e.getOperationResult().isSuccess();
        if(isConfirm){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            long storeId = DynamicObjectUtils.getPkValue(dataEntity.getDynamicObject("store"));
            Date date = dataEntity.getDate("date");
            AutoPaymentBillHelper.updatePaymentList(storeId,date);
            // Closing the form fires the list plugin's close callback, which refreshes the payment
            // list.
            this.getView().close();
        }
    }
}
