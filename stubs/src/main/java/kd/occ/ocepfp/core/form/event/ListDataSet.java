// Mobile-page platform stand-in: ListDataSet, the rows of one page of a mobile list, with its paging.
package kd.occ.ocepfp.core.form.event;

public class ListDataSet<T> {

    private T rows;
    private int page;
    private int pageSize;
    private int recordCount;

    public T getRows() {
        return rows;
    }

    public void setRows(T rows) {
        this.rows = rows;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
}
