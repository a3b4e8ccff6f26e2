// Host runner: the write-back engine's part; after a bill is saved it updates the quantities of the source rows it links to, saves the sources and fires the write-back plug-ins.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Applies a scripted write-back rule to one stored bill. For each link, it walks the bill's rows
 * along the entry path and finds rows, along the same path in the source records, whose pk equals
 * the row's link value. It moves those rows' target field by the absolute quantity: down by
 * default, up for "delete". Each touched source is saved once, and the named plug-ins then receive
 * copies of the saved sources.
 */
final class Writeback {

    private Writeback() {
    }

    /**
     * Writes the stored bill "pk" of "form" back to its sources under the script's "rule": {"source": entity,
     * "links": [{"entry": "entry[.subentry]", "link": source row id field, "qty": field, "target": source field}]}.
     * Each linked source row's target drops by the row's quantity (rises again for a "delete" op).
     */
    static Map<String, Object> run(JSONObject script) throws ReflectiveOperationException {
        String op = script.getString("op") == null ? "save" : script.getString("op");
        JSONObject rule = script.getJSONObject("rule");
        String source = rule.getString("source");
        DynamicObject bill = Store.get().load(script.getString("form"), Store.convert(script.get("pk")));
        if (bill == null) {
            throw new IllegalArgumentException("no " + script.getString("form") + " " + script.get("pk"));
        }
        Map<Object, DynamicObject> sources = new LinkedHashMap<>();
        for (Object item : rule.getJSONArray("links")) {
            JSONObject link = (JSONObject) item;
            for (DynamicObject row : rows(bill, link.getString("entry"))) {
                Object srcRowId = row.get(link.getString("link"));
                BigDecimal qty = row.getBigDecimal(link.getString("qty")).abs();
                for (DynamicObject record : Store.get().records(source)) {
                    for (DynamicObject srcRow : rows(record, link.getString("entry"))) {
                        if (srcRowId != null && Compare.same(srcRow.getPkValue(), srcRowId)) {
                            String target = link.getString("target");
                            srcRow.set(target, srcRow.getBigDecimal(target).add("delete".equals(op) ? qty : qty.negate()));
                            sources.put(record.getPkValue(), record);
                        }
                    }
                }
            }
        }
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject record : sources.values()) {
            Store.get().save(record);
            saved.add(record.copy());
        }
        AfterSaveSourceBillEventArgs args = new AfterSaveSourceBillEventArgs(MetadataServiceHelper.getDataEntityType(source),
            saved.toArray(new DynamicObject[0]));
        for (Object name : script.getJSONArray("plugins")) {
            AbstractWriteBackPlugIn plugin = (AbstractWriteBackPlugIn) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
            plugin.setOpType(op);
            plugin.afterSaveSourceBill(args);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("op", op);
        result.put("sources", new ArrayList<>(sources.keySet()));
        return result;
    }

    /** The rows of a record along an entry path ("entry" or "entry.subentry"). */
    private static List<DynamicObject> rows(DynamicObject record, String path) {
        List<DynamicObject> rows = new ArrayList<>();
        rows.add(record);
        for (String entry : path.split("\\.")) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject row : rows) {
                next.addAll(row.getDynamicObjectCollection(entry));
            }
            rows = next;
        }
        return rows;
    }
}
