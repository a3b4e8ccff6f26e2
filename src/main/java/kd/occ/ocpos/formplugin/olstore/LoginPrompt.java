/*
 * Drives a login prompt page from the online store configuration. On load the store name and logo
 * are sent to the front end and bound as data. The agreement and privacy policy links show the
 * configured texts in a message, and ticking the consent checkbox enables the login button. When
 * no configuration exists, load and click fall back to the base behaviour with nothing filled in.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;

public class LoginPrompt extends ExtBillViewPlugin {
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject config = OlstoreConfigHelper.getOlstoreConfig();
        if (config == null) {
            return super.onDataLoad(event);
        }
        view.updateFrontValue("storename", config.getString("name"));
        view.updateFrontValue("storeimg", config.getString("logo"));
        ExtDynamicObject data = new ExtDynamicObject();
        data.put("storeimg", config.getString("logo"));
        data.put("storename", config.getString("name"));
        ((ExtBillView) getView()).bindData(data);
        return super.onDataLoad(event);
    }

    @Override
    protected void onClick(ClickEvent event) {
        // Without a configuration the click goes straight to the base handler, so the agreement
        // and privacy links show nothing.
        DynamicObject config = OlstoreConfigHelper.getOlstoreConfig();
        if (config == null) {
            super.onClick(event);
            return;
        }
        String key = event.getId();
        switch (key) {
            case "agreement":
                view.showMessage(config.getString("agreement"));
                break;
            case "privacypolicy":
                view.showMessage(config.getString("privacypolicy"));
                break;
        }
        super.onClick(event);
    }

    @Override
    protected void onDataChange(DataChangeEvent event) {
        super.onDataChange(event);
        String key = event.getId();

        switch (key) {
            case "checkdeal":
                boolean isChecked = billData.getBoolean("checkdeal");
                view.updateFrontValue("checkdeal", isChecked);
                // The login button is disabled while the box is unticked. The checked value is
                // also sent back to the front end.
                view.disable("loginbutton", !isChecked);
                break;
        }

    }
}
