/*
 * Builds the reservation detail rows for one goods item. It loads the item and the measurement
 * unit named in the custom params and takes the primary keys of the balance rows returned by
 * getRealbalance. It then queries the reservation records tied to those balance ids through
 * getReservation. Each grouped reservation becomes one row of the record's type, and every row
 * shares the same item and unit objects.
 */
package kd.occ.ocpos.formplugin.report;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class ReserveDetailFormPlugin extends AbstractDetailFormPlugin {

    @Override
    public void abstractInitDetail(Map<String, Object> customsParams, DynamicObjectCollection record) {
        Object goodsid=customsParams.get("goodsid");
        DynamicObject iteminfo= BusinessDataServiceHelper.loadSingle(goodsid,"ocdbd_iteminfo");
        DynamicObject[] realbalance=getRealbalance(customsParams);
        Object unitid=customsParams.get("unit");
        DynamicObject unit=BusinessDataServiceHelper.loadSingle(unitid,"bd_measureunits");
        // The primary keys of the balance rows become the bal_id values the reservation query
        // filters on.
        List<Long> id=Arrays.stream(realbalance).map(a->DynamicObjectUtils.getPkValue(a)).collect(Collectors.toList());
        DynamicObjectCollection reservation=getReservation(id);
        for(DynamicObject reserve:reservation){
            DynamicObject dynamicObject=new DynamicObject(record.getDynamicObjectType());
            dynamicObject.set("reserveno",reserve.get("reserveno"));
            dynamicObject.set("goodsid",iteminfo);
            dynamicObject.set("date",reserve.get("date"));
            dynamicObject.set("qty",reserve.get("qty"));
            dynamicObject.set("unit",unit);
            record.add(dynamicObject);
        }
    }


    private DynamicObjectCollection getReservation(List<Long> id){
        // Only reservations whose balance object is im_inv_realbalance and whose bal_id is among
        // the given keys are read.
        QFilter filter=new QFilter("bal_obj.id","=","im_inv_realbalance");
        filter.and("bal_id","in",id);
        // Rows are grouped on bill number and date and their qty is summed, so two records of bill
        // R1 on the same date with qty 2 and 3 give one row with qty 5; the selected id column is
        // not kept.
        DataSet reserveData= QueryServiceHelper.queryDataSet(algoKey,"msmod_reserve_record","bal_id as id,bill_no as reserveno,create_date as date,qty",filter.toArray(),"create_date")
                .groupBy(new String []{"reserveno","date"}).sum("qty")
                .finish();

        // The grouped DataSet is turned into a plain collection so the caller can loop over it as
        // entity rows.
        return ORM.create().toPlainDynamicObjectCollection(reserveData);
    }
}
