// Stand-in for the host platform's event that a list's filter panel is being built.
package kd.bos.form.events;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {

    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        this.event = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public void addFilterColumn(FilterColumn column) {
        event.getFastFilterColumns().add(column);
    }

    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : event.getCommonFilterColumns()) {
            if (column.getFieldName().equals(fieldName)) {
                return column;
            }
        }
        for (FilterColumn column : event.getFastFilterColumns()) {
            if (column.getFieldName().equals(fieldName)) {
                return column;
            }
        }
        return null;
    }
}
