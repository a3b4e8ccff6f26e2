/*
 * Loads the online store configuration and shows its pre-store setting text as the ticket
 * agreement, turning line breaks into HTML breaks.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;

public class PosTicketAgreementPlugin extends ExtBillViewPlugin {
    protected static Log logger = LogFactory.getLog(PosTicketAgreementPlugin.class);

    public PosTicketAgreementPlugin() {
    }

    @Override
    public DynamicObject onDataLoad(LoadDataEvent args) {
        DynamicObject data = super.onDataLoad(args);
        // If no configuration is returned, the agreement field keeps whatever the base load gave
        // it.
        DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
        if (olstoreCogInfo != null) {
            // Replacing "\n" with "<br/>" keeps the line layout when the text is shown as HTML.
            data.set("ticketagreement", olstoreCogInfo.getString("prestoresetting").replace("\n", "<br/>"));
        }
        return data;
    }
}
