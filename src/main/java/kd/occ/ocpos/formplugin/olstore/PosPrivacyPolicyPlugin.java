/*
 * Fills the privacy policy page with the policy text from the online store configuration, changing
 * each newline to an HTML "<br/>" so that line breaks stay when the text is shown.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;

public class PosPrivacyPolicyPlugin extends ExtBillViewPlugin {
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);

        DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
        data.set("privacypolicy", olstoreCogInfo.getString("privacypolicy").replace("\n","<br/>"));
        return data;
    }
}
