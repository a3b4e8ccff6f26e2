// Mobile-page platform stand-in: AbstractQueryFilterEvent, what every page event carries (control id, params, storage, picked rows, list filters).
package kd.occ.ocepfp.core.form.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.occ.ocepfp.common.constant.Enums;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.core.form.view.base.AbstractFormData;

public abstract class AbstractQueryFilterEvent {

    /** The filters that a list query adds to its select. */
    public static class QueryFilter {

        private final List<QFilter> filters = new ArrayList<>();

        public void addFilter(String field, Enums.SqlCompareOperator operator, Object value) {
            filters.add(new QFilter(field, operator.getOperator(), value));
        }

        public void addQFilter(QFilter filter) {
            filters.add(filter);
        }

        public List<QFilter> getFilters() {
            return filters;
        }
    }

    private final String id;
    private SimpleMap<String, Object> customParam = new SimpleMap<>();
    private SimpleMap<String, Object> eventParam = new SimpleMap<>();
    private SimpleMap<String, Object> localStorage = new SimpleMap<>();
    private SimpleMap<String, Object> filterParam;
    private Map<String, List<SelectedRow>> selections = new LinkedHashMap<>();
    private SelectedRow currentRow;
    private Object value;
    private final QueryFilter queryFilter = new QueryFilter();
    private boolean preventDefault;
    private AbstractFormData billData;

    protected AbstractQueryFilterEvent(String id) {
        this.id = id;
    }

    /** Fills what the host hands every event: params, storage, the picked rows and the changed value. */
    public void fill(Map<String, Object> custom, Map<String, Object> event, Map<String, Object> storage,
                     Map<String, Object> filter, Map<String, List<SelectedRow>> picked, SelectedRow row, Object changed) {
        customParam = new SimpleMap<>(custom);
        eventParam = new SimpleMap<>(event);
        if (filter != null && !eventParam.containsKey("filter")) {
            // the front sends the search filter in the event params too, each value list a plain list
            Map<String, Object> sent = new java.util.LinkedHashMap<>();
            filter.forEach((key, values) -> sent.put(key, values instanceof List ? new java.util.ArrayList<>((List<?>) values) : values));
            eventParam.put("filter", sent);
        }
        localStorage = new SimpleMap<>(storage);
        filterParam = filter == null ? null : new SimpleMap<>(filter);
        selections = picked;
        currentRow = row;
        value = changed;
    }

    public String getId() {
        return id;
    }

    public SimpleMap<String, Object> getCustomParam() {
        return customParam;
    }

    public SimpleMap<String, Object> getEventParam() {
        return eventParam;
    }

    public SimpleMap<String, Object> getLocalStorage() {
        return localStorage;
    }

    public SimpleMap<String, Object> getFilterParam() {
        return filterParam;
    }

    public QueryFilter getQueryFilter() {
        return queryFilter;
    }

    public SelectedRow getCurrentRow() {
        return currentRow;
    }

    /** The row the user was on in one list or entry: the event's own row there, else the first picked one. */
    public SelectedRow getCurrentRow(String key) {
        if (key.equals(id) && currentRow != null) {
            return currentRow;
        }
        List<SelectedRow> rows = getSelections(key);
        return rows.isEmpty() ? currentRow : rows.get(0);
    }

    /** The data of the page the event came from. */
    public AbstractFormData getBillData() {
        return billData;
    }

    public void setBillData(AbstractFormData billData) {
        this.billData = billData;
    }

    public Object getValue() {
        return value;
    }

    /** The rows picked in one list or entry. */
    public List<SelectedRow> getSelections(String key) {
        List<SelectedRow> rows = selections.get(key);
        return rows == null ? new ArrayList<>() : rows;
    }

    /** The rows picked in the list or entry that the event came from (or in all of them). */
    public List<SelectedRow> getSelections() {
        if (selections.containsKey(id)) {
            return selections.get(id);
        }
        List<SelectedRow> all = new ArrayList<>();
        selections.values().forEach(all::addAll);
        return all;
    }

    public List<Integer> getSelectionRowIds() {
        List<Integer> rows = new ArrayList<>();
        for (SelectedRow row : getSelections()) {
            rows.add(row.getRow());
        }
        return rows;
    }

    /** One event param as text. */
    protected String getString(String key) {
        return eventParam.getString(key);
    }

    public boolean isPreventDefault() {
        return preventDefault;
    }

    public void setPreventDefault(Boolean preventDefault) {
        this.preventDefault = preventDefault;
    }
}
