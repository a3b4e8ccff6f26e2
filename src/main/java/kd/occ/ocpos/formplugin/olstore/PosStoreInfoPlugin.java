/*
 * Copies store details passed as custom parameters into the front-end fields of the store info
 * page. The values are read first, then the base load runs, then the picture, name and opening
 * time are pushed to the view.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;

/**
 * @desc 门店信息插件
 */
public class PosStoreInfoPlugin extends ExtBillViewPlugin {
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        // 获取隐藏参数的值
        String id = event.getCustomParam().getString("id");
        String storepic = event.getCustomParam().getString("storepic");
        String store = event.getCustomParam().getString("store");
        String storeAddress = event.getCustomParam().getString("storeAddress");
        String storeTime = event.getCustomParam().getString("storeTime");

        // The base load runs before the front values are pushed, so the pushed values are applied
        // after it.
        super.onDataLoad(event);
        ((ExtBillView) view).updateFrontValue("storepic",storepic);
        ((ExtBillView) view).updateFrontValue("store",store);
        ((ExtBillView) view).updateFrontValue("storeTime",storeTime);
        // The object handed back to the framework comes from the base class's load, not from the
        // parameters read above.
        return super.onDataLoad(event);
    }
}
