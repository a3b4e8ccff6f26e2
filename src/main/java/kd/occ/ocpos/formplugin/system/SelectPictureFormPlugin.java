/*
 * Backs the picture picker form. OK returns the "picture" field's value to the opening page and
 * closes, and Cancel returns null and closes. The opener reads the value in its close callback and
 * ignores null.
 */
package kd.occ.ocpos.formplugin.system;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SelectPictureFormPlugin extends AbstractFormPlugin {

    public static final String BTNOK = "btnok";
    public static final String BTNCANCEL = "btncancel";
    public static final String PICTURE = "picture";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNOK, BTNCANCEL});
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if (StringUtils.equals(source.getKey(), BTNOK)) {
            // 获取图片地址
            String url = (String)getView().getModel().getValue(PICTURE);
            // Data must be returned before close, so the opener's callback receives it.
            getView().returnDataToParent(url);
            getView().close();
        } else if (StringUtils.equals(source.getKey(), BTNCANCEL)) {
            getView().returnDataToParent(null);
            getView().close();
        }
    }
}
