// Host runner: the metadata the host would hold, read from the script (references, entries, field aliases, controls).
package host;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ItemClassTypeProp;

/**
 * Holds the metadata of one run, read from a script's JSON: reference targets per "entity.field",
 * the tree of entries with their fields and starting row counts, control class names, operation
 * types and the form-to-entity mapping. It lives in one static instance that reset replaces. read
 * fills the maps, and for each described field asks ownerType for the type that holds it.
 * ownerType climbs parentEntry up to the header, registering each entry as a collection on the
 * way. type builds an entity's type once and caches it, adding id, the header fields named in refs
 * and the top-level entries; registerEntry recurses into child entries.
 */
public final class Meta {

    private static Meta current = new Meta();

    /** "entity.field" -> referenced entity */
    private final Map<String, String> refs = new HashMap<>();
    /** entity -> entry -> parent entry (null at the header) */
    private final Map<String, Map<String, String>> entryParents = new HashMap<>();
    /** entity -> field -> entry that holds it */
    private final Map<String, Map<String, String>> fieldEntries = new HashMap<>();
    /** entity -> entry -> rows a new bill starts with */
    private final Map<String, Map<String, Integer>> defaultRows = new HashMap<>();
    /** control key -> control class simple name */
    private final Map<String, String> controls = new HashMap<>();
    private final Map<String, String> operations = new HashMap<>();
    /** form -> the entity it is a form of ("entityOf") */
    private final Map<String, String> entities = new HashMap<>();
    private final Map<String, DynamicObjectType> types = new HashMap<>();

    public static Meta get() {
        return current;
    }

    public static void reset() {
        current = new Meta();
    }

    /**
     * Reads the metadata of a script: "refs" {"entity.field": "entity"}, "entries" {"entity": {"entry":
     * {"parent": "entry", "fields": [...], "rows": n}}}, "fields" {"entity": {"field": {"alias", "name",
     * "group", "default", "multi" (a multi-select reference)}}}, "controls" {"key": "ClassName"} and "entityOf" {"form": "entity"}.
     */
    public void read(JSONObject script) {
        JSONObject refMap = script.getJSONObject("refs");
        if (refMap != null) {
            for (String key : refMap.keySet()) {
                refs.put(key, refMap.getString(key));
            }
        }
        JSONObject entries = script.getJSONObject("entries");
        if (entries != null) {
            for (String entity : entries.keySet()) {
                JSONObject byEntry = entries.getJSONObject(entity);
                for (String entry : byEntry.keySet()) {
                    Object spec = byEntry.get(entry);
                    JSONObject object = spec instanceof JSONArray ? new JSONObject() : (JSONObject) spec;
                    JSONArray fields = spec instanceof JSONArray ? (JSONArray) spec : object.getJSONArray("fields");
                    entryParents.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(entry, object.getString("parent"));
                    if (fields != null) {
                        for (Object field : fields) {
                            fieldEntries.computeIfAbsent(entity, k -> new HashMap<>()).put(field.toString(), entry);
                        }
                    }
                    if (object.containsKey("rows")) {
                        defaultRows.computeIfAbsent(entity, k -> new HashMap<>()).put(entry, object.getIntValue("rows"));
                    }
                }
            }
        }
        JSONObject fields = script.getJSONObject("fields");
        if (fields != null) {
            for (String entity : fields.keySet()) {
                JSONObject byField = fields.getJSONObject(entity);
                for (String field : byField.keySet()) {
                    JSONObject spec = byField.getJSONObject(field);
                    DynamicObjectType type = ownerType(entity, entryOf(entity, field));
                    DynamicProperty property = type.registerProperty(field);
                    if (spec.containsKey("items")) {
                        ItemClassTypeProp typed = new ItemClassTypeProp(field);
                        JSONObject items = spec.getJSONObject("items");
                        for (String value : items.keySet()) {
                            typed.getComboItems().add(new ValueMapItem(value, new LocaleString(items.getString(value))));
                        }
                        type.addProperty(typed);
                        property = typed;
                    }
                    if ("amount".equals(spec.getString("type"))) {
                        property = new kd.bos.entity.property.AmountProp(field);
                        type.addProperty(property);
                    }
                    if (spec.getBooleanValue("multi")) {
                        type.registerCollection(field);
                    }
                    property.setAlias(spec.getString("alias"));
                    property.setDisplayName(new LocaleString(spec.getString("name")));
                    property.setTableGroup(spec.getString("group"));
                    property.setDefaultValue(spec.get("default"));
                }
            }
        }
        JSONObject controlMap = script.getJSONObject("controls");
        if (controlMap != null) {
            for (String key : controlMap.keySet()) {
                controls.put(key, controlMap.getString(key));
            }
        }
        JSONObject entityMap = script.getJSONObject("entityOf");
        if (entityMap != null) {
            for (String form : entityMap.keySet()) {
                entities.put(form, entityMap.getString(form));
            }
        }
        JSONObject operationMap = script.getJSONObject("operations");
        if (operationMap != null) {
            for (String key : operationMap.keySet()) {
                operations.put(key, operationMap.getString(key));
            }
        }
    }

    /** The type of an operation ("operations": {"key": "donothing"}), null for a plain one. */
    public String operationType(String key) {
        return operations.get(key);
    }

    /** The entity a form is a form of; any other form is its own entity. */
    public String entityOf(String form) {
        return entities.getOrDefault(form, form);
    }

    public String refOf(String entity, String field) {
        return refs.get(entity + "." + field);
    }

    /** The one type of an entity, its entries registered as collections. */
    public DynamicObjectType type(String entity) {
        DynamicObjectType type = types.get(entity);
        if (type == null) {
            type = new kd.bos.entity.MainEntityType(entity);
            types.put(entity, type);
            // every entity's records have an id, as on the host
            type.registerProperty("id");
            // a header field named in refs is a field of the entity, as in the host's metadata
            for (String ref : refs.keySet()) {
                String field = ref.substring(ref.indexOf('.') + 1);
                if (ref.startsWith(entity + ".") && entryOf(entity, field) == null && !isEntry(entity, field)) {
                    type.registerProperty(field);
                }
            }
            Map<String, String> parents = entryParents.get(entity);
            if (parents != null) {
                for (Map.Entry<String, String> entry : parents.entrySet()) {
                    if (entry.getValue() == null) {
                        registerEntry(type, entity, entry.getKey());
                    }
                }
            }
        }
        return type;
    }

    private void registerEntry(DynamicObjectType owner, String entity, String entry) {
        DynamicObjectType itemType = owner.registerCollection(entry).getItemType();
        // the entry's declared fields are properties of its rows, as in the host's metadata
        for (Map.Entry<String, String> field : fieldEntries.getOrDefault(entity, new HashMap<>()).entrySet()) {
            if (entry.equals(field.getValue()) && !entryParents.get(entity).containsKey(field.getKey())) {
                itemType.registerProperty(field.getKey());
            }
        }
        for (Map.Entry<String, String> child : entryParents.get(entity).entrySet()) {
            if (entry.equals(child.getValue())) {
                registerEntry(itemType, entity, child.getKey());
            }
        }
    }

    /** The type of an entry's rows, or of the entity for no entry. */
    public DynamicObjectType ownerType(String entity, String entry) {
        if (entry == null) {
            return type(entity);
        }
        return ownerType(entity, parentEntry(entity, entry)).registerCollection(entry).getItemType();
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String entity, String field) {
        Map<String, String> map = fieldEntries.get(entity);
        return map == null ? null : map.get(field);
    }

    /** Places a field in an entry, as a step that names the entry says. */
    public void place(String entity, String field, String entry) {
        fieldEntries.computeIfAbsent(entity, k -> new HashMap<>()).put(field, entry);
        entryParents.computeIfAbsent(entity, k -> new LinkedHashMap<>()).putIfAbsent(entry, null);
    }

    public String parentEntry(String entity, String entry) {
        Map<String, String> map = entryParents.get(entity);
        return map == null ? null : map.get(entry);
    }

    public boolean isEntry(String entity, String name) {
        Map<String, String> map = entryParents.get(entity);
        return map != null && map.containsKey(name);
    }

    public Map<String, Integer> defaultRows(String entity) {
        Map<String, Integer> map = defaultRows.get(entity);
        return map == null ? new HashMap<>() : map;
    }

    public String control(String key) {
        return controls.get(key);
    }
}
