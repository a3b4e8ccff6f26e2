// Mobile-page platform stand-in: ExtBillView, a mobile bill page; a WeChat pay request is recorded, never paid.
package kd.occ.ocepfp.core.form.view.base;

import java.util.Map;

import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;

public class ExtBillView extends ExtDynamicView {

    public ExtBillView(String viewId, String pageId, ExtWebContext extCtx, AbstractFormData data, AbstractExtFormPlugin parentForm) {
        super(viewId, pageId, extCtx, data, parentForm);
    }

    /** The host's cache of this page. */
    public kd.bos.mvc.cache.PageCache getPageCache() {
        return new kd.bos.mvc.cache.PageCache(getPageId());
    }

    /** Asks the front to start a WeChat payment: shown in the result as a request; the pay callback is the script's. */
    public void wxPay(Map<String, ?> payInfo) {
        host.Result.get().extra.put("payRequest", payInfo);
    }
}
