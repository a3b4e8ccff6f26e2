/*
 * Shows the online store's name and logo on this page and sends its two buttons to other views. On
 * load, when a store config exists, the name and logo are pushed to the front end and the logo is
 * also bound as data; with no config only the default load runs. "ungrant" opens the user-info
 * view and "grant" opens the login prompt with history disabled, both in a new window.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;

public class OlsMpgrant extends ExtBillViewPlugin {

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject config = OlstoreConfigHelper.getOlstoreConfig();
        if (config == null) {
            return super.onDataLoad(event);
        }
        getView().updateFrontValue("storetitle",config.getString("name"));
        getView().updateFrontValue("storeimg",config.getString("logo"));

        ExtDynamicObject data = new ExtDynamicObject();
        data.put("storeimg", config.getString("logo"));
        this.getView().bindData(data);
        return super.onDataLoad(event);
    }

    @Override
    protected void onClick(ClickEvent event) {
        String key = event.getId();
        switch (key) {
            case "ungrant":
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_userinfom");
                getView().showView(openParam);
                break;
            case "grant":
                OpenParam openParam1 = new OpenParam();
                openParam1.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam1.setViewId("ocpos_login_prompt");
                openParam1.setEnabelHistory(false);
                getView().showView(openParam1);
                break;
        }
        super.onClick(event);
    }

    /**
     * Forwards straight to onClick, so it runs the same routing and then the base handler.
     */
    protected void tryOnClick(ClickEvent event) {
        onClick(event);
    }
}
