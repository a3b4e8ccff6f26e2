/*
 * Drives a home-page card that shows a branch's sales of retail, guide and group orders: sales
 * amount, order count and amount per order. When new data is created, the branch field is preset
 * to the first owned branch and the figures are computed for range A. After that, any field change
 * recomputes them with the datarange chosen in the model. registerListener hooks the F7 listener
 * that limits the branch picker to owned branches. After an operation, a list of matching sale
 * orders opens in a new tab.
 */
package kd.occ.ocpos.formplugin.home;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.util.OwnerUtil;

/**
 * 门店销售情况页面
 */
public class BranchSalesEdit extends GridCardPlugin implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Long> branchIds = OwnerUtil.getOwnerIds();
        if (!CollectionUtils.isEmpty(branchIds)) {
            // The branch field takes an array of ids. Only the first owned branch is preselected,
            // and nothing is set when the user owns no branch.
            Object[] basedataIds = new Object[]{branchIds.get(0)};
            getModel().setValue("branch", basedataIds);
        }
        // The first figures always use range A rather than reading datarange from the model.
        dataPropertyChanged("A");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bEdit = this.getView().getControl("branch");
        bEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        // Picker choices are limited to the ids from OwnerUtil.getOwnerIds, the same source used
        // for the preset branch.
        QFilter qFilter = new QFilter("id", QCP.in, OwnerUtil.getOwnerIds());
        if (fieldKey.equals("branch")) {
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        // Any change, whether of branch or datarange, recomputes the figures with the datarange
        // currently in the model.
        if (changeData != null && changeData.length > 0) {
            dataPropertyChanged(getModel().getValue("datarange").toString());
            return;
        }
    }

    private void dataPropertyChanged(String datarange) {
        DynamicObjectCollection branchs = getModel().getDataEntity().getDynamicObjectCollection("branch");
        List<Long> branchList = new ArrayList<>();
        for (DynamicObject branch : branchs) {
            // Each selected branch row holds the branch under fbasedataid. Its primary key is
            // parsed to a Long for the salebranchid filter.
            branchList.add(Long.parseLong(branch.getDynamicObject("fbasedataid").getPkValue().toString()));
        }
        QFilter qFilter = new QFilter("salestatus", QCP.equals, "S");
        qFilter.and("bizdate", QCP.less_equals, TimeServiceHelper.now());

        //只查询零售、导购、团购订单
        QFilter filter1 = new QFilter("basebilltype", QCP.equals, BillTypeEnum.RETAIL.getId());
        filter1.or("basebilltype", QCP.equals, BillTypeEnum.GUIDE.getId());
        filter1.or("basebilltype", QCP.equals, BillTypeEnum.GROUP.getId());
        // The three bill types are joined with OR in one filter, and that group is then joined
        // with AND to the status and date conditions.
        qFilter.and(filter1);
        // With no branch selected, orders from all branches are counted.
        if (!branchList.isEmpty()) {
            qFilter.and("salebranchid", QCP.in, branchList);
        }
        // Sets the lower bizdate bound; the upper bound is already now. Any value other than A to
        // E leaves only the upper bound.
        switch (datarange) {
            case "A":
                qFilter.and("bizdate", QCP.large_equals, DateUtil.getFirstDayOfMonth(TimeServiceHelper.today()));
                break;
            case "B":
                qFilter.and("bizdate", QCP.large_equals, DateUtil.getBeforeMonth(3));
                break;
            case "C":
                qFilter.and("bizdate", QCP.large_equals, DateUtil.getFirstDayOfYear(TimeServiceHelper.today()));
                break;
            case "D":
                qFilter.and("bizdate", QCP.large_equals, DateUtil.getFirstDayOfWeek(TimeServiceHelper.today()));
                break;
            case "E":
                qFilter.and("bizdate", QCP.large_equals, DateUtil.getBeforeDay(DateUtil.getTodayWee()));
                break;
            default:
                break;
        }
        //销售笔数
        DynamicObjectCollection dyc = QueryServiceHelper.query("ocpos_saleorder", "id", qFilter.toArray());
        // The count covers every matching order, whatever the isbook flag on its lines.
        int salenumber = dyc.size();
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocpos_saleorder",
                getSelectFild(), qFilter.toArray(), null);
        // Grouping by the goods-line flag isbook separates the amounts of booked and unbooked
        // lines, so the sum comes per flag value.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"isbook"});

        groupbyDataSet.sum("balamount");

        dataSet = groupbyDataSet.finish();
        DynamicObjectCollection dynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(dataSet);

        //控件
        Label saleamountlabel = this.getView().getControl("saleamount");
        Label salenumberlabel = this.getView().getControl("salenumber");
        Label perticketsaleslabel = this.getView().getControl("perticketsales");
        // With no unbooked group, all labels show 0. Otherwise the labels are set from the
        // unbooked group.
        DynamicObject unbooked = null;
        if (!ObjectUtils.isEmpty(dynamicObjectCollection)) {
            // If more than one row has isbook false, the last one is kept.
            for (DynamicObject row : dynamicObjectCollection) {
                if (!row.getBoolean("isbook")) {
                    unbooked = row;
                }
            }
        }
        if (unbooked == null) {
            String text = Integer.toString(0);
            saleamountlabel.setText(text);
            salenumberlabel.setText(text);
            perticketsaleslabel.setText(text);
        } else {
            //非预订
            {
                //堂销金额_实际
                int saleamount = new BigDecimal(unbooked.get("balamount").toString()).intValue();
                //赋值
                saleamountlabel.setText(Integer.toString(saleamount));
                salenumberlabel.setText(Integer.toString(salenumber));
                // Per-order sales uses integer division of the truncated amount by the order
                // count. For example, 1000.80 becomes 1000, and with 3 orders the label shows 333.
                perticketsaleslabel.setText(String.valueOf(saleamount / salenumber));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The list filter differs from the card figures: it has no branch limit.
        String datarange = this.getModel().getValue("datarange").toString();
        // The datarange bounds are rebuilt the same way as in dataPropertyChanged.
        QFilter qFilter = new QFilter("salestatus", QCP.equals, "S");

        //只查询零售、导购、团购订单
        QFilter filter = new QFilter("basebilltype", QCP.equals, BillTypeEnum.RETAIL.getId());
        filter.or("basebilltype", QCP.equals, BillTypeEnum.GUIDE.getId());
        filter.or("basebilltype", QCP.equals, BillTypeEnum.GROUP.getId());
        qFilter.and(filter);
        qFilter.and("bizdate", QCP.less_equals, TimeServiceHelper.now());
        switch (datarange) {
            case "A":
                qFilter.and("bizdate", QCP.large_equals, DateUtil.getFirstDayOfMonth(TimeServiceHelper.today()));
                break;
            case "B":
                qFilter.and("bizdate", QCP.large_equals, DateUtil.getBeforeMonth(3));
                break;
            case "C":
                qFilter.and("bizdate", QCP.large_equals, DateUtil.getFirstDayOfYear(TimeServiceHelper.today()));
                break;
            case "D":
                qFilter.and("bizdate", QCP.large_equals, DateUtil.getFirstDayOfWeek(TimeServiceHelper.today()));
                break;
            case "E":
                qFilter.and("bizdate", QCP.large_equals, DateUtil.getBeforeDay(DateUtil.getTodayWee()));
                break;
            default:
                break;
        }
        // The list opens in a new main tab. No operation key is checked, so the list opens after
        // every operation on the card.
        ListShowParameter listParam = FormShowUtils.openChooseList("门店销售状况列表", "ocpos_saleorder", ShowType.MainNewTabPage, Arrays.asList(qFilter.toArray()), true, false);
        this.getView().showForm(listParam);
    }

    /**
     * Entry fields are aliased so the grouped dataset can group and sum them by short names.
     */
    private String getSelectFild() {
        //销售金额
        return String.join(",",
                "goodsentryentity.balamount as balamount",
                "goodsentryentity.isbook as isbook");
    }
}
