// Replacement for the maker's mini-program settings form plug-in: shows which mini program (AppId, portal) the form sets up.
package kd.occ.ocdbd.formplugin.miniprogram;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class MiniProgramVersionPlugin extends AbstractFormPlugin {

    /** Fills the form's appid and portal fields from the two hooks below. */
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("appid", miniProgramExtAppId());
        getModel().setValue("portal", portal());
    }

    /** The AppId of the mini program: by default the "appid" the form was opened with. */
    protected String miniProgramExtAppId() {
        return getView().getFormShowParameter().getCustomParam("appid");
    }

    /** The portal key of the mini program: by default the "portal" the form was opened with. */
    protected String portal() {
        return getView().getFormShowParameter().getCustomParam("portal");
    }
}
