// Mobile-page platform stand-in: ExtBillViewPlugin, the plug-in of a mobile bill page.
package kd.occ.ocepfp.core.form.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;

public class ExtBillViewPlugin extends AbstractExtFormPlugin {

    /** The data the page shows: the host binds what this returns unless the event's default is prevented. */
    public DynamicObject onDataLoad(LoadDataEvent event) {
        return loadData(event);
    }
}
