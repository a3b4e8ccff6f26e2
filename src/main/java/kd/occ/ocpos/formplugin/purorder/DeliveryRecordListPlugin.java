/*
 * Limits a delivery record list to records of customers the user is authorised for. When the list
 * is opened with a "purorderIds" custom parameter, it also pre-fills the billno fast filter with
 * the bill numbers of delivery records whose detail rows point at those orders. setFilter adds the
 * customer restriction to every list query. filterContainerInit runs getPurOrderIds and then
 * getDeliveryRecords to build the default filter values. Clicking the mainbillnumber hyperlink
 * opens the linked sale order in view mode in place of the default handling.
 */
package kd.occ.ocpos.formplugin.purorder;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

public class DeliveryRecordListPlugin extends OcbaseListPlugin {

    private static final String DELIVERY_ENTITYNAME = "ocbsoc_delivery_record";
    private static final String SELECTPROPERTIES= "id,billno";
    private static final String MAINBILLNUMBER = "mainbillnumber";


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 只读取当前拥有权限的客户下的收货记录
        List<QFilter> fs = e.getQFilters();
        // getAuthoriedOwnerIDs comes from the base list plugin; the in-filter is appended to the
        // event's list, so it is combined with the filters the base class already set.
        QFilter qf = new QFilter("customer", QCP.in, getAuthoriedOwnerIDs());
        fs.add(qf);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<Object> recordList = getDeliveryRecords();
        String ownerFilterkey = "billno";

        List<FilterColumn> fastList= args.getFilterContainerInitEvent().getFastFilterColumns();
        // Defaults are applied only when the list is not opened as a lookup. Every fast filter
        // column whose field is billno gets the whole bill number list, which is empty when no
        // order ids were passed.
        if(!isLookup()) {
            for(FilterColumn filterColumn: fastList){
                if(ownerFilterkey.equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValues(recordList);
                }
            }
        }
    }

    /**
     * 获取最终所有的收货单信息。
     * @return
     */
    private List<Object> getDeliveryRecords() {
        Object[] ids = getPurOrderIds();
        // With no order ids the method returns an empty list and skips the load entirely.
        if(ids.length == 0) {
            return new ArrayList(0);
        }
        // A record matches when any of its deliverydetail rows has a mainbillid among the passed
        // ids; only id and billno are loaded because only billno is read.
        QFilter[] filters = new QFilter[]{new QFilter("deliverydetail.mainbillid", QCP.in, ids)};
        DynamicObject[] records = BusinessDataServiceHelper.load(DELIVERY_ENTITYNAME, SELECTPROPERTIES, filters);
        List<Object> idList = new ArrayList<>(records.length);
        for(DynamicObject record : records) {
            idList.add(record.getString("billno"));
        }
        return idList;
    }

    /**
     * 获取所选中的采购订单Id信息。
     * @return
     */
    private Object[] getPurOrderIds() {
        FormShowParameter fsp = getView().getFormShowParameter();
        // The parameter is read as a fastjson JSONArray; a missing parameter yields an empty
        // array, which makes getDeliveryRecords return without querying.
        JSONArray ids = (JSONArray)fsp.getCustomParam("purorderIds");
        if(ids == null) {
            return new Object[0];
        }
        return ids.toArray();
    }

	@Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if(MAINBILLNUMBER.equals(fieldName)) {
            // Cancelling stops the base hyperlink handling, so only the sale order opened below is
            // shown.
            args.setCancel(true);
            QFilter qfilter  = new QFilter("id", "=", this.getListView().getFocusRowPkId());
            // 根据选中的行id,获取订单id
            DynamicObject delivery = QueryServiceHelper.queryOne(DELIVERY_ENTITYNAME, "id,deliverydetail.mainbillid", qfilter.toArray());
            // The focused row's record is looked up with the order id from its detail; when no
            // record is found, nothing is opened.
            if(delivery != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("ocbsoc_saleorder");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                // The order id is read from the flattened deliverydetail.mainbillid column and
                // opened as an ocbsoc_saleorder bill in a new main tab.
                showParameter.setPkId(delivery.getLong("deliverydetail.mainbillid"));
                this.getView().showForm(showParameter);
            }
        }
    }
}
