// Replacement for the maker's branch range helper: fills a tree entry with the stores of the chosen orgs or channel groups.
package kd.occ.ocbase.business.handle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class SetBranchRangeHelper {

    private SetBranchRangeHelper() {
    }

    /**
     * Empties the entry, then adds one row per store (ocdbd_channel) of the chosen sales orgs (saleorg, when
     * isOrgRange) or channel groups (channelclass): the store's org in orgField, the store in branchField.
     */
    public static void setBranchRange(IDataModel model, DynamicObjectCollection range, boolean isOrgRange, String entry,
            String orgField, String branchField) {
        model.deleteEntryData(entry);
        if (range == null || range.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject chosen : range) {
            ids.add(chosen.get("fbasedataid") instanceof DynamicObject ? chosen.getDynamicObject("fbasedataid").getPkValue() : chosen.get("fbasedataid"));
        }
        QFilter filter = new QFilter(isOrgRange ? "saleorg" : "channelclass", "in", ids);
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        for (DynamicObject store : BusinessDataServiceHelper.load("ocdbd_channel", "id, saleorg", filter.toArray(), "number")) {
            DynamicObject row = rows.addNew();
            row.set(orgField, store.getDynamicObject("saleorg"));
            row.set(branchField, store);
        }
    }
}
