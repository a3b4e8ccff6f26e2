// Host runner: the print service's part; it hands a print plug-in the data entities of one data source.
package host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

final class Print {

    private Print() {
    }

    /** Loads the records "pks" of "form", lets each plug-in rebuild them for "dataSource" and gives back what prints. */
    static List<Object> run(JSONObject script) throws ReflectiveOperationException {
        String form = script.getString("form");
        String dataSource = script.getString("dataSource") == null ? form : script.getString("dataSource");
        List<DynamicObject> entities = new ArrayList<>();
        for (Object pk : script.getJSONArray("pks")) {
            DynamicObject record = Store.get().load(form, Store.convert(pk));
            if (record != null) {
                entities.add(record);
            }
        }
        CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(dataSource, entities);
        for (Object name : script.getJSONArray("plugins")) {
            AbstractPrintServicePlugin plugin = (AbstractPrintServicePlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
            plugin.customPrintDataEntities(args);
        }
        List<Object> printed = new ArrayList<>();
        for (DynamicObject entity : args.getDataEntities()) {
            printed.add(Json.record(entity));
        }
        return printed;
    }
}
