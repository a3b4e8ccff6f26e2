// Stand-in for the host platform's builder of a field's list filter.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final QFilter filter;

    public FilterBuilder(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getQFilter() {
        return filter;
    }
}
