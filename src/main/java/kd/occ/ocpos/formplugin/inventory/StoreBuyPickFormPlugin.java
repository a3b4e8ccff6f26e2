/*
 * Lists the open lines of purchase orders with billstatus C whose receiving org is the form's org,
 * lets the user edit the quantity to receive, and hands the chosen rows back to the calling form.
 * afterCreateNewData takes the org from the caller's custom parameter "org" and runs query at
 * once. btn_query reruns the query with the current filter fields, and btn_confirm returns the
 * selection. Each query clears and rebuilds the entryentity grid, so receiveqty edits made before
 * a requery are replaced. The rows returned must all come from one bill number.
 */
package kd.occ.ocpos.formplugin.inventory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

/**
 * <p>
 * 门店采购单领料单
 *
 */
public class StoreBuyPickFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_query", "btn_confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        getView().getModel().setItemValueByID("org", parameter.getCustomParam("org"));
        // 查询
        query();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the change set is checked, and its row index picks the grid row
        // to compare against.
        Object newValue = valueSet[0].getNewValue();
        String key = e.getProperty().getName();
        int rowIndex = valueSet[0].getRowIndex();
        switch (key) {
            case "receiveqty":
                DynamicObject entry =
                        getModel().getEntryEntity("entryentity").get(rowIndex);
                BigDecimal qty = entry.getBigDecimal("qty");
                BigDecimal receiveQty = BigDecimalUtil.toBigDecimal(newValue);
                // A receive quantity above the row's qty is refused by writing the old value back.
                // For example, with qty 10 a new value of 12 restores the previous value, while 10
                // is accepted.
                if (receiveQty.compareTo(qty) > 0) {
                    NotificationUtil.showDefaultTipNotify("本次应收数量不能大于数量", getView());
                    getView().getModel().setValue("receiveqty", valueSet[0].getOldValue(), rowIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control)e.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case "btn_query":
                query();
                break;
            case "btn_confirm":
                returnDataToParent();
                break;
            default:
                break;
        }
    }

    private void query() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // The filter requires billstatus C, an optional bill number, an optional date range and
        // the receiving org. It also keeps only open rows (rowclosestatus A) whose qty is still
        // above joinqty.
        QFilter filter = new QFilter("billstatus", "=", "C");
        if (!StringUtils.isEmpty(dataEntity.get("buybillno"))) {
            filter.and("billno", "=", dataEntity.get("buybillno"));
        }
        // Only startdate decides whether the date range applies. The upper bound is added only
        // when enddate is filled as well.
        if (dataEntity.get("startdate") != null) {
            filter.and("biztime", ">=", dataEntity.get("startdate"));
            if (dataEntity.get("enddate") != null) {
                filter.and("biztime", "<", getDayAfter(dataEntity.getDate("enddate")));
            }
        }
        if (dataEntity.get("org") != null) {
            filter.and("billentry.entryrecorg", "=", dataEntity.getDynamicObject("org").getPkValue());
        }
        filter.and("billentry.rowclosestatus", "=", "A");
        // QFilter.of compares two fields of the same entry row, which a plain field-to-value
        // condition cannot express.
        filter.and(QFilter.of("billentry.qty > billentry.joinqty"));
        DynamicObject[] purOrderBillList = BusinessDataServiceHelper.load("pm_purorderbill",
            getCheckSheetField(), filter.toArray());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Clearing first makes each query replace the grid rows instead of appending to them.
        entryEntity.clear();
        for (DynamicObject purOrder : purOrderBillList) {
            for (DynamicObject billEntry : purOrder.getDynamicObjectCollection("billentry")) {
                // Each loaded bill's entries are checked again, so only rows whose receiving org
                // id equals the form org's id are shown.
                if (billEntry.getLong("entryrecorg.id")
                        != DynamicObjectUtils.getLong(dataEntity.getDynamicObject("org"), "id")) {
                    continue;
                }
                DynamicObject entry = new DynamicObject(entryEntity.getDynamicObjectType());
                entry.set("billid", purOrder.getPkValue());
                entry.set("billno", purOrder.get("billno"));
                entry.set("billstatus", purOrder.get("billstatus"));
                entry.set("supplier", purOrder.get("supplier"));
                entry.set("biztype", purOrder.get("biztype"));
                entry.set("receiveorg", billEntry.get("entryrecorg"));
                entry.set("unit", billEntry.get("unit"));
                // intValue keeps only the whole part, so an order receiveqty of 3.5 starts the row
                // at 3.
                entry.set("receiveqty", billEntry.getBigDecimal("receiveqty").intValue());
                entry.set("qty", billEntry.get("qty"));
                entry.set("bizorg", purOrder.get("org"));
                entry.set("warehouse", billEntry.get("warehouse"));
                entry.set("material", billEntry.get("material"));
                entry.set("bizdate", purOrder.get("biztime"));
                entry.set("entryid", billEntry.get("id"));
                entryEntity.add(entry);
            }
        }
        getView().updateView("entryentity");
    }

    private void returnDataToParent() {
        // 获取分录表格控件
        EntryGrid entryGrid = getView().getControl("entryentity");
        // 当前数据
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        DynamicObjectCollection docEntry =
            DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
        // 返回选中分录行的索引数值数组
        int[] selectRows = entryGrid.getSelectRows();
        // 选中行涉及的单据数
        int selectBillNum = getSelectBill(docEntry, selectRows);
        // getSelectBill returns 0 when nothing is selected, so the empty case is tested first and
        // shows its own tip.
        if (selectRows.length == 0) {
            NotificationUtil.showDefaultTipNotify("请选择要处理的数据。", getView());
        } else if (selectBillNum > 1) {
            NotificationUtil.showDefaultTipNotify("请选择同一条订单进行处理。", getView());
        } else {
            List<DynamicObject> selRows = new ArrayList<>(0);
            for (int selectRow : selectRows) {
                selRows.add(docEntry.get(selectRow));
            }
            if (selRows.size() > 0) {
                // The caller receives the selected entry objects as a list, in the order the grid
                // reports the selected indexes, and the picker then closes.
                getView().returnDataToParent(selRows);
                getView().close();
            }
        }
    }

    private int getSelectBill(DynamicObjectCollection docEntry, int[] selectRows) {
        // Distinct billno values are counted by list membership, so several rows from one bill
        // count once.
        List<String> billList = new ArrayList<>();
        for (int selectIndex : selectRows) {
            String billNo = docEntry.get(selectIndex).getString("billno");
            if (!billList.contains(billNo)) {
                billList.add(billNo);
            }
        }
        return billList.size();
    }

    private String getCheckSheetField() {
        // These are the header fields plus the billentry fields that query reads and copies into
        // the grid rows.
        return "id,billno,biztime,billstatus,supplier,biztype,org,billstatus,billentry.unit,billentry.id,billentry.receiveqty,"
            + "billentry.warehouse,billentry.material,billentry.qty,billentry.entryrecorg";
    }

    /**
     * 返回指定日期的后一天
     */
    private Date getDayAfter(Date date) {
        // The calendar is lenient, so setting DATE past the month's last day rolls into the next
        // month; for example, the 31st becomes the 1st of the following month. The time of day is
        // kept.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 日期加一天
        int days = calendar.get(Calendar.DATE);
        calendar.set(Calendar.DATE, days + 1);
        return calendar.getTime();
    }
}
