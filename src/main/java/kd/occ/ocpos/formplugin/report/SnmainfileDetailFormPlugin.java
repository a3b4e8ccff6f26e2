/*
 * Fills the detail collection with the serial-number master records of one material. Every
 * bd_snmainfile record whose material equals param "material" becomes a row carrying the goods
 * item loaded from "goodsid", plus the record's number, lot number, status and the material's
 * model number.
 */
package kd.occ.ocpos.formplugin.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SnmainfileDetailFormPlugin extends AbstractDetailFormPlugin {

    @Override
    public void abstractInitDetail(Map<String, Object> param, DynamicObjectCollection record) {
        Object goodsid=param.get("goodsid");
        DynamicObject iteminfo=BusinessDataServiceHelper.loadSingle(goodsid,"ocdbd_iteminfo");
        QFilter filter=new QFilter("material","=",param.get("material"));
        DynamicObject[] snmainfiles= BusinessDataServiceHelper.load("bd_snmainfile","material,number,lotnumber,snstatus",filter.toArray());
        for(DynamicObject snmainfile:snmainfiles){
            DynamicObject dynamicObject=new DynamicObject(record.getDynamicObjectType());
            dynamicObject.set("number",snmainfile.get("number"));
            dynamicObject.set("goodsid",iteminfo);
            dynamicObject.set("lotnumber",snmainfile.get("lotnumber"));
            // The model is read through the material reference, which is one of the fields the
            // load requests.
            dynamicObject.set("model",snmainfile.getDynamicObject("material").get("modelnum"));
            dynamicObject.set("snstatus",snmainfile.get("snstatus"));
            record.add(dynamicObject);
        }
    }
}
