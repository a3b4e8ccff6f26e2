// Mobile-page platform stand-in: ExtListView, a mobile list page.
package kd.occ.ocepfp.core.form.view.base;

import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;

public class ExtListView extends ExtDynamicView {

    public ExtListView(String viewId, String pageId, ExtWebContext extCtx, AbstractFormData data, AbstractExtFormPlugin parentForm) {
        super(viewId, pageId, extCtx, data, parentForm);
    }
}
