/*
 * Lists the rows of ocpos_store_receive bills whose baseqty is still above returnbaseqty and hands
 * the rows picked by the user back to the calling form. afterCreateNewData sets the org from the
 * caller's "orgid" parameter and queries immediately. btn_query reruns the query with the filter
 * fields, and btn_confirm returns the selection. Each query clears and rebuilds the entryentity
 * grid, and the rows handed back must all share one bill number.
 */
package kd.occ.ocpos.formplugin.inventory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

/**
 * 门店采购验收通知-领料单
 */
public class StorePurchaseRecDrawPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_query", "btn_confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        getView().getModel().setItemValueByID("org", parameter.getCustomParam("orgid"));
        // 查询
        query();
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
        QFilter filter = new QFilter("billstatus", "=", "C");
        // Besides billstatus C, the query is restricted to a single bill type given by its fixed
        // id.
        filter.and("billtype", "=", 1145072539484278784L);
        String recBillNo = DynamicObjectUtils.getString(dataEntity, "recbillno");
        if (!StringUtils.isEmpty(recBillNo)) {
            filter.and("billno", "=", recBillNo);
        }
        if (dataEntity.get("startdate") != null) {
            filter.and("biztime", ">=", DynamicObjectUtils.getDate(dataEntity, "startdate"));
            // The end bound applies only when enddate is set. The bound is
            // exclusive on the following day, so the end day is included.
            if (dataEntity.get("enddate") != null) {
                filter.and("biztime", "<", getDayAfter(DynamicObjectUtils.getDate(dataEntity, "enddate")));
            }
        }
        if (dataEntity.get("org") != null) {
            // The org is matched on the bill header, so every entry row of each loaded bill is
            // listed without a further per-row check.
            long orgId = DynamicObjectUtils.getPkValue(dataEntity, "org");
            filter.and("org", "=", orgId);
        }
        // Keeps only bills that have an entry whose base quantity exceeds its returned base
        // quantity, comparing two fields of the same row.
        filter.and(QFilter.of("entryentity.baseqty > entryentity.returnbaseqty"));
        DynamicObject[] recBillList = BusinessDataServiceHelper.load("ocpos_store_receive",
            getCheckSheetField(), filter.toArray());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Clearing first makes each query replace the grid rows instead of appending to them.
        entryEntity.clear();
        for (DynamicObject recBill : recBillList) {
            for (DynamicObject billEntry : recBill.getDynamicObjectCollection("entryentity")) {
                DynamicObject entry = new DynamicObject(entryEntity.getDynamicObjectType());
                entry.set("billid", recBill.getPkValue());
                entry.set("billno", DynamicObjectUtils.getString(recBill, "billno"));
                // The header's supplierfield and org fill the row's supplier and receiveorg, while
                // goods comes from the entry's goodsid.
                entry.set("supplier",
                    DynamicObjectUtils.getDynamicObject(recBill, "supplierfield"));
                entry.set("receiveorg", DynamicObjectUtils.getDynamicObject(recBill, "org"));
                entry.set("unit", DynamicObjectUtils.getDynamicObject(billEntry, "unit"));
                entry.set("qty", DynamicObjectUtils.getBigDecimal(billEntry, "qty"));
                entry.set("bizorg", DynamicObjectUtils.getDynamicObject(recBill, "bizorg"));
                entry.set("warehouse",
                    DynamicObjectUtils.getDynamicObject(billEntry, "warehouse"));
                entry.set("material", DynamicObjectUtils.getDynamicObject(billEntry, "material"));
                entry.set("goods", DynamicObjectUtils.getDynamicObject(billEntry, "goodsid"));
                entry.set("bizdate", DynamicObjectUtils.getDate(recBill, "bizdate"));
                entry.set("entryid", DynamicObjectUtils.getLong(billEntry, "id"));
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
        // getSelectBill returns 0 with no selection, so the empty check runs first. Rows spanning
        // two bill numbers, such as two rows from R1 and one from R2, are refused.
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
                // The caller receives the selected entry objects in selection order, and the
                // picker then closes.
                getView().returnDataToParent(selRows);
                getView().close();
            }
        }
    }

    private int getSelectBill(DynamicObjectCollection docEntry, int[] selectRows) {
        // Distinct bill numbers are counted by list membership, so rows with the same billno count
        // once.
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
        // These are the header fields plus the entryentity fields that query copies into the grid
        // rows.
        return "id,billno,bizdate,billstatus,supplierfield,bizorg,biztype,org,"
            + "entryentity.unit,entryentity.id,entryentity.qty,entryentity.warehouse,entryentity.material,entryentity.goodsid";
    }

    /**
     * 返回指定日期的后一天
     */
    private Date getDayAfter(Date date) {
        // The calendar is lenient, so a day past the month's end rolls into the next month; the
        // time of day is kept.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 日期加一天
        int days = calendar.get(Calendar.DATE);
        calendar.set(Calendar.DATE, days + 1);
        return calendar.getTime();
    }
}
