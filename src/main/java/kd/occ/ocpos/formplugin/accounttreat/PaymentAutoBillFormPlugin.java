/*
 * Runs a dialog that starts automatic settlement of payment bills for one store and date. On new
 * data it fills the store from the current user's enabled default channel-user record. The store
 * picker is restricted to the ids returned by OwnerUtil.getOwnerIds. Clicking "button" checks that
 * both store and date are set, then passes the store's primary key and the date to
 * PaymentBillHelper.autoPaymentBill and closes the dialog.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.business.helper.pos.PaymentBillHelper;
import kd.occ.ocpos.common.util.OwnerUtil;

/**
 营业结算-支付方式自动结算
 **/
public class PaymentAutoBillFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String STORE = "store";

    public static final String BOS_LIST = "bos_listf7";

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        this.addClickListeners("button");

        BasedataEdit store = this.getView().getControl(STORE);
        store.addBeforeF7SelectListener(this);
    }

    /**
     * 新建时带出当前用户的默认门店
     * */
    @Override
    public void afterCreateNewData(EventObject e) {

        //默认分支
        long currentUserId = UserServiceHelper.getCurrentUserId();
        QFilter filter = new QFilter("sysuser", QCP.equals, currentUserId);
        filter.and("enable", QCP.equals, "1");
        filter.and("isdefault", QCP.equals, Boolean.TRUE);
        QFilter[] filters = {filter};
        // Queries only the "owner" column, and the store field is set from that value; if no
        // record matches, the field stays empty.
        DynamicObject channelUser = QueryServiceHelper.queryOne("ocdbd_channeluser",
                "owner", filters);
        if (channelUser != null) {
            this.getModel().setValue(STORE, channelUser.get("owner"));
        }
    }

    @Override
    public void click(EventObject e)
    {
        super.click(e);

        Control source = (Control) e.getSource();

        if ("button".equals(source.getKey()))
        {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);

            DynamicObject store = dataEntity.getDynamicObject(STORE);

            Date date = dataEntity.getDate("date");

            // Both values are required; on failure the dialog stays open and no settlement runs.
            if (store == null || date == null)
            {
                this.getView().showErrorNotification("门店与日期不能为空。");
                return;
            }

            //自动结算
            PaymentBillHelper.autoPaymentBill(DynamicObjectUtils.getPkValue(store),date);

            this.getView().close();
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String property = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Pickers other than the store get no extra filter.
        if (STORE.equals(property)) {
            List<Long> branchIdList = OwnerUtil.getOwnerIds();
            showParameter.setFormId(BOS_LIST);
            // Adds to the picker's existing filters instead of replacing them.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("Id", "in", branchIdList));
        }
    }
}
