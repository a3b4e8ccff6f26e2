/*
 * Tracks sales orders, returns and sales changes for the chosen branches, cashiers, time window
 * and bill number. A query shows three embedded lists plus total, failed and success count labels.
 * Clicking a count label re-filters the lists to succeeded or failed bills. Each click first
 * limits bills to ids recorded as initial source nodes in ocdbd_botpflowing, and getFilter then
 * adds the header conditions. beforeClick stops a query that has no branch, and beforeF7Select
 * narrows the cashier picker to the chosen branches.
 */
package kd.occ.ocpos.formplugin.inventory;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.OwnerUtil;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 订单跟踪
 */
public class OrderTrackingEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The first owner id preselects one sales branch. When the user owns none, the field stays
        // empty and beforeClick will block the query.
        List<Long> branchIds = OwnerUtil.getOwnerIds();
        if(!CollectionUtils.isEmpty(branchIds)) {
            Object[] baseDataIds = new Object[]{branchIds.get(0)};
            this.getModel().setValue("salebranchfilter", baseDataIds);
        }
        this.getModel().setValue("endtime",TimeServiceHelper.now());
        // The default window runs from 30 days before now up to now. The result panels stay hidden
        // until a query passes beforeClick.
        this.getModel().setValue("starttime",DateUtil.getBeforeDay(TimeServiceHelper.now(), 30));
        this.getView().setVisible(Boolean.FALSE,"cardap","tabap");
        Container flexPanelAp = this.getView().getControl("filterap");
        flexPanelAp.setCollapse(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("querybutton", "billcount", "failedbillcount", "successbillcount");
        CommonUtil.addF7Listener(this,"salebranchfilter","cashierfilter");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        // Only the query button is guarded; clicks on the three count labels pass through even
        // when no branch is set.
        if ("querybutton".equals(source.getKey())){
            DynamicObjectCollection branch = this.getModel().getDataEntity(true).getDynamicObjectCollection("salebranchfilter");
            if(CollectionUtils.isEmpty(branch)){
                NotificationUtil.showDefaultTipNotify("请先录入销售门店。", this.getView());
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Operation type C adds no restriction. Any other value keeps flow rows whose
        // operationtype is empty or equal to it, e.g. type A keeps rows with an empty type or with
        // A.
        String operationType = this.getView().getModel().getDataEntity(true).getString("operationtype");
        QFilter qFilter = new QFilter("isinitialnode", "=", Boolean.TRUE);
        if(!StringUtils.equals(operationType,"C")){
            QFilter filter = new QFilter("operationtype", "=", "");
            filter.or("operationtype", "=", operationType);
            qFilter.and(filter);
        }
        // Every click, the count labels included, first collects the source bill ids of initial
        // nodes. All later list filters are limited to these ids through id in.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_botpflowing", "sourcebillid", qFilter.toArray(), null);
        List<Long> exist = new ArrayList<>(0);
        try {
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                long sourceBillId = (Long) row.get("sourcebillid");
                exist.add(sourceBillId);
            }
        } finally {
            dataSet.close();
        }
        qFilter = new QFilter("id", "in", exist);
        // Change bills carry two execute states instead of executestate, so they get their own
        // copy of the id filter.
        QFilter changeFilter = qFilter.copy();
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "querybutton":
                Container flexPanelAp = this.getView().getControl("filterap");
                flexPanelAp.setCollapse(true);
                this.getView().setVisible(Boolean.TRUE,"cardap","tabap");
                setBillLabel(qFilter);
                break;
            // On change bills, success needs both the sale order state and the return state at 1,
            // while failure below needs either one at 0. Orders and returns test the single
            // executestate.
            case "successbillcount":
                qFilter.and("executestate", "=", "1");
                changeFilter.and("saleorderexecutestate", "=", "1");
                changeFilter.and("returnexecutestate", "=", "1");
                break;
            case "failedbillcount":
                qFilter.and("executestate", "=", "0");
                QFilter qFilter1 = new QFilter("saleorderexecutestate", "=", "0");
                qFilter1.or("returnexecutestate", "=", "0");
                changeFilter.and(qFilter1);
                break;
            default:
                break;
        }
        // The chosen filters are joined with the header filters and shown in all three list
        // containers. Clicking a count label therefore re-filters the lists but leaves the label
        // numbers as they are.
        showBill(qFilter, changeFilter);

    }

    private void setBillLabel(QFilter qFilter){
        //获取所有源单集合
        QFilter fFilter =  getFilter().and(qFilter);
        // Type 0 counts all matching ids and type 1 counts the failed ones. The success label is
        // the difference, e.g. 12 total and 3 failed shows 9.
        long billCount = getBillCount(fFilter, "0");
        long failCount = getBillCount(fFilter, "1");
        setLabelValue(billCount,"billcount");
        setLabelValue(failCount,"failedbillcount");
        setLabelValue(billCount-failCount, "successbillcount");
    }

    /**
    * @Description 获取总单据数量和失败单据数量
    * @Param [fFilter, type]
    * @return long
    **/
    private long getBillCount(QFilter fFilter, String type){
        // Ids from the three entities go into one set, so an id found in more than one entity is
        // counted once.
        Set<Object> objectSet  = new HashSet<>(0);
        switch (type){
            case "0":
                getIdSet( fFilter, objectSet,"ocpos_saleorder");
                getIdSet( fFilter, objectSet, "ocpos_saleorder_return");
                getIdSet( fFilter, objectSet, "ocpos_salechange");
                break;
            case "1":
                // The copy keeps the executestate condition out of fFilter, which is used again
                // below for the change bills.
                QFilter qFilter = fFilter.copy();
                qFilter.and("executestate", "=", "0");
                getIdSet( qFilter, objectSet,"ocpos_saleorder");
                getIdSet( qFilter, objectSet,"ocpos_saleorder_return");
                // A change bill counts as failed when either of its execute states is 0.
                qFilter = new QFilter("saleorderexecutestate", "=", "0");
                qFilter.or("returnexecutestate", "=", "0");
                fFilter.and(qFilter);
                getIdSet( fFilter, objectSet,"ocpos_salechange");
                break;
        }

        return objectSet.size();
    }

    private void getIdSet(QFilter fFilter, Set<Object> objectSet, String entityId){
        // Only the id column is read. The data set is closed in finally, so it is released even if
        // iteration throws.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, "id", fFilter.toArray(), null);
        try {
            while (dataSet.hasNext()){
                Row row =  dataSet.next();
                objectSet.add(row.get("id"));
            }
        } finally {
            dataSet.close();
        }
    }

    private QFilter getFilter(){
        DynamicObject dyo = this.getModel().getDataEntity(true);
        List<Long> branchIds = getLongs(dyo, "salebranchfilter");
        List<Long> cashierIds = getLongs(dyo, "cashierfilter");
        Date startDate = dyo.getDate("starttime");
        Date endDate = dyo.getDate("endtime");
        String billNumber = dyo.getString("billnumber");
        // Branches are always required through in, while cashier and bill number are added only
        // when filled. Both time bounds on salestarttime are inclusive. The bill number matches as
        // a substring, e.g. 123 finds any billno that contains 123.
        QFilter qFilter = new QFilter("salebranchid","in", branchIds);
        if (startDate!=null){
            qFilter.and("salestarttime", ">=", startDate);
        }
        if (endDate!=null)
        {
            qFilter.and("salestarttime", "<=", endDate);
        }
        if (!CollectionUtils.isEmpty(cashierIds)){
            qFilter.and("cashier", "in", cashierIds);
        }
        if (!StringUtils.isEmpty(billNumber)){
            qFilter.and("billno", "like","%"+billNumber+"%");
        }
        return qFilter;
    }

    private List<Long> getLongs(DynamicObject dyo, String key) {
        DynamicObjectCollection branch = dyo.getDynamicObjectCollection(key);
        // Each row of a multi-select base data field holds the chosen object under fbasedataid,
        // and its primary key is turned into a long. NumberUtils.toLong gives 0 when the text is
        // not a number.
        return  branch.stream().map(s -> NumberUtils.toLong(s.getDynamicObject("fbasedataid").getPkValue().toString())).collect(Collectors.toList());
    }

    private void setLabelValue( long abnormalBillCount, String labAbnormalBillCount) {
        Label label = (Label)this.getView().getControl(labAbnormalBillCount);
        String abnormalBillCountText = Long.toString(abnormalBillCount);
        label.setText(abnormalBillCountText);
    }

    private void showBill(QFilter qFilter,QFilter changeFilter){
        // getFilter is called once for each filter, so the two lists get separate header
        // conditions instead of sharing one QFilter that and would change.
        qFilter = getFilter().and(qFilter);
        changeFilter = getFilter().and(changeFilter);
        showSaleOrderBill(qFilter, "returnlistap", "ocpos_tracking_return");
        showSaleOrderBill(qFilter, "listap", "ocpos_trackinglist");
        showSaleOrderBill(changeFilter, "changelistap", "ocpos_tracking_change");
    }

    /**
     * Each list opens as the generic bos_list form inside the named container, bound to the given
     * list form id. The title and filter bars are hidden, so only the rows appear.
     */
    private void showSaleOrderBill(QFilter qFilter, String flexName, String formId) {
        ListShowParameter param = new ListShowParameter();
        ListFilterParameter filter = param.getListFilterParameter();
        filter.setFilter(qFilter);
        param.setListFilterParameter(filter);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.setFormId("bos_list");
        param.setShowTitle(false);
        param.setShowFilter(false);
        param.setShowQuickFilter(false);
        param.setBillFormId(formId);
        param.getOpenStyle().setTargetKey(flexName);
        this.getView().showForm(param);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        List<Long> branchList = new ArrayList<>();
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The cashier picker depends on the sales branches already chosen in the header. With none
        // chosen it gets F7Utils.getEveFalseFilter instead of a branch filter.
        if (key.equals("cashierfilter")) {
            DynamicObjectCollection branchS = this.getModel().getDataEntity(true).getDynamicObjectCollection("salebranchfilter");
            for(DynamicObject branch : branchS){
                branchList.add(NumberUtils.toLong(branch.getDynamicObject("fbasedataid").getPkValue().toString()));
            }
            if (CollectionUtils.isEmpty(branchList)) {
                showParameter.getListFilterParameter().setFilter(F7Utils.getEveFalseFilter());
            } else {
                QFilter filter = getCashierFilter(branchList);
                showParameter.getListFilterParameter().setFilter(filter);
            }
        } else if (key.equals("salebranchfilter")) {
            showParameter.getListFilterParameter().setFilter(F7Util.getBranchIdFilter());
        }
    }

    /**
     * A cashier must pass F7Utils.getEnableStatus, be owned by one of the given branches and have
     * iscashier set to 1.
     */
    public QFilter getCashierFilter(List<Long> branchIds) {
        QFilter filter = F7Utils.getEnableStatus();
        filter.and("owner", "in", branchIds);
        filter.and("iscashier","=","1");
        return filter;
    }

}
