// Host runner: the conversion engine's part; it hands the target bills a conversion made (the script's "targets") to the conversion plug-ins.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.MetadataServiceHelper;

final class Convert {

    private Convert() {
    }

    /**
     * Converts "source" bills into bills of "form": the "targets" are the bills the conversion rules made. Fires
     * afterConvert on each plug-in and gives the target bills as they are after the plug-ins.
     */
    static Map<String, Object> run(JSONObject script) throws ReflectiveOperationException {
        String target = script.getString("form");
        MainEntityType targetType = MetadataServiceHelper.getDataEntityType(target);
        MainEntityType sourceType = script.getString("source") == null ? null : MetadataServiceHelper.getDataEntityType(script.getString("source"));
        List<ExtendedDataEntity> bills = new ArrayList<>();
        JSONArray targets = script.getJSONArray("targets");
        for (int i = 0; targets != null && i < targets.size(); i++) {
            bills.add(new ExtendedDataEntity(Store.build(targetType, target, targets.getJSONObject(i)), i, 0));
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(target, bills);
        AfterConvertEventArgs args = new AfterConvertEventArgs(set);
        for (Object name : script.getJSONArray("plugins")) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
            plugin.setContext(sourceType, targetType);
            plugin.afterConvert(args);
        }
        List<Object> out = new ArrayList<>();
        for (ExtendedDataEntity bill : bills) {
            out.add(Json.record(bill.getDataEntity()));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("targets", out);
        return result;
    }
}
