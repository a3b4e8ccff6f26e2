/*
 * Fills the detail grid with the lot-numbered real-time balances that match the passed parameters.
 * It adds one row for each balance with a non-empty lotnum, copying its lot, dates, quantity, unit
 * and inventory type.
 */
package kd.occ.ocpos.formplugin.report;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;

public class LotNumDetailFormPlugin extends AbstractDetailFormPlugin {

    @Override
    public void abstractInitDetail(Map<String, Object> customsParams,
        DynamicObjectCollection record) {
        DynamicObject[] realbalances = getRealbalance(customsParams);
        // Balances without a lot number are dropped: for example, three balances where one has an
        // empty lotnum give two rows.
        List<DynamicObject> lotnum =
            Arrays.stream(realbalances).filter(balance -> !StringUtils.isEmpty(balance.getString("lotnum")))
                .collect(Collectors.toList());
        // When no balance has a lot number, the grid is left untouched.
        if (CollectionUtils.isEmpty(lotnum)) {
            return;
        }
        for (DynamicObject realbalance : lotnum) {
            DynamicObject dynamicObject = new DynamicObject(record.getDynamicObjectType());
            dynamicObject.set("lotno", realbalance.get("lotnum"));
            dynamicObject.set("producedate", realbalance.get("producedate"));
            dynamicObject.set("expirydate", realbalance.get("expirydate"));
            dynamicObject.set("qty", realbalance.get("qty"));
            dynamicObject.set("unit", realbalance.get("unit"));
            dynamicObject.set("invtype", realbalance.get("invtype"));
            record.add(dynamicObject);
        }
    }
}
