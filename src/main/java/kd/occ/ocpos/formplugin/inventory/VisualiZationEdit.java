/*
 * Runs a dashboard form for POS sale, return, abnormal and booking orders: the user fills filter
 * fields in the model, and clicking the query button or a count label shows bill lists embedded in
 * containers. getFilter turns those fields into a QFilter for a given order entity, and every
 * count and list in the form is built from it. The query button first refreshes all count labels
 * through setBillLabel. Then it calls showBill, as every clicked label does, adding the condition
 * chosen for the clicked key. beforeClick requires at least one sales store before a query runs.
 */
package kd.occ.ocpos.formplugin.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.OwnerUtil;

import org.apache.commons.lang.math.NumberUtils;

/**
 * describe: 可视化配送订单编辑插件
 */
public class VisualiZationEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 长编码
     */
    public final static String KEY_LONGNUMBER = "longnumber";

    /**
     * Sets defaults for a new form: the first owner id as the store filter, a business date range
     * from 30 days ago to now, result cards and tabs hidden, and the filter panel expanded until a
     * query runs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Long> branchIds = OwnerUtil.getOwnerIds();
        if (!CollectionUtils.isEmpty(branchIds)) {
            // The store filter is a multi-select base data field, so the single id is passed as an
            // array.
            Object[] basedataIds = new Object[]{branchIds.get(0)};
            this.getModel().setValue("branchfilter", basedataIds);
        }
        getModel().setValue("bizdaterange_startdate", DateUtil.getBeforeDay(TimeServiceHelper.now(), 30));
        getModel().setValue("bizdaterange_enddate", TimeServiceHelper.now());
        // Cards and tabs stay hidden here; the querybutton branch of click shows them again and
        // collapses the filter panel.
        getView().setVisible(false, new String[]{"cardap", "tabap"});
        Container flexPanelAp = (Container) this.getView().getControl("filterap");
        flexPanelAp.setCollapse(false);
    }

    /**
     * The query button and each count label share click; the store and salesperson fields get
     * beforeF7Select so their lookup lists can be filtered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("querybutton", "billcount", "tobedeliveredcount", "olstorebillcount", "offlinebillcount", "tobesignedcount",
                "abnormalbillcount", "returnbillcount", "bookingbillcount");
        CommonUtil.addF7Listener(this, "salerfilter", "branchfilter");
    }

    /**
     * Query needs a sales store because getFilter starts every filter with salebranchid in the
     * chosen stores; cancelling here keeps click's query branch from running.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        if ("querybutton".equals(source.getKey())) {
            DynamicObjectCollection branch = this.getModel().getDataEntity(true).getDynamicObjectCollection("branchfilter");
            if (CollectionUtils.isEmpty(branch)) {
                NotificationUtil.showDefaultTipNotify("请先录入销售门店。", this.getView());
                evt.setCancel(true);
            }
        }
    }

    /**
     * Every key, including the count labels and unknown ones, ends in showBill; the switch only
     * narrows qFilter, turns off the return list, or switches the visible tab.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 初始查询过滤条件
        boolean isShowReturnBill = true;
        // The id != -1 condition is a neutral starting filter, so abnormalbillcount and the
        // tab-switching keys show lists with only getFilter's conditions.
        QFilter qFilter = new QFilter("id", "!=", -1);
        Control source = (Control) evt.getSource();

        switch (source.getKey()) {
            case "querybutton":
                // Only the query button recounts labels; clicking a label reuses the counts
                // already shown.
                getView().setVisible(true, new String[]{"cardap", "tabap"});
                Container flexPanelAp = (Container) this.getView().getControl("filterap");
                flexPanelAp.setCollapse(true);
                this.setBillLabel();
                break;
            case "tobedeliveredcount":
                // The id is parsed as a long here, while setSaleOrderLabel compares the same
                // digits as a string against the queried deliverystatus.
                qFilter.and("goodsentryentity.salesorderdelivery.deliverystatus", "=", Long.parseLong("1026065142993238016"));
                break;
            case "olstorebillcount":
                // 单据来源
                qFilter.and("ordersource", "in", new String[]{"D", "E"});
                break;
            case "offlinebillcount":
                qFilter.and("ordersource", "=", "A");
                break;
            case "tobesignedcount":
                // Sign status only exists on sale orders, so for this label the return list gets
                // an always-false filter instead.
                qFilter.and("goodsentryentity.salesorderdelivery.signstatus", "in", new String[]{"A", "B"});
                isShowReturnBill = false;
                break;
            case "returnbillcount":
                Tab tab = (Tab) this.getView().getControl("tabap");
                tab.activeTab("returntab");
                break;
            case "bookingbillcount":
                Tab tab2 = (Tab) this.getView().getControl("tabap");
                tab2.activeTab("bookingtab");
                break;
            case "billcount":
                Tab tab1 = (Tab) this.getView().getControl("tabap");
                tab1.activeTab("saleordertab");
                break;
            default:
                break;
        }
        showBill(qFilter, isShowReturnBill);
    }

    /**
     * Resolves the lookup filter by field name; any other field keeps its default list.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        List<Long> branchList = new ArrayList<>();
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (key.equals("salerfilter")) {
            DynamicObjectCollection branchS = this.getModel().getDataEntity(true).getDynamicObjectCollection("branchfilter");
            for (DynamicObject branch : branchS) {
                // Each row of the multi-select collection wraps the picked record under
                // fbasedataid; its primary key is read as a long, and NumberUtils.toLong gives 0
                // when it cannot be parsed.
                branchList.add(NumberUtils.toLong(branch.getDynamicObject("fbasedataid").getPkValue().toString()));
            }
            if (CollectionUtils.isEmpty(branchList)) {
                // With no store chosen the salesperson list is forced empty rather than listing
                // every salesperson.
                showParameter.getListFilterParameter().setFilter(F7Utils.getEveFalseFilter());
            } else {
                QFilter filter = getSalerFilter(branchList);
                showParameter.getListFilterParameter().setFilter(filter);
            }
        } else if (key.equals("branchfilter")) {
            showParameter.getListFilterParameter().setFilter(F7Util.getBranchIdFilter());
        }
    }

    /**
     * 业务员过滤
     */
    public QFilter getSalerFilter(List<Long> branchIds) {
        // Builds on the enabled-status filter and keeps records owned by one of the given stores
        // whose issaler flag is "1".
        QFilter filter = F7Utils.getEnableStatus();
        filter.and("owner", "in", branchIds);
        filter.and("issaler", "=", "1");
        return filter;
    }

    /**
     * 销售订单Label
     */
    private void setBillLabel() {
        // 销售订单总量
        setSaleOrderLabel();
        // Return orders get their own label.
        setReturnSaleOrderLabel();
        // 异常单
        setAbNormalOrder();
        // 预定单
        setBookingOrder();
    }

    /**
     * The booking count adds three parts: distinct retail or reserve orders with a booked entry,
     * plus all guide-type orders, plus all group-type orders, the last two with no booked-entry
     * condition.
     */
    private void setBookingOrder() {
        QFilter qFilter = getFilter("ocpos_saleorder");
        qFilter.and("goodsentryentity.isbook", "=", Boolean.TRUE);
        qFilter.and("basebilltype", "in", new Long[]{BillTypeEnum.RETAIL.getId(), BillTypeEnum.RESERVE.getId()});
        long bookingBillCount = getBillCount(qFilter, "ocpos_saleorder");

        long guideBillCount = getFinalBillCount(BillTypeEnum.GUIDE.getId());
        long groupBillCount = getFinalBillCount(BillTypeEnum.GROUP.getId());
        setLabelValue(bookingBillCount + guideBillCount + groupBillCount, "bookingbillcount");
    }

    /**
     * 按单据类型统计销售单数量
     *
     * @param baseBillTypeId 单据类型
     */
    private long getFinalBillCount(Long baseBillTypeId) {
        // Counts distinct sale order ids of one base bill type under the shared form filters.
        QFilter qFilter = getFilter("ocpos_saleorder");
        qFilter.and("basebilltype", "=", baseBillTypeId);
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "ocpos_saleorder", "id", qFilter.toArray(), null);
        DynamicObjectCollection dynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(dataSet);
        // 按单据去重
        return dynamicObjectCollection.stream().map(s -> s.getString("id")).distinct().count();
    }

    /**
     * 按单据分组后取count
     *
     * @param qFilter 过滤条件
     * @param number  实体编码
     */
    private long getBillCount(QFilter qFilter, String number) {
        // Shared by the return and abnormal counts; rows are de-duplicated by id in the same way.
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), number, "id", qFilter.toArray(), null);
        DynamicObjectCollection dynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(dataSet);
        return dynamicObjectCollection.stream().map(s -> s.getString("id")).distinct().count();
    }

    /**
     * 获取过滤条件 日期范围、配送方式、客户联系电话 等统一查询条件
     */
    private QFilter getFilter(String entityName) {
        // 装载基础数据
        DynamicObject dyo = this.getModel().getDataEntity(true);

        // 销售门店
        List<Long> branchIds = getLongs(dyo, "branchfilter");
        // 业务员
        List<Long> salerIds = getLongs(dyo, "salerfilter");
        // 业务日期
        Date startDate = dyo.getDate("bizdaterange_startdate");
        // Null dates add no date condition.
        Date endDate = dyo.getDate("bizdaterange_enddate");
        // 客户
        List<Long> customerIds = getLongs(dyo, "customerid");
        // 会员
        List<Long> memberIds = getLongs(dyo, "member");
        // 手机号码
        String phoneNumber = dyo.getString("phonenumber");
        // 单据编号
        String billNumber = dyo.getString("billnumber");
        // 配送开始时间
        Date distributionStartDate = dyo.getDate("distribution_startdate");
        // 配送结束时间
        Date distributionEndDate = dyo.getDate("distribution_enddate");

        // 配送方式
        List<String> deliveryMode = null;
        // The last character is dropped before splitting on commas; "A,B," becomes [A, B], while
        // ",A,B," becomes ["", A, B].
        String deliveryModeStr = dyo.getString("deliverymode");
        if (!StringUtils.isEmpty(deliveryModeStr)) {
            deliveryMode = Arrays.asList(deliveryModeStr.substring(0, deliveryModeStr.length() - 1).split(","));
        }

        // 配送状态
        List<String> deliveryStatus = null;
        // Parsed the same way as the delivery modes; the codes are mapped to ids later by
        // getDeliveryStatusId.
        String deliveryStatusStr = dyo.getString("deliverystatus");
        if (!StringUtils.isEmpty(deliveryStatusStr)) {
            deliveryStatus = Arrays.asList(deliveryStatusStr.substring(0, deliveryStatusStr.length() - 1).split(","));
        }

        // 收货区域
        Long adminDivisionId = dyo.getLong("admindivisionid");

        // 签收状态
        String signedStateStr = dyo.getString("signedstate");
        // Unlike the other multi-value fields, empty entries from the split are removed here, so
        // ",A,B," yields [A, B].
        List<String> signedState = new ArrayList<>();
        if (!StringUtils.isEmpty(signedStateStr)) {
            signedState = Arrays.asList(signedStateStr.substring(0, signedStateStr.length() - 1).split(","));
            signedState = signedState.stream().filter(s -> !StringUtils.isEmpty(s)).collect(Collectors.toList());
        }

        // Every result is limited to the chosen stores, which beforeClick requires for a query.
        QFilter qFilter = new QFilter("salebranchid", "in", branchIds);
        if (startDate != null) {
            qFilter.and("bizdate", ">=", startDate);
        }
        if (endDate != null) {
            qFilter.and("bizdate", "<=", endDate);
        }
        if (!CollectionUtils.isEmpty(salerIds)) {
            qFilter.and("saler", "in", salerIds);
        }
        // The abnormal-order entity is not filtered by customer, delivery mode, delivery dates or
        // delivery status; when any of them is set, its whole filter becomes always-false instead
        // of ignoring the field.
        if (!Objects.equals(entityName, "ocpos_abnormalorder") && !CollectionUtils.isEmpty(customerIds)) {
            qFilter.and("customerid", "in", customerIds);
        } else if (Objects.equals(entityName, "ocpos_abnormalorder") && !CollectionUtils.isEmpty(customerIds)) {
            // 异常单不筛选出任何数据
            return F7Utils.getEveFalseFilter();
        }
        if (!CollectionUtils.isEmpty(memberIds)) {
            qFilter.and("member", "in", memberIds);
        }
        if (!Objects.equals(entityName, "ocpos_abnormalorder") && !CollectionUtils.isEmpty(deliveryMode)) {
            qFilter.and("goodsentryentity.salesorderdelivery.deliverymode.number", "in", deliveryMode);
        } else if (Objects.equals(entityName, "ocpos_abnormalorder") && !CollectionUtils.isEmpty(deliveryMode)) {
            //  异常单不筛选出任何数据
            return F7Utils.getEveFalseFilter();
        }

        // A sign-status choice keeps sale orders with a matching entry and makes the return and
        // abnormal filters always-false.
        if (Objects.equals(entityName, "ocpos_saleorder") && !CollectionUtils.isEmpty(signedState)) {
            qFilter.and("goodsentryentity.salesorderdelivery.signstatus", "in", signedState);
        } else if (!Objects.equals(entityName, "ocpos_saleorder") && !CollectionUtils.isEmpty(signedState)) {
            // 只有销售单才有签收状态 退货单和异常单不筛选出任何数据
            return F7Utils.getEveFalseFilter();
        }

        // Start and end each add a bound on the entry delivery time, so either one alone gives an
        // open range.
        if (!Objects.equals(entityName, "ocpos_abnormalorder") && distributionStartDate != null) {
            qFilter.and("goodsentryentity.salesorderdelivery.deliverdeliverytime", ">=", distributionStartDate);
        } else if (Objects.equals(entityName, "ocpos_abnormalorder") && distributionStartDate != null) {
            // 异常单不筛选出任何数据
            return F7Utils.getEveFalseFilter();
        }

        if (!Objects.equals(entityName, "ocpos_abnormalorder") && distributionEndDate != null) {
            qFilter.and("goodsentryentity.salesorderdelivery.deliverdeliverytime", "<=", distributionEndDate);
        } else if (Objects.equals(entityName, "ocpos_abnormalorder") && distributionEndDate != null) {
            // 异常单不筛选出任何数据
            return F7Utils.getEveFalseFilter();
        }
        if (!StringUtils.isEmpty(phoneNumber)) {
            qFilter.and("customerphone", "=", phoneNumber);
        }
        if (!StringUtils.isEmpty(billNumber)) {
            // Bill number is a substring match: "123" matches any bill number containing 123.
            qFilter.and("billno", "like", "%" + billNumber + "%");
        }

        // Status codes are turned into ids first; unknown codes add nothing, and if all are
        // unknown the condition becomes an in on an empty list.
        if (!Objects.equals(entityName, "ocpos_abnormalorder") && !CollectionUtils.isEmpty(deliveryStatus)) {
            List<Long> deliveryStatusId = getDeliveryStatusId(deliveryStatus);
            qFilter.and("goodsentryentity.salesorderdelivery.deliverystatus", "in", deliveryStatusId);
        } else if (Objects.equals(entityName, "ocpos_abnormalorder") && !CollectionUtils.isEmpty(deliveryStatus)) {
            // 异常单不筛选出任何数据
            return F7Utils.getEveFalseFilter();
        }
        // A chosen area matches that area and all areas below it, through getAdminDivisionIds.
        if (!StringUtils.isEmpty(adminDivisionId) && adminDivisionId != 0) {
            List<String> adminDivisionIds = getAdminDivisionIds(adminDivisionId);
            qFilter.and("admindivisionid", "in", adminDivisionIds);
        }

        return qFilter;
    }

    /**
     * Loads the chosen area's long number and returns the ids, as strings, of every area whose
     * long number starts with it; long number 01 also matches 01.02.
     */
    private List<String> getAdminDivisionIds(Long adminDivisionId) {
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(adminDivisionId, "bd_admindivision", KEY_LONGNUMBER);
        String longNumber = dyo.getString(KEY_LONGNUMBER);
        QFilter qFilter = new QFilter(KEY_LONGNUMBER, "like", longNumber + "%");
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_admindivision", "id", qFilter.toArray());
        return collection.stream().map(s -> s.getString("id")).collect(Collectors.toList());
    }

    /**
     * 将配送状态编码转换为对应的ID值
     */
    private List<Long> getDeliveryStatusId(List<String> deliveryStatus) {
        // Maps codes A to G to delivery status ids in input order; any other code is skipped
        // without error.
        List<Long> result = new ArrayList<>();
        for (String status : deliveryStatus) {
            switch (status) {
                case "A":
                    result.add(DeliveryStatus.SALE_WAIT_DELIVERY);
                    break;
                case "B":
                    result.add(DeliveryStatus.SALE_TRUCK_LOADING);
                    break;
                case "C":
                    result.add(DeliveryStatus.SALE_OUTBOUND);
                    break;
                case "D":
                    result.add(DeliveryStatus.SALE_SIGNED);
                    break;
                case "E":
                    result.add(DeliveryStatus.RETURN_WAIT_PICK);
                    break;
                case "F":
                    result.add(DeliveryStatus.RETURN_HAVE_PICK);
                    break;
                case "G":
                    result.add(DeliveryStatus.RETURN_INBOUND);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Reads a multi-select base data field into a list of primary keys as longs, empty when
     * nothing is picked.
     */
    private List<Long> getLongs(DynamicObject dyo, String key) {
        DynamicObjectCollection branch = dyo.getDynamicObjectCollection(key);
        return branch.stream().map(s -> NumberUtils.toLong(s.getDynamicObject("fbasedataid").getPkValue().toString())).collect(Collectors.toList());
    }

    /**
     * The return list combines the click condition with the return filters; when isShowReturnBill
     * is false it gets an always-false filter so it shows no rows.
     */
    private void showBill(QFilter qFilter, Boolean isShowReturnBill) {
        if (isShowReturnBill) {
            // 退货单
            showSaleOrderBill(getFilter("ocpos_saleorder_return").and(qFilter), "returnlistap", "ocpos_visualist_return");
        } else {
            // 不展示退货单
            showSaleOrderBill(F7Utils.getEveFalseFilter(), "returnlistap", "ocpos_visualist_return");
        }
        // 查询销售订单清单
        showSaleOrderBill(qFilter.and(getFilter("ocpos_saleorder")), "listap", "ocpos_visualizationlist");
        // The booking list is shown with qFilter after the booked-entry condition is added to it,
        // so it also keeps the click condition and the sale order filters.
        QFilter filter = new QFilter("goodsentryentity.isbook", "=", Boolean.TRUE);
        qFilter.and(filter);
        // 查询预定单
        showSaleOrderBill(qFilter, "bookinglistap", "ocpos_visualist_booking");
    }

    /**
     * 展示销售单、退货单、预定单清单
     *
     * @param qFilter  过滤条件
     * @param flexName 容器名
     * @param formId   单据id
     */
    private void showSaleOrderBill(QFilter qFilter, String flexName, String formId) {
        // Opens the generic list form inside the container named flexName, listing bills of formId
        // under the given filter with the title hidden.
        ListShowParameter param = new ListShowParameter();
        ListFilterParameter filter = param.getListFilterParameter();
        filter.setFilter(qFilter);
        param.setListFilterParameter(filter);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.setFormId("bos_list");
        param.setShowTitle(false);
        // 订单类型
        param.setBillFormId(formId);
        param.getOpenStyle().setTargetKey(flexName);
        this.getView().showForm(param);
    }

    /**
     * 异常单
     */
    private void setAbNormalOrder() {
        // Any customer, delivery or sign-status filter makes getFilter return always-false here,
        // so the label then shows 0.
        QFilter qFilter = getFilter("ocpos_abnormalorder");
        long abnormalBillCount = getBillCount(qFilter, "ocpos_abnormalorder");
        setLabelValue(abnormalBillCount, "abnormalbillcount");
    }

    /**
     * 销售单返回单
     */
    private void setReturnSaleOrderLabel() {
        // Counts distinct return order ids under the return order filters.
        QFilter qFilter = getFilter("ocpos_saleorder_return");
        long returnBillCount = getBillCount(qFilter, "ocpos_saleorder_return");
        setLabelValue(returnBillCount, "returnbillcount");
    }

    /**
     * 销售订单总量、线上门店单、线下门店单、待发货总数及待签收总数
     */
    private void setSaleOrderLabel() {
        // One query reads order source, id and per-entry delivery and sign status, so an order
        // appears once per matching entry row and each count below is taken over distinct ids.
        QFilter qFilter = getFilter("ocpos_saleorder");
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "ocpos_saleorder", getSelectField(), qFilter.toArray(), null);
        DynamicObjectCollection dynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(dataSet);
        // 获取退货单
        QFilter fFilter = getFilter("ocpos_saleorder_return");
        DataSet returnDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "ocpos_saleorder_return", "id", fFilter.toArray(), null);
        // The total label counts distinct sale orders plus distinct return orders; 5 sales and 2
        // returns show 7.
        DynamicObjectCollection returnDynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(returnDataSet);

        // 账单总量
        long billCount = dynamicObjectCollection.stream().map(s -> s.getString("id")).distinct().count()
                + returnDynamicObjectCollection.stream().map(s -> s.getString("id")).distinct().count();
        // 线上门店单
        long olStoreBillCount = dynamicObjectCollection.stream().filter(s -> "D".equals(s.getString("ordersource"))
                || "E".equals(s.getString("ordersource"))).map(s -> s.get("id")).distinct().count();
        // 线下门店单
        long offLineBillCount = dynamicObjectCollection.stream().filter(s -> "A".equals(s.getString("ordersource"))).map(s -> s.get("id")).distinct().count();

        // 待配送总量
        long toBeDeliveredCount = dynamicObjectCollection.stream()
                .filter(s -> "1026065142993238016".equals(s.getString("deliverystatus")))
                .map(s -> s.get("id")).distinct().count();
        // 待签收
        long toBeSignedCount = dynamicObjectCollection.stream()
                .filter(s -> "A".equals(s.getString("signstatus"))
                        || "B".equals(s.getString("signstatus"))).map(s -> s.get("id")).distinct().count();
        // 销售订单总量
        setLabelValue(billCount, "billcount");
        // 线上门店单
        setLabelValue(olStoreBillCount, "olstorebillcount");
        // 线下门店单
        setLabelValue(offLineBillCount, "offlinebillcount");
        // 待发货总量
        setLabelValue(toBeDeliveredCount, "tobedeliveredcount");
        // 待签收总量
        setLabelValue(toBeSignedCount, "tobesignedcount");
    }

    /**
     * Entry fields are aliased so the rows can be read by short names; selecting them yields a row
     * per entry, which is why counts de-duplicate ids.
     */
    private String getSelectField() {
        return String.join(",",
                "ordersource",
                "id",
                "goodsentryentity.goodsid as goodsid",
                "goodsentryentity.salesorderdelivery.deliverystatus as deliverystatus",
                "goodsentryentity.salesorderdelivery.signstatus as signstatus");
    }

    /**
     * Writes the count as plain decimal text into the label control with the given key.
     */
    private void setLabelValue(long abnormalBillCount, String labAbnormalBillCount) {
        Label label = (Label) this.getView().getControl(labAbnormalBillCount);
        String abnormalBillCountText = Long.toString(abnormalBillCount);
        label.setText(abnormalBillCountText);
    }
}
