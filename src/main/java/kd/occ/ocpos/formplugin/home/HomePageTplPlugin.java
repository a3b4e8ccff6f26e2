/*
 * Form plugin whose new-data hook only calls the base class and adds nothing else.
 */
package kd.occ.ocpos.formplugin.home;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HomePageTplPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }
}
