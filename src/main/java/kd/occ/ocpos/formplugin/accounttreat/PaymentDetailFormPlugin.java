/*
 * Drives a payment-detail report in which the user picks a date range and one or more sales
 * organizations, then clicks buttons to see summary counts or a per-store grid. The store set is
 * the branches of store system parameters with automatic payment bills enabled in the chosen
 * organizations. Payment records are completed (billstatus C) ocpos_payment bills whose paydate
 * falls in the range. The query button fills total, paid and unpaid cards. The two store buttons
 * refill the shared entry grid with either every auto-pay store or every store/day pair lacking a
 * completed payment.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.commonhelper.OrgHelper;
import kd.occ.ocpos.common.entity.PaymentEntity;

/**
 * @Description: 交款明细表单插件
 */
public class PaymentDetailFormPlugin extends AbstractFormPlugin {
    /**
     * Logger used only by setDefaultValue when reparsing today's date fails.
     */
    private static final Log LOG = LogFactory.getLog(PaymentDetailFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations beforeClick and click would receive no events from the three
        // buttons.
        addClickListeners("querybutton", "toltalpaystore", "unpaystore");
        BasedataEdit org = this.getView().getControl("org");
        String entityId = this.getView().getEntityId();
        // Runs each time the organization F7 opens, so the list shows only organizations the user
        // may access for this form's entity under the current org view type; entityId is captured
        // once at registration.
        org.addBeforeF7SelectListener(event -> {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            String orgViewType = OrgHelper.getOrgViewType();
            List<Long> orgList = OrgHelper.getHasPermissionOrg(entityId, orgViewType);
            showParameter.getListFilterParameter().setFilter(new QFilter("id","in",orgList));
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setDefaultValue();
        // Cards and the store grid stay hidden until a button reveals them.
        this.getView().setVisible(false, "cardap", "channeap");
        // Filter panel starts expanded; a successful query collapses it to make room for the
        // cards.
        this.foldPanel(false);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        // Only the query and unpaid-store buttons are validated; toltalpaystore reaches click
        // without these checks.
        if ("querybutton".equals(source.getKey()) || "unpaystore".equals(source.getKey())) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            Date startDate = dataEntity.getDate("startdate");
            Date endDate = dataEntity.getDate("enddate");
            DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("org");
            // Checks run in order, so only the first missing field is reported, and cancelling
            // stops click from running.
            if (startDate == null) {
                NotificationUtil.showDefaultTipNotify("请输入开始日期。", getView());
                evt.setCancel(true);
            } else if (endDate == null) {
                NotificationUtil.showDefaultTipNotify("请输入结束日期。", getView());
                evt.setCancel(true);
            } else if (CollectionUtils.isEmpty(org)) {
                NotificationUtil.showDefaultTipNotify("请输入销售组织。", getView());
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Both grid buttons share this collection and clear it before refilling, so rows never
        // accumulate across clicks.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        switch (source.getKey()) {
            case "querybutton":
                this.getView().setVisible(true, "cardap");
                this.foldPanel(true);
                setCardAp(dataEntity);
                break;
            case "toltalpaystore":
                this.getView().setVisible(true, "channeap");
                List<DynamicObject> branchList = getSysParamPayment(dataEntity);
                entryEntity.clear();
                // The all-stores list has one row per store with no date, so the date column is
                // hidden.
                this.getView().setVisible(false, "date");
                for (DynamicObject branch : branchList) {
                    DynamicObject entry = entryEntity.addNew();
                    entry.set("branch", branch);
                }
                this.getView().updateView("entryentity");
                break;
            case "unpaystore":
                this.getView().setVisible(true, "channeap");
                entryEntity.clear();
                // Completed payments in range become records with hasPay true; the loop below adds
                // hasPay false records for missing store/day pairs.
                DynamicObject[] paymentBranch = getPaymentBranch(dataEntity);
                List<PaymentEntity> payRecord = new ArrayList<>(16);
                if(paymentBranch!=null && paymentBranch.length>0) {
                    for (DynamicObject entity : paymentBranch) {
                        DynamicObject payStore = entity.getDynamicObject("paystore");
                        Date date = entity.getDate("paydate");
                        long pkValue = DynamicObjectUtils.getPkValue(payStore);
                        payRecord.add(new PaymentEntity(payStore,date,pkValue,true));
                    }
                }
                Date startDate = dataEntity.getDate("startdate");
                Date endDate = dataEntity.getDate("enddate");
                // Every day from start to end inclusive, stepped by 24 hours from the start time.
                List<Date> dateRange = PaymentDetailFormPlugin.getDateRange(startDate, endDate);
                List<DynamicObject> branch = getSysParamPayment(dataEntity);
                for (Date date : dateRange) {
                    for (DynamicObject store : branch) {
                        // A pair counts as paid only when store keys match and the pay date equals
                        // the generated day to the millisecond; for example, 3 days and 2 stores
                        // give 6 pairs, and if one store paid only on day 2, 5 unpaid rows result.
                        boolean anyMatch = payRecord.stream().anyMatch(record -> record.getBranch().getPkValue().equals(store.getPkValue()) && date.getTime() == record.getPayDate().getTime());
                        if (!anyMatch) {
                            long pkValue = DynamicObjectUtils.getPkValue(store);
                            payRecord.add(new PaymentEntity(store, date,pkValue,false));
                        }
                    }
                }
                List<PaymentEntity> unPayList = payRecord.stream().filter(item -> !item.isHasPay()).collect(Collectors.toList());
                if (unPayList.size()>0){
                    // Sorted by branch id descending, then pay date descending, so each store's
                    // missing days sit together, newest first.
                    List<PaymentEntity> sortList = unPayList.stream().sorted(Comparator.comparing(PaymentEntity::getBranchId, Comparator.reverseOrder())
                            .thenComparing(PaymentEntity::getPayDate, Comparator.reverseOrder()))
                            .collect(Collectors.toList());
                    this.getView().setVisible(true, "date");
                    for (PaymentEntity paymentEntity : sortList) {
                        DynamicObject entry = entryEntity.addNew();
                        entry.set("branch",paymentEntity.getBranch());
                        entry.set("date",paymentEntity.getPayDate());
                    }
                }
                this.getView().updateView("entryentity");
                break;
        }
    }

    /**
     * Loads full branch objects under the same filter that getAutoPayStoreSize counts, so grid
     * rows and the total card draw on the same parameter rows.
     */
    private List<DynamicObject> getSysParamPayment(DynamicObject dataEntity) {
        QFilter filter = new QFilter("isautopaymentbill", "=", Boolean.TRUE);
        filter.and("branch", "!=", 0L);
        DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("org");
        // Organization is a multi-select base-data field; each row holds the chosen organization
        // under fbasedataid.
        List<Long> orgId = org.stream().map(row -> DynamicObjectUtils.getPkValue(row.getDynamicObject("fbasedataid"))).collect(Collectors.toList());
        filter.and("org", "in", orgId);
        DynamicObject[] sysParam = BusinessDataServiceHelper.load("ocpos_store_sysparam", "branch", filter.toArray());
        return Arrays.stream(sysParam).map(param -> param.getDynamicObject("branch")).collect(Collectors.toList());
    }

    private void foldPanel(boolean isCollapse) {
        Container flexPanelAp = this.getView().getControl("filterap");
        flexPanelAp.setCollapse(isCollapse);
    }

    private void setCardAp(DynamicObject dataEntity) {
        // The total is computed first because the unpaid count is derived from it.
        int totalSize = this.getAutoPayStoreSize(dataEntity);
        this.setLabelValue(totalSize, "total");
        int paymentSize = this.getPaymentStoreSize(dataEntity);
        this.setLabelValue(paymentSize, "count");
        int unPaySize = getUnPaySize(dataEntity, totalSize);
        this.setLabelValue(unPaySize, "uncount");
    }

    /**
     * Unpaid stores are those with no completed bill plus those whose bill count differs from the
     * number of days. With the default 30-day gap the span is 31 days; for a total of 10, with 7
     * stores having bills and 2 of them below 31, the result is 10 - 7 + 2 = 5.
     */
    private int getUnPaySize(DynamicObject dataEntity, int totalSize) {
        QFilter filter = new QFilter("billstatus", "=", "C");
        Date startDate = dataEntity.getDate("startdate");
        filter.and("paydate", ">=", startDate);
        Date endDate = dataEntity.getDate("enddate");
        filter.and("paydate", "<=", endDate);
        DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("org");
        List<Long> orgId = org.stream().map(row -> DynamicObjectUtils.getPkValue(row.getDynamicObject("fbasedataid"))).collect(Collectors.toList());
        filter.and("org", "in", orgId);
        // 起止日期均包含在内，因此期内天数为间隔天数加一
        int intervalDay = (int) ((endDate.getTime() - startDate.getTime()) / 3600L / 24L / 1000L) + 1;

        DataSet dataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocpos_payment", "paystore", filter.toArray(), null);
        // Groups plain rows by paystore and counts bills per store into a column named count, read
        // back below.
        DataSet groupDataset = dataset.groupBy(new String[]{"paystore"}).count().finish();
        DynamicObjectCollection payment = ORM.create().toPlainDynamicObjectCollection(groupDataset);
        // 期内交款次数与天数不符的门店也计为未交款
        int lessSize = (int) payment.stream().filter(row -> row.getInt("count") != intervalDay).count();
        return totalSize - payment.size() + lessSize;
    }

    private int getPaymentStoreSize(DynamicObject dataEntity) {
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and("paydate", ">=", dataEntity.getDate("startdate"));
        filter.and("paydate", "<=", dataEntity.getDate("enddate"));
        DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("org");
        List<Long> orgId = org.stream().map(row -> DynamicObjectUtils.getPkValue(row.getDynamicObject("fbasedataid"))).collect(Collectors.toList());
        filter.and("org", "in", orgId);
        // Only paystore is used for counting; paydate is fetched but not read.
        DynamicObjectCollection record = QueryServiceHelper.query("ocpos_payment", String.join(",", "paystore", "paydate"), filter.toArray());
        // This counts distinct stores with completed payments in the range. A store paying on
        // several days is counted once.
        return CollectionUtils.isEmpty(record) ? 0 : (int) record.stream().map(row -> row.get("paystore")).distinct().count();
    }

    /**
     * Loads business objects rather than plain rows so that paystore comes back as a store object
     * the grid can hold directly.
     */
    private DynamicObject[] getPaymentBranch(DynamicObject dataEntity){
        QFilter filter = new QFilter("billstatus", "=", "C");
        Date startDate = dataEntity.getDate("startdate");
        filter.and("paydate", ">=", startDate);
        Date endDate = dataEntity.getDate("enddate");
        filter.and("paydate", "<=", endDate);
        DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("org");
        List<Long> orgId = org.stream().map(row -> DynamicObjectUtils.getPkValue(row.getDynamicObject("fbasedataid"))).collect(Collectors.toList());
        filter.and("org", "in", orgId);
        return BusinessDataServiceHelper.load("ocpos_payment", String.join(",", "paystore", "paydate"), filter.toArray());
    }

    /**
     * Counts parameter rows rather than distinct branches, and returns 0 when nothing matches.
     */
    private int getAutoPayStoreSize(DynamicObject dataEntity) {
        QFilter filter = new QFilter("isautopaymentbill", "=", Boolean.TRUE);
        filter.and("branch", "!=", 0L);
        DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("org");
        List<Long> orgId = org.stream().map(row -> DynamicObjectUtils.getPkValue(row.getDynamicObject("fbasedataid"))).collect(Collectors.toList());
        filter.and("org", "in", orgId);
        DynamicObjectCollection auto = QueryServiceHelper.query("ocpos_store_sysparam", "branch", filter.toArray());
        return CollectionUtils.isEmpty(auto) ? 0 : auto.size();
    }

    private void setDefaultValue() {
        Date today = TimeServiceHelper.today();
        // Formatting and reparsing drops the time of day, leaving today at midnight, so range
        // filters and generated days align on day starts.
        SimpleDateFormat dateInstance = new SimpleDateFormat("yyyy-MM-dd");
        String formatDate = dateInstance.format(today);
        Date date = null;
        try {
            date = dateInstance.parse(formatDate);
        } catch (ParseException e) {
            LOG.error(e.getMessage());
        }
        // If parsing fails, enddate is set to null and startdate is left untouched.
        this.getModel().setValue("enddate", date);
        if (date != null) {
            // Start defaults to the result of DateUtil.getBeforeDay with 30 applied to today's
            // date.
            this.getModel().setValue("startdate", DateUtil.getBeforeDay(date, 30));
        }
    }

    /**
     * The label's control key is passed as labelTag, and its text becomes the decimal count.
     */
    private void setLabelValue(int count, String labelTag) {
        Label label = this.getView().getControl(labelTag);
        label.setText(String.valueOf(count));
    }


    /**
     * Inclusive of both ends when end minus start is a whole number of days; for example, start
     * equal to end yields one date, and two days apart yields three.
     */
    private static List<Date> getDateRange(Date start, Date end) {
        List<Date> list = new ArrayList<>();
        long startTime = start.getTime();
        long endTime = end.getTime();
        long oneDay = 1000L * 60 * 60 * 24;
        for (long time = startTime; time <= endTime; time += oneDay) {
            list.add(new Date(time));
        }
        return list;
    }

}
