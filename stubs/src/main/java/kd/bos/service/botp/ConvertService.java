// Stand-in for the host platform's conversion service: draws source bills into a target bill by a conversion rule of the store.
package kd.bos.service.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Compare;
import host.Meta;
import host.Store;
import host.View;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * A rule is a "botp_convertrule" record: id, source, target, fields (target field -> source path) and plugins (the
 * rule's conversion plug-ins). A target field "entry.field" gets one row per row of the source entry its path starts
 * with; a path not in that entry reads the source bill's header. Target bills wait in a cache under page ids until
 * the caller releases them.
 */
public class ConvertService {

    private static final Map<String, List<DynamicObject>> CACHE = new HashMap<>();

    public static List<DynamicObject> cached(String pageId) {
        List<DynamicObject> targets = CACHE.get(pageId);
        return targets == null ? new ArrayList<>() : targets;
    }

    public static void release(String pageId) {
        CACHE.remove(pageId);
    }

    /** Draws the selected source bills (or only their selected entry rows) into the bill open on the target page. */
    public static String draw(String argsJson) {
        DrawArgs args = SerializationUtils.fromJsonString(argsJson, DrawArgs.class);
        ConvertOperationResult result = new ConvertOperationResult();
        result.setSourceEntityNumber(args.getSourceEntityNumber());
        DynamicObject rule = rule(args.getRuleId(), args.getSourceEntityNumber(), args.getTargetEntityNumber());
        Map<Object, List<Object>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            // ids come back from JSON as the smallest number type: compare them as the store holds them
            List<Object> entryIds = selected.computeIfAbsent(Store.convert(row.getPrimaryKeyValue()), k -> new ArrayList<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entryIds.add(row.getEntryPrimaryKeyValue());
            }
        }
        List<DynamicObject> sources = new ArrayList<>();
        for (Object pk : selected.keySet()) {
            DynamicObject source = Store.get().load(args.getSourceEntityNumber(), pk);
            if (source == null) {
                result.getBillReports().add("no " + args.getSourceEntityNumber() + " with id " + pk);
            } else {
                sources.add(source);
            }
        }
        if (rule == null || sources.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(rule == null ? "no conversion rule from " + args.getSourceEntityNumber() + " to "
                + args.getTargetEntityNumber() : "no source bill to draw");
            return SerializationUtils.toJsonString(result);
        }
        View page = View.page(args.getTargetPageId());
        DynamicObject target = page == null ? new DynamicObject(Meta.get().type(args.getTargetEntityNumber()))
            : page.model().getDataEntity().copy();
        for (DynamicObject source : sources) {
            convert(source, target, fields(rule), selected.get(Store.convert(source.getPkValue())));
            result.getDataMutexSrcBillIds().add(source.getPkValue());
        }
        afterConvert(rule, args.getSourceEntityNumber(), args.getTargetEntityNumber(), target);
        String pageId = "botp-" + Store.get().newId();
        List<DynamicObject> targets = new ArrayList<>();
        targets.add(target);
        CACHE.put(pageId, targets);
        result.getCachePageIds().add(pageId);
        result.setSuccess(true);
        return SerializationUtils.toJsonString(result);
    }

    /**
     * Pushes a stored source bill to a new target bill by the pair's conversion rule and saves it with a bill-flow
     * link (botp_billtracker); null when there is no rule or no such source bill.
     */
    public static DynamicObject push(String sourceEntity, Object sourceId, String targetEntity, String billStatus) {
        DynamicObject rule = rule(null, sourceEntity, targetEntity);
        DynamicObject source = Store.get().load(sourceEntity, sourceId);
        if (rule == null || source == null) {
            return null;
        }
        DynamicObject target = new DynamicObject(Meta.get().type(targetEntity));
        convert(source, target, fields(rule), new ArrayList<>());
        target.set("billstatus", billStatus);
        Object targetId = Store.get().save(target);
        DynamicObject link = new DynamicObject(Meta.get().type("botp_billtracker"));
        link.set("sentity", sourceEntity);
        link.set("sbillid", source.getPkValue());
        link.set("tentity", targetEntity);
        link.set("tbillid", targetId);
        Store.get().save(link);
        return target;
    }

    /** The rule's conversion plug-ins (its "plugins", class names) hear afterConvert with the target bill. */
    private static void afterConvert(DynamicObject rule, String source, String target, DynamicObject bill) {
        if (!(rule.get("plugins") instanceof List)) {
            return;
        }
        kd.bos.entity.ExtendedDataEntitySet set = new kd.bos.entity.ExtendedDataEntitySet();
        set.AddExtendedDataEntities(target, java.util.Collections.singletonList(new kd.bos.entity.ExtendedDataEntity(bill, 0, 0)));
        kd.bos.entity.botp.plugin.args.AfterConvertEventArgs event = new kd.bos.entity.botp.plugin.args.AfterConvertEventArgs(set);
        for (Object name : (List<?>) rule.get("plugins")) {
            try {
                kd.bos.entity.botp.plugin.AbstractConvertPlugIn plugin = (kd.bos.entity.botp.plugin.AbstractConvertPlugIn)
                    Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                plugin.setContext(kd.bos.entity.EntityMetadataCache.getDataEntityType(source), kd.bos.entity.EntityMetadataCache.getDataEntityType(target));
                plugin.afterConvert(event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no conversion plug-in " + name, e);
            }
        }
    }

    private static DynamicObject rule(String ruleId, String source, String target) {
        for (DynamicObject rule : Store.get().records("botp_convertrule")) {
            boolean pair = source.equals(rule.getString("source")) && target.equals(rule.getString("target"));
            if (pair && (ruleId == null || String.valueOf(rule.getPkValue()).equals(ruleId))) {
                return rule;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> fields(DynamicObject rule) {
        Map<String, String> fields = new LinkedHashMap<>();
        Object map = rule.get("fields");
        if (map instanceof Map) {
            ((Map<String, Object>) map).forEach((key, value) -> fields.put(key, String.valueOf(value)));
        }
        return fields;
    }

    private static boolean empty(Object value) {
        return value == null || "".equals(value) || (value instanceof Number && ((Number) value).doubleValue() == 0);
    }

    /** Header fields are filled where the target has none yet; each entry gets rows from its source entry. */
    private static void convert(DynamicObject source, DynamicObject target, Map<String, String> fields, List<Object> entryIds) {
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            int dot = field.getKey().indexOf('.');
            if (dot > 0) {
                entries.computeIfAbsent(field.getKey().substring(0, dot), k -> new LinkedHashMap<>())
                    .put(field.getKey().substring(dot + 1), field.getValue());
            } else if (empty(Compare.plain(target.get(field.getKey())))) {
                target.set(field.getKey(), Store.resolve(source, null, field.getValue()));
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : entries.entrySet()) {
            String sourceEntry = null;
            for (String path : entry.getValue().values()) {
                String head = path.split("\\.")[0];
                if (path.contains(".") && source.rawValues().get(head) instanceof DynamicObjectCollection) {
                    sourceEntry = head;
                    break;
                }
            }
            DynamicObjectCollection rows = target.getDynamicObjectCollection(entry.getKey());
            List<DynamicObject> sourceRows = new ArrayList<>();
            if (sourceEntry == null) {
                sourceRows.add(null);
            } else {
                for (DynamicObject row : source.getDynamicObjectCollection(sourceEntry)) {
                    if (entryIds == null || entryIds.isEmpty() || entryIds.stream().anyMatch(id -> Compare.same(id, row.getPkValue()))) {
                        sourceRows.add(row);
                    }
                }
            }
            for (DynamicObject sourceRow : sourceRows) {
                DynamicObject row = rows.addNew();
                // a new row takes the entity's default values first
                for (kd.bos.dataentity.metadata.IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
                    Object value = ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) property).getDefaultValue();
                    if (value != null) {
                        row.set(property.getName(), Store.convert(value));
                    }
                }
                for (Map.Entry<String, String> field : entry.getValue().entrySet()) {
                    String path = field.getValue();
                    boolean inEntry = sourceRow != null && path.startsWith(sourceEntry + ".");
                    row.set(field.getKey(), inEntry ? Store.resolve(sourceRow, null, path.substring(sourceEntry.length() + 1))
                        : Store.resolve(source, null, path));
                }
            }
        }
    }
}
