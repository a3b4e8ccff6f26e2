/*
 * Shows the full-reduction offers of the cart as a list. It reads the "promotion" custom param,
 * splits it on newlines and builds one row per line, so "A\nB" gives two rows; Java's split drops
 * trailing empty parts, so "A\n" gives one row.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ListFormData;

/**
 * @Description 购物车-满减优惠
 */
public class PosCartPromotionPlugin extends ExtListViewPlugin {

    private static final String cid_cartpromotion = "cartpromotion";

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);
        String promotion = event.getCustomParam().getString("promotion");
        String[] promotions = promotion.split("\n");
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        for (String p : promotions) {
            DynamicObject entryData = ((ListFormData) this.getBillData()).createNewEntryDynamicObject(cid_cartpromotion);
            entryData.set("promotion", p);
            entryList.add(entryData);
        }
        // The framework's own rows are replaced in full by the offer rows.
        listDataSet.setRows(entryList);
        return listDataSet;
    }
}
