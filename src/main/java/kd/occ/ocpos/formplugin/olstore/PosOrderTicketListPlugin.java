/*
 * Builds the coupon picker for an order. onDataLoad sorts the loaded ticket rows by id, newest
 * first, and copies each into an assistantdataList row with a display label. It adds a no-coupon
 * row at the top and preselects either the ticket the parent form already holds or that no-coupon
 * row. Tapping a ticket panel selects the row that was tapped.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.math.RoundingMode;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.occ.ocbase.common.enums.ticket.TicketUsageModeEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.AbstractFormData;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;

public class PosOrderTicketListPlugin extends ExtListViewPlugin {
    /**
     * Entry key used for every row created and selected here.
     */
    private static final String ticketentrys = "assistantdataList";

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);
        AbstractExtFormPlugin parentForm = ((ExtListView) view).getParentForm();
        AbstractFormData parentFormData = (AbstractFormData) parentForm.getBillData();
        // The parent's current ticket decides which row starts selected.
        DynamicObject ticket = parentFormData.getDynamicObject("ticketid");
        DynamicObjectCollection rows = listDataSet.getRows();
        DynamicObjectCollection dataObjects = new DynamicObjectCollection();
        // Rows are ordered by descending id. For example, ids 5, 9, 7 become 9, 7, 5.
        rows.sort(Comparator.comparing(r -> DynamicObjectUtils.getLong((DynamicObject) r, "id")).reversed());
        int selectRow = 0;
        DynamicObject dataObject;
        for (int i = 0; i < rows.size(); i++) {
            dataObject = ((ListFormData)getBillData()).createNewEntryDynamicObject(ticketentrys);
            DynamicObject data = rows.get(i);
            // Copies every property of the source row into the entry row as text before the label
            // is added.
            copyToDynamicObject(data, dataObject);
            // Cash tickets get a label of number, minimum spend and ticket value; both amounts are
            // rounded to two places half up, so 10.005 shows as 10.01. Item-convert tickets get a
            // gift label. Other modes get no content.
            if(TicketUsageModeEnum.CASH.getName().equals(data.getString("tickettypeid.usagemode"))) {
                dataObject.set("content", data.getString("number") + "满" + data.getBigDecimal("minconsumeamount").setScale(2, RoundingMode.HALF_UP).toPlainString() + "减" + data.getBigDecimal("ticketvalue").setScale(2, RoundingMode.HALF_UP).toPlainString());
            }else if(TicketUsageModeEnum.ITEM_CONVERT.getName().equals(data.getString("tickettypeid.usagemode"))) {
                dataObject.set("content", data.getString("number") +"礼品券");
            }
            if(!CommonUtils.isNull(ticket) && ticket.getString("id").equals(data.getString("id"))) {
                // The offset of one accounts for the no-coupon row inserted at index 0. With the
                // sorted ids 9, 7, 5 and a parent ticket 7, i is 1 and row 2 is selected.
                selectRow = i + 1;
            }
            dataObjects.add(dataObject);
        }
        dataObject = ((ListFormData)getBillData()).createNewEntryDynamicObject(ticketentrys);
        dataObject.set("content", "不使用优惠券");
        // Inserted at the front after the loop, which is why every ticket's selection index is
        // shifted by one.
        dataObjects.add(0, dataObject);
        listDataSet.setRows(dataObjects);
        ((ExtListView) view).setRowSelection(ticketentrys, selectRow, true);
        return listDataSet;
    }

    private void copyToDynamicObject(DynamicObject row, DynamicObject dataObject) {
        // Property names come from the row's entity type, so every field the query returned is
        // copied by its own name as a string value.
        Object[] objects = row.getDataEntityType().getProperties().stream().map(IMetadata::getName).toArray();
        for (Object o : objects) {
            String s = String.valueOf(o);
            dataObject.set(s, row.getString(s));
        }
    }

    /**
     * 网页、小程序页面，按键点击事件监听
     */
    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "ticketpanel":
                ((ExtListView) view).setRowSelection(ticketentrys, event.getCurrentRow().getRow(), true);
                break;
            default:
                break;
        }
        super.onClick(event);
    }
}
