// Mobile-page platform stand-in: ExtListViewPlugin, the plug-in of a mobile list page.
package kd.occ.ocepfp.core.form.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;

public class ExtListViewPlugin extends AbstractExtFormPlugin {

    /** One page of the listed entity's records that pass the event's query filters. */
    @SuppressWarnings("rawtypes")
    public ListDataSet onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> set = new ListDataSet<>();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        List<DynamicObject> found = host.Store.get().load(view.getViewId(), event.getQueryFilter().getFilters().toArray(new QFilter[0]));
        int size = event.getPageSize() > 0 ? event.getPageSize() : Integer.MAX_VALUE;
        int from = Math.max(0, event.getPage() - 1) * (event.getPageSize() > 0 ? event.getPageSize() : 0);
        for (int i = from; i < found.size() && rows.size() < size; i++) {
            rows.add(found.get(i));
        }
        set.setRecordCount(found.size());
        set.setRows(rows);
        set.setPage(event.getPage());
        set.setPageSize(event.getPageSize());
        return set;
    }
}
