/*
 * Clears the tel field of the loaded record to an empty string before the form shows it.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;

public class PosMineInfoPlugin extends ExtBillViewPlugin {
    // 加载数据时触发
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        // 手机号置空
        String tel = "";
        data.set("tel", tel);
        return data;
    }

}
