// Stand-in for the host platform's bill list control: the rows are those the runner's list view shows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;

public class BillList extends AbstractGrid {

    public ListSelectedRowCollection getSelectedRows() {
        if (!(view instanceof IListView)) {
            // a bill list on a form: the selected ones of the rows its last refresh listed
            ListSelectedRowCollection selected = new ListSelectedRowCollection();
            java.util.List<?> rows = (java.util.List<?>) state().getOrDefault("rows", new java.util.ArrayList<>());
            for (int row : getSelectRows()) {
                selected.add(new kd.bos.entity.datamodel.ListSelectedRow(rows.get(row), row));
            }
            return selected;
        }
        return ((IListView) view).getSelectedRows();
    }

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener listener) {
        ((host.View) view).listen("setFilter", key, listener);
    }

    /**
     * Queries the rows again. A bill list on a form lists the records of the entity its key refers to ("refs":
     * {"form.key": entity}) that pass the filters its setFilter listeners set; its state shows them.
     */
    public void refresh() {
        if (view instanceof IListView) {
            ((IListView) view).refresh();
            return;
        }
        kd.bos.form.events.SetFilterEvent event = new kd.bos.form.events.SetFilterEvent(new java.util.ArrayList<>());
        for (Object listener : ((host.View) view).listeners("setFilter", key)) {
            ((kd.bos.form.events.SetFilterListener) listener).setFilter(event);
        }
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        // the host leaves out a filter a listener gave as null
        filters.removeIf(java.util.Objects::isNull);
        java.util.List<Object> ids = new java.util.ArrayList<>();
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (kd.bos.orm.query.QFilter filter : filters) {
            texts.add(filter.toString());
        }
        String entity = host.Meta.get().refOf(view.getEntityId(), key);
        for (kd.bos.dataentity.entity.DynamicObject record : host.Store.get().load(entity, filters.toArray(new kd.bos.orm.query.QFilter[0]))) {
            ids.add(record.getPkValue());
        }
        state().put("filters", texts);
        state().put("rows", ids);
    }

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        ((host.View) view).listen("createListDataProvider", key, listener);
    }

    public void addBeforeBindDataListener(kd.bos.form.events.BeforeBindDataListener listener) {
        ((host.View) view).listen("beforeBindData", key, listener);
    }

    /**
     * Binds the list's data as the host does when the view is shown or updated: a listener may give its own data
     * provider; the rows it gives show in the state ("rows" their ids, "data" the rows).
     */
    public void bindData() {
        java.util.List<Object> listeners = ((host.View) view).listeners("createListDataProvider", key);
        if (listeners.isEmpty()) {
            return;
        }
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        for (Object listener : listeners) {
            ((kd.bos.list.events.CreateListDataProviderListener) listener).createListDataProvider(args);
        }
        kd.bos.mvc.list.ListDataProvider provider = args.getListDataProvider() == null ? new kd.bos.mvc.list.ListDataProvider() : args.getListDataProvider();
        provider.setEntityType(host.Meta.get().type(host.Meta.get().refOf(view.getEntityId(), key)));
        kd.bos.form.events.BeforeBindDataEvent event = new kd.bos.form.events.BeforeBindDataEvent(this);
        for (Object listener : ((host.View) view).listeners("beforeBindData", key)) {
            ((kd.bos.form.events.BeforeBindDataListener) listener).beforeBindData(event);
        }
        java.util.List<Object> ids = new java.util.ArrayList<>();
        java.util.List<Object> data = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : provider.getData(0, 10000)) {
            ids.add(row.getPkValue());
            data.add(host.Json.record(row));
        }
        state().put("rows", ids);
        state().put("data", data);
    }

    /** The form of the list's bills (the listed entity's list form). */
    public String getBillFormId() {
        return view instanceof IListView ? ((IListView) view).getBillFormId() : host.Meta.get().refOf(view.getEntityId(), key);
    }

    /** The entity the list shows. */
    public String getEntityId() {
        return view instanceof IListView ? ((IListView) view).getListModel().getEntityId() : host.Meta.get().refOf(view.getEntityId(), key);
    }

    /** A value shown in a cell of a row (the state's "cells": row -> field -> value). */
    @SuppressWarnings("unchecked")
    public void setCellFieldValue(String field, int row, Object value) {
        java.util.Map<String, Object> cells = (java.util.Map<String, Object>) state().computeIfAbsent("cells", k -> new java.util.TreeMap<String, Object>());
        ((java.util.Map<String, Object>) cells.computeIfAbsent(String.valueOf(row), k -> new java.util.LinkedHashMap<String, Object>())).put(field, value);
    }

    /** Styles of cells, listed in the state's "cellStyles". */
    @SuppressWarnings("unchecked")
    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        java.util.List<Object> all = (java.util.List<Object>) state().computeIfAbsent("cellStyles", k -> new java.util.ArrayList<Object>());
        for (kd.bos.entity.report.CellStyle style : styles) {
            java.util.Map<String, Object> one = new java.util.LinkedHashMap<>();
            one.put("row", style.getRow());
            one.put("field", style.getFieldKey());
            one.put("foreColor", style.getForeColor());
            one.put("backColor", style.getBackColor());
            all.add(one);
        }
    }

    /** The columns the list shows. */
    public java.util.List<IListColumn> getShowListColumns() {
        return ((host.ListView) view).listColumns();
    }

    /** Empties the list until its next refresh. */
    public void clearData() {
        state().put("rows", new java.util.ArrayList<>());
    }

    /** Every row the list shows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = ((host.ListView) view).rows();
        for (int i = 0; i < rows.size(); i++) {
            all.add(((host.ListView) view).rowInfo(i));
        }
        return all;
    }

    public Object getFocusRowPkId() {
        return ((IListView) view).getFocusRowPkId();
    }
}
