// Stand-in for the inventory cloud's warehouse service: the warehouses set up in an org are its im_warehousesetup records (org, warehouse).
package kd.bos.servicehelper.dispatch;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class IWareHouseService {

    private IWareHouseService() {
    }

    public static List<Long> getAllSetupWarehouseIDs(List<Long> orgIds) {
        List<Long> warehouseIds = new ArrayList<>();
        for (DynamicObject setup : Store.get().records("im_warehousesetup")) {
            if (orgIds.stream().anyMatch(org -> host.Compare.same(org, setup.get("org"))) && !warehouseIds.contains(setup.getLong("warehouse"))) {
                warehouseIds.add(setup.getLong("warehouse"));
            }
        }
        return warehouseIds;
    }
}
