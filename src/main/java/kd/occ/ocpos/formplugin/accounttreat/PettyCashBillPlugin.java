/*
 * On a new petty cash bill, fills the imprest store, currency and sales org from the current
 * user's enabled default channel-user record. The store lookup is limited to the ids from
 * OwnerUtil.getOwnerIds, and the cashier lookup to cashiers of the chosen store. Before save or
 * submit, the imprest entry must have rows, and each row needs a cashier and a non-zero amount.
 * The cashier filter reads the store from the model, so the store must be set before the cashier
 * lookup opens for the list to be narrowed.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.util.OwnerUtil;

public class PettyCashBillPlugin  extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String IMPREST_STORE = "impreststore";
    private static final String IMPRESTDATE = "imprestdate";
    private static final String CURRENCY = "currency";
    private static final String CASHIER = "cashier";
    private static final String IMPREST_AMOUNT = "imprestamount";
    private static final String ORG = "org";

    /**
     * Form id of the generic list lookup that replaces the store field's default selection list.
     */
    public static final String BOS_LIST = "bos_listf7";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cashier lookup is handled by this class's beforeF7Select, while the store lookup
        // gets its own lambda below.
        BasedataEdit cashierEdit = (BasedataEdit) this.getView().getControl(CASHIER);
        cashierEdit.addBeforeF7SelectListener(this);

        BasedataEdit store = (BasedataEdit) this.getView().getControl(IMPREST_STORE);
        store.addBeforeF7SelectListener(args -> {
            ListShowParameter formShowParameter = (ListShowParameter) args.getFormShowParameter();
            List<Long> branchIdList = OwnerUtil.getOwnerIds();
            formShowParameter.setFormId(BOS_LIST);
            // Adds to the existing list filters rather than replacing them, so only store ids
            // owned by the user can be picked.
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in",branchIdList));
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.beforeBindData(e);

        // Only an enabled, default channel-user record of the logged-in user supplies the
        // defaults; if none is found the header fields stay empty.
        QFilter filter = new QFilter("sysuser","=",UserServiceHelper.getCurrentUserId());
        filter.and("enable","=","1");
        filter.and("isdefault","=",Boolean.TRUE);

        QFilter[] filters = {filter};

        DynamicObject channelUser = BusinessDataServiceHelper.loadSingle("ocdbd_channeluser", "owner", filters);

        if (channelUser != null) {
            // The channel-user load fetched only the owner field, so the full channel record is
            // loaded by its primary key to reach its currency and sales org.
            DynamicObject store = BusinessDataServiceHelper.loadSingle(channelUser.getDynamicObject("owner").getPkValue(), "ocdbd_channel");

            this.getModel().setValue(IMPREST_STORE ,store);
            this.getModel().setValue(CURRENCY, store.getDynamicObject(CURRENCY));
            this.getModel().setValue(ORG,store.getDynamicObject("saleorg"));

        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        String key = op.getOperateKey();
        // Only save and submit are validated; every other operation passes through unchecked.
        if(key.equals("save") || key.equals("submit")){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("imprestentity");

            // An empty imprest entry stops the operation with a localized error.
            if(entryEntity.size() < 1){
                throw new KDBizException(ResManager.loadKDString("\"收款明细\"不能为空,请重新编辑",
                        "ocpos_imprest", "occ-ocpos-formplugin", new Object[0]));
            }
            // One-based row number for the messages, so the first entry row is reported as row 1.
            int  i= 1;
            for(DynamicObject entry : entryEntity){
                // The first failing row stops the loop, and a row missing both cashier and amount
                // reports only the cashier error.
                if(entry.getDynamicObject(this.CASHIER)==null){
                     throw new KDBizException(String.format(ResManager.loadKDString("收款明细第%s行\"收银员\"不能为空,请重新编辑",
                            "ImprestBillPlugin", "occ-ocpos-formplugin", new Object[0]),i));
                }  if(entry.getBigDecimal(this.IMPREST_AMOUNT).compareTo(BigDecimal.ZERO) == 0){
                    throw new KDBizException(String.format(ResManager.loadKDString("收款明细第%s行\"金额\"不能为空,请重新编辑",
                            "ImprestBillPlugin", "occ-ocpos-formplugin", new Object[0]),i));
                }
                i++;
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Only the cashier field gets a filter, although this listener method runs for every
        // lookup it is attached to.
        if (beforeF7SelectEvent.getProperty().getName().equals(CASHIER)) {
            DynamicObject store = (DynamicObject) this.getModel().getValue(IMPREST_STORE);
            if (store!=null) {
                long storeId = DynamicObjectUtils.getPkValue(store);
                QFilter enableFilter = new QFilter("owner","=",storeId);
                enableFilter.and("iscashier", "=", Boolean.TRUE);
                // setFilter replaces the list filter with owner = selected store and iscashier =
                // true; with no store chosen the list is left unchanged.
                listShowParameter.getListFilterParameter().setFilter(enableFilter);

             }



        }
    }


}
