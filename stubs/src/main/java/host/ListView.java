// Host runner: the list view the host gives a list plug-in; its rows come from the store through the plug-ins' filters.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Imitates the host's list view for a list form. The constructor reads the script's select columns
 * and filter panel. open fires the form and list plug-in events in a fixed order and queries the
 * rows once. refresh rebuilds the filters from three sources, user choices, the show parameter's
 * list filters and each plug-in's setFilter, then reads the rows from Store. Focus, selection and
 * rowInfo index into the rows of the last refresh. listResult reports those rows together with the
 * applied filter texts and the filter columns.
 */
public class ListView extends View implements IListView {

    private final String columns;
    private final FilterContainerInitEvent filterColumns = new FilterContainerInitEvent();
    private final List<QFilter> userFilters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private List<kd.bos.list.IListColumn> listColumns = new ArrayList<>();
    private List<String> appliedFilters = new ArrayList<>();

    /**
     * @param script its "columns" (the list's select) and "filterColumns" ({"common": [...], "fast": [...]})
     */
    public ListView(String formId, ListShowParameter parameter, AbstractFormDataModel model, JSONObject script) {
        super(formId, parameter, model, null);
        parameter.setBillFormId(script.getString("billFormId") == null ? formId : script.getString("billFormId"));
        this.columns = (script.getString("columns") == null ? "id" : "id," + script.getString("columns"))
            + (script.getString("subEntry") == null ? "" : "," + script.getString("subEntry") + ".id as subentryid");
        JSONObject spec = script.getJSONObject("filterColumns");
        if (spec != null) {
            for (Object name : spec.getJSONArray("common") == null ? new JSONArray() : spec.getJSONArray("common")) {
                filterColumns.getCommonFilterColumns().add(new CommonFilterColumn(name.toString()));
            }
            for (Object name : spec.getJSONArray("fast") == null ? new JSONArray() : spec.getJSONArray("fast")) {
                filterColumns.getFastFilterColumns().add(new FilterColumn(name.toString()));
            }
        }
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        }
    }

    /** Opens the list: the filter panel, then the rows. List plug-ins hear the list's toolbar. */
    @Override
    public void open(Object pk) {
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            listen("itemClick", "toolbarap", plugin);
        }
        fire(p -> p.initialize());
        fire(p -> p.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(preOpen));
        FilterContainerInitArgs args = new FilterContainerInitArgs(filterColumns);
        fireList(p -> p.filterContainerInit(args));
        List<FilterColumn> columns = new ArrayList<>(filterColumns.getCommonFilterColumns());
        columns.addAll(filterColumns.getFastFilterColumns());
        for (FilterColumn column : columns) {
            if (column.getDefaultValues() != null && !column.getDefaultValues().isEmpty()) {
                userFilters.add(new QFilter(column.getFieldName(), "in", column.getDefaultValues()));
            }
        }
        for (String[] field : Store.fields(this.columns)) {
            if (!"id".equals(field[1])) {
                listColumns.add(new kd.bos.list.ListColumn(field[1]));
            }
        }
        kd.bos.form.events.BeforeCreateListColumnsArgs columnArgs = new kd.bos.form.events.BeforeCreateListColumnsArgs(listColumns);
        fireList(p -> p.beforeCreateListColumns(columnArgs));
        listColumns = columnArgs.getListColumns();
        for (kd.bos.list.IListColumn column : listColumns) {
            if (column instanceof kd.bos.list.ListColumn && !((kd.bos.list.ListColumn) column).style().isEmpty()) {
                controlState("billlistap").put("style " + ((kd.bos.list.ListColumn) column).getFieldKey(), ((kd.bos.list.ListColumn) column).style());
            }
        }
        refresh();
        fire(p -> p.beforeBindData(event));
        fire(p -> p.afterBindData(event));
    }

    /** Queries the rows again: the user's filter choices and what setFilter adds. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(userFilters);
        ListShowParameter list = (ListShowParameter) parameter;
        filters.addAll(list.getListFilterParameter().all());
        SetFilterEvent event = new SetFilterEvent(filters);
        fireList(p -> p.setFilter(event));
        List<QFilter> all = new ArrayList<>(event.getQFilters());
        all.addAll(event.getCustomQFilters());
        appliedFilters = new ArrayList<>();
        for (QFilter filter : all) {
            appliedFilters.add(filter.toString());
        }
        rows = Store.get().query(formId, columns, all.toArray(new QFilter[0]), event.getOrderBy(), -1);
    }

    public void addUserFilter(QFilter filter) {
        userFilters.add(filter);
        refresh();
    }

    public Map<String, Object> listResult() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("filters", appliedFilters);
        List<Object> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            out.add(Json.record(row));
        }
        result.put("rows", out);
        Map<String, Object> columnsOut = new LinkedHashMap<>();
        List<FilterColumn> all = new ArrayList<>(filterColumns.getCommonFilterColumns());
        all.addAll(filterColumns.getFastFilterColumns());
        for (FilterColumn column : all) {
            Map<String, Object> one = new LinkedHashMap<>();
            if (column instanceof CommonFilterColumn) {
                List<Object> items = new ArrayList<>();
                for (ComboItem item : ((CommonFilterColumn) column).getComboItems()) {
                    items.add(item.getValue() + ":" + (item.getCaption() == null ? "" : item.getCaption().getLocaleValue()));
                }
                one.put("items", items);
            }
            one.put("defaults", Json.value(column.getDefaultValues(), false));
            columnsOut.put(column.getFieldName(), one);
        }
        result.put("columns", columnsOut);
        return result;
    }

    public List<DynamicObject> rows() {
        return rows;
    }

    @Override
    public IListModel getListModel() {
        return () -> formId;
    }

    @Override
    public String getBillFormId() {
        return formId;
    }

    private AbstractGrid grid() {
        return getControl("billlistap");
    }

    @Override
    public Object getFocusRowPkId() {
        int focus = grid().getEntryState().getFocusRow();
        return focus < rows.size() ? rows.get(focus).getPkValue() : null;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int index : grid().getSelectRows()) {
            selected.add(rowInfo(index));
        }
        return selected;
    }

    /** A list row as a selected row; with the script's "subEntry" (a sub-entry path) each row is one sub-entry row. */
    public ListSelectedRow rowInfo(int index) {
        DynamicObject row = rows.get(index);
        ListSelectedRow one = new ListSelectedRow(row.getPkValue(), index);
        one.setBillTypeID(row.containsProperty("billtype") ? row.get("billtype") : row.get("basebilltype"));
        one.setBillNo(row.getString("billno"));
        if (row.containsProperty("subentryid")) {
            one.setSubEntryPrimaryKeyValue(row.get("subentryid"));
        }
        return one;
    }

    /** The list's columns: a field column per column of the list's select. */
    public List<kd.bos.list.IListColumn> listColumns() {
        return listColumns;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        int focus = grid().getEntryState().getFocusRow();
        return focus < rows.size() ? rowInfo(focus) : null;
    }

    /** Opens a bill of the list (a new one for a null pk); the list plug-ins' beforeShowBill may change or cancel it. */
    public void showBill(Object pk) {
        kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
        bill.setFormId(formId);
        bill.setPkId(pk);
        bill.setStatus(pk == null ? kd.bos.bill.OperationStatus.ADDNEW : kd.bos.bill.OperationStatus.VIEW);
        kd.bos.list.events.BeforeShowBillFormEvent event = new kd.bos.list.events.BeforeShowBillFormEvent(this, bill);
        fireList(p -> p.beforeShowBill(event));
        if (!event.isCancel()) {
            showForm(bill);
        }
    }
}
