/*
 * Governs the shop-window bill form. On a new bill it defaults the active time to now through
 * 23:59:59 today, and it fills the customer and org fields from the default online-store customer.
 * Save and submit are blocked until four checks pass: the start is not after the end, no other
 * bill overlaps the chosen stores in time, the bill has at least one window row, and every sub-row
 * picks a category or an item. Field changes keep orgid in step with the chosen customers and drop
 * an item already covered by the row's chosen category.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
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

/**
 * 插件描述:橱窗界面插件
 */
public class OlsShowWindowPlugin extends AbstractBasePlugIn {
    private static final String KEY_TBMAIN = "tbmain";
    private static final String KEY_SAVE = "bar_save";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_SUBMIT = "bar_submit";

    @Override
    public void initialize() {
        super.initialize();
        // 设置线上店评选的店铺 只能选线上店
        BasedataEdit fieldEdit = getView().getControl("customerid");
        // 设置通用过滤
        QFilter filter = new QFilter("isonlinestore","=","1");
        // Only base data whose isonlinestore equals "1" can be picked in the customerid field.
        fieldEdit.setQFilter(filter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认的活动时间
        getModel().setValue("starttime", new Date());
        // The end time is today at 23:59:59 in the server's default zone, so on a new bill the
        // active window runs from the moment of creation to the end of that day.
        getModel().setValue("endtime", Date.from(
            LocalDate.now()
                .atTime(23,59,59)
                .atZone(ZoneId.systemDefault()).toInstant()));
        //设置默认的电商客户和渠道组
        DynamicObject defaultCustomer = OlstoreConfigHelper.getDefaultOlsCustomer();
        // With no default online-store customer, both customerid and orgid stay empty.
        if (defaultCustomer != null) {
            // These multi-select fields are set from an array of ids, each holding a single id
            // here: the owner's id for the customer and the owner's sales org id for orgid.
            getModel().setValue("customerid", new Object[] {defaultCustomer.getString("owner.id")});
            getModel().setValue("orgid", new Object[] {defaultCustomer.getString("owner.saleorg.id")});
        }
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = getView().getControl(KEY_TBMAIN);
        // Without this listener on the tbmain toolbar, beforeItemClick is never called and none of
        // the save or submit checks run.
        toolbar.addItemClickListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String key = e.getItemKey();
        switch (key) {
            case KEY_SAVE:
            case KEY_SUBMIT:
                // 保存前判断当前选中的门店在填写的时间范围内是否已经存在单据
                String checkTimeMsg = checkTime();
                if (StringUtil.isNotNull(checkTimeMsg)) {
                    getView().showErrorNotification(checkTimeMsg);
                    e.setCancel(true);
                    return;
                }
                DynamicObjectCollection entryCollection = getModel().getEntryEntity(KEY_ENTRYENTITY);
                // A null or empty window entry fails, so a bill must carry at least one row.
                if (entryCollection == null || entryCollection.isEmpty()) {
                    getView().showErrorNotification(ResManager.loadKDString("请至少填写一行橱窗信息。",
                        "OlsShowWindowPlugin", "occ-ocpos-formplugin"));
                    e.setCancel(true);
                    return;
                }
                for (DynamicObject row : entryCollection) {
                    DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
                    if (subentryentity != null && subentryentity.size() > 0) {
                        for (DynamicObject subrow : subentryentity) {
                            // Each sub-row must hold a category, an item, or both; a row with
                            // neither cancels the click. Rows whose sub-entry is null or empty are
                            // not checked.
                            if (subrow.getDynamicObject("itemclassid") == null &&
                                    subrow.getDynamicObject("itemid") == null) {
                                getView().showErrorNotification(ResManager.loadKDString("商品分类和商品编码至少选择一项。",
                                    "OlsShowWindowPlugin", "occ-ocpos-formplugin"));
                                e.setCancel(true);
                                return;
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * 保存前判断开始时间不大于结束时间，且当前选中的门店在填写的时间范围内是否已经存在单据
     */
    private String checkTime() {
        // 判断开始时间是否大于结束时间
        Date startTime = (Date)getModel().getValue("starttime");
        // A missing start or end skips the order check, and equal times pass; only a start
        // strictly after the end fails.
        Date endTime = (Date)getModel().getValue("endtime");
        if (startTime != null && endTime != null && startTime.compareTo(endTime) > 0) {
            return ResManager.loadKDString("开始日期不能大于结束日期","OlsShowWindowPlugin",
                "occ-ocpos-formplugin");
        }
        DynamicObjectCollection customers = (DynamicObjectCollection)getModel().getValue("customerid");
        // With no customer chosen, the overlap check is skipped and an empty message means
        // success.
        if (customers == null || customers.size() == 0) {
            return "";
        }
        Object id = getModel().getValue("id");
        // Each multi-select row's fbasedataid_id is turned into a string, so id 1001 becomes
        // "1001" in the list passed to the helper.
        List<String> customerIds = customers.stream().map(r -> r.getLong("fbasedataid_id") + "")
            .collect(Collectors.toList());
        // The helper is given the bill's own id, the customer ids and both times. Any non-empty
        // return is treated as an overlap, and the fixed message is shown rather than the returned
        // names.
        String customerNames = OlstoreConfigHelper.checkWindowSingle(id, customerIds, startTime, endTime);
        if (StringUtil.isNotNull(customerNames)) {
            return ResManager.loadKDString("已选门店在开始时间和结束时间存在单据，保存失败！","OlsShowWindowPlugin",
                "occ-ocpos-formplugin");
        }
        return "";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();

        switch (propertyName) {
            case "customerid":
                // 根据所选客户设置渠道组
                DynamicObjectCollection customers = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
                if (customers != null && customers.size() > 0) {
                    List<Long> customerIds = customers.stream().map(r -> r.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    // orgid is replaced by the groups the helper finds for all chosen customers.
                    // Clearing every customer sets orgid to null.
                    List<Long> bizGroupIds = OlstoreConfigHelper.getOlsCustomerBizGroup(customerIds);
                    getModel().setValue("orgid", bizGroupIds.toArray());
                } else {
                    getModel().setValue("orgid", null);
                }
                break;
            case "itemclassid":
                // 校验商品分类不能包含商品
                DynamicObject itemClass = (DynamicObject)e.getChangeSet()[0].getNewValue();
                int rowid = e.getChangeSet()[0].getRowIndex();
                DynamicObject itemId = (DynamicObject)getModel().getValue("itemid", rowid);
                // The check needs both the item and the category on the same row; if either is
                // empty the handler returns without changing anything.
                if (itemId == null || itemClass == null) {
                    return;
                }
                List<String> itemClassIds = OlstoreConfigHelper.getItemClassByItemId(itemId.getLong("id"));
                // The item's categories come back as id strings, so the category id is compared as
                // a string. A match means the category already covers the item, and the item is
                // cleared with no message.
                if (itemClassIds.contains(itemClass.getString("id"))) {
                    getModel().setValue("itemid", null, rowid);
                }
                break;
            case "itemid":
                DynamicObject itemId1 = (DynamicObject)e.getChangeSet()[0].getNewValue();
                int rowid1 = e.getChangeSet()[0].getRowIndex();
                DynamicObject itemClass1 = (DynamicObject)getModel().getValue("itemclassid", rowid1);
                if (itemId1 == null || itemClass1 == null) {
                    return;
                }
                List<String> itemClassIds1 = OlstoreConfigHelper.getItemClassByItemId(itemId1.getLong("id"));
                // This mirrors the category case, but here the user picked the item, so an error
                // is shown before the item is cleared.
                if (itemClassIds1.contains(itemClass1.getString("id"))) {
                    getView().showErrorNotification(ResManager.loadKDString("已选分类已存在这个商品！",
                        "OlsShowWindowPlugin", "occ-ocpos-formplugin"));
                    getModel().setValue("itemid", null, rowid1);
                }
                break;
            default:break;

        }
    }
}
