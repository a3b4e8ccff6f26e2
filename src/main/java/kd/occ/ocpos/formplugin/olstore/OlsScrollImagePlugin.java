/*
 * Edit form for a scroll image, tying it to online stores and their organizations. initialize
 * limits the store picker to customers flagged as online stores. afterCreateNewData presets the
 * store and organization from the default online-store customer, and propertyChanged keeps orgid
 * in step with the selected stores. beforeItemClick blocks the first save when a selected store
 * already has a scroll image; it fires only because registerListener attaches this plugin to the
 * main toolbar.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.common.util.StringUtil;

public class OlsScrollImagePlugin extends AbstractBasePlugIn {

    private final static String KEY_TBMAIN = "tbmain";
    private final static String KEY_SAVE = "bar_save";


    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl("customerid");
        QFilter filter = new QFilter("isonlinestore", "=", "1");
        fieldEdit.setQFilter(filter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject defaultCustomer = OlstoreConfigHelper.getDefaultOlsCustomer();
        if (defaultCustomer != null) {
            // Both fields are multi-select, so each gets a one-element array: the store comes from
            // owner.id and the organization from the owner's sales organization.
            getModel().setValue("customerid", new Object[] {defaultCustomer.getString("owner.id")});
            getModel().setValue("orgid", new Object[] {defaultCustomer.getString("owner.saleorg.id")});
        }
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getView().getControl(KEY_TBMAIN);
        toolbar.addItemClickListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String key = e.getItemKey();
        switch (key) {
            case KEY_SAVE:
                DynamicObjectCollection customerList = getModel().getDataEntity().getDynamicObjectCollection("customerid");
                // A primary key of 0 marks a record that has never been saved, so the duplicate
                // check runs only on the first save and edits to existing records skip it.
                long pkValue = (Long)getModel().getDataEntity().getPkValue();
                if (pkValue == 0 && customerList != null && customerList.size() > 0) {
                    // Each row of the multi-select collection holds the chosen store under
                    // fbasedataid_id; the ids are passed to the helper as strings.
                    List<String> customerids = customerList.stream().map(r -> ((r.getLong("fbasedataid_id")) + "")).collect(Collectors.toList());
                    List<String> DuplicateNames = OlstoreConfigHelper.checkScrollImageCustomerDuplicate(customerids);
                    if (DuplicateNames != null && DuplicateNames.size() > 0) {
                        // The duplicate store names are joined with commas into the message, and
                        // setCancel stops the save.
                        getView().showErrorNotification(String.format(ResManager.loadKDString("门店【%s】已存在轮播图，请重新选择。", "OlsScrollImagePlugin", "occ-ocpos-formplugin", new Object[0]), StringUtil.joinList(",", DuplicateNames)));
                        e.setCancel(true);
                        return;
                    }
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "customerid":
                // The new value of the first change-set entry is the whole selected-store
                // collection. orgid is replaced by those stores' business groups, and it is
                // cleared when no store remains.
                DynamicObjectCollection customers = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
                if (customers != null && customers.size() > 0) {
                    List<Long> customerIds = customers.stream().map(r -> r.getLong("fbasedataid_id")).collect(
                        Collectors.toList());
                    List<Long> bizGroupIds = OlstoreConfigHelper.getOlsCustomerBizGroup(customerIds);
                    getModel().setValue("orgid", bizGroupIds.toArray());
                } else {
                    getModel().setValue("orgid", null);
                }
                break;
        }
    }
}
