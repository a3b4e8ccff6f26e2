// Replacement for the maker's F7 filter helpers.
package kd.occ.ocbase.common.util;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class F7Utils {

    private F7Utils() {
    }

    /** Adds a filter to the F7 list's own filters. */
    public static void addF7Filter(BeforeF7SelectEvent event, QFilter filter) {
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
    }

    /** Adds a filter to the F7 event's custom filters. */
    public static void addCustomF7Filter(BeforeF7SelectEvent event, QFilter filter) {
        event.addCustomQFilter(filter);
    }

    /** Audited (status C) and enabled records. */
    public static QFilter getCommonStatusFilter() {
        return new QFilter("status", "=", "C").and("enable", "=", "1");
    }

    /** Enabled records. */
    public static QFilter getEnableStatus() {
        return new QFilter("enable", "=", "1");
    }

    /** A filter that no record passes. */
    public static QFilter getEveFalseFilter() {
        return new QFilter("id", "=", -1L);
    }
}
