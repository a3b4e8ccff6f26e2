// Mobile-page platform stand-in: LoadDataEvent, the load of a page's data (a list's page number and size with it).
package kd.occ.ocepfp.core.form.event;

public class LoadDataEvent extends AbstractQueryFilterEvent {

    private final int page;
    private final int pageSize;

    public LoadDataEvent(String id, int page, int pageSize) {
        super(id);
        this.page = page;
        this.pageSize = pageSize;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }
}
