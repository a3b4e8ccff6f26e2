// Host runner: the in-memory entity store behind the host's service helpers, with the query engine they use.
package host;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static Store current = new Store();

    private final Map<String, List<DynamicObject>> entities = new LinkedHashMap<>();
    private final List<Map<String, Object>> saved = new ArrayList<>();
    private final List<Map<String, Object>> deleted = new ArrayList<>();
    private long nextId = 100000L;

    public static Store get() {
        return current;
    }

    public static void reset() {
        current = new Store();
    }

    /** Fills the store from a script's "data": entity -> records; names starting t_ are SQL tables. */
    public void fill(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            JSONArray records = data.getJSONArray(entity);
            if (entity.startsWith("t_")) {
                Sql.insert(entity, records);
                continue;
            }
            List<DynamicObject> list = records(entity);
            for (Object record : records) {
                DynamicObject object = build(Meta.get().type(entity), entity, (JSONObject) record);
                list.add(object);
                nextId = Math.max(nextId, object.getLong("id") + 1);
            }
        }
    }

    public static DynamicObject build(DynamicObjectType type, String entity, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof JSONArray && (Meta.get().isEntry(entity, key)
                    || (!((JSONArray) value).isEmpty() && ((JSONArray) value).get(0) instanceof JSONObject))) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value) {
                    rows.add(build(rows.getDynamicObjectType(), entity, (JSONObject) row));
                }
            } else if (value instanceof JSONArray && Meta.get().refOf(entity, key) != null) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                for (Object id : (JSONArray) value) {
                    rows.addNew().set("fbasedataid", convert(id));
                }
            } else {
                object.set(key, convert(value));
            }
        }
        return object;
    }

    /** A script value as the host stores it: whole numbers as Long, dates as Date. */
    public static Object convert(Object value) {
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return toDate(value);
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(convert(item));
            }
            return list;
        }
        return value;
    }

    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public List<DynamicObject> records(String entity) {
        return entities.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public long newId() {
        return nextId++;
    }

    /** The stored record a reference points to, shared, or null. */
    public DynamicObject loadRef(String entity, Object id) {
        for (DynamicObject record : records(entity)) {
            if (Compare.same(record.getPkValue(), id)) {
                return record;
            }
        }
        return null;
    }

    /** A copy of one stored record, or null. */
    public DynamicObject load(String entity, Object id) {
        DynamicObject record = loadRef(entity, id);
        return record == null ? null : record.copy();
    }

    /** Copies of the records that match every filter (through any of their entry rows). */
    public List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject record : records(entity)) {
            for (Map<String, DynamicObject> context : contexts(record, paths(null, filters, null))) {
                if (matches(record, context, filters)) {
                    list.add(record.copy());
                    break;
                }
            }
        }
        return list;
    }

    /** Plain rows of the selected fields, one per matching record and entry row. */
    public List<DynamicObject> query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = fields(select);
        List<DynamicObject> rows = new ArrayList<>();
        Map<DynamicObject, Map<String, Object>> order = new java.util.IdentityHashMap<>();
        DynamicObjectType type = new DynamicObjectType("plain");
        for (DynamicObject record : records(entity)) {
            for (Map<String, DynamicObject> context : contexts(record, paths(fields, filters, orderBy))) {
                if (!matches(record, context, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(type);
                for (String[] field : fields) {
                    if ("*".equals(field[0])) {
                        for (String key : record.rawValues().keySet()) {
                            row.set(key, Compare.plain(record.get(key)));
                        }
                    } else {
                        row.set(field[1], select(record, context, field[0]));
                    }
                }
                rows.add(row);
                order.put(row, orderValues(record, context, row, orderBy));
            }
        }
        sort(rows, orderBy, (row, term) -> order.get(row).get(term));
        return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    /** The values a row is ordered by: an order term is a selected name or the path it names. */
    private static Map<String, Object> orderValues(DynamicObject record, Map<String, DynamicObject> context, DynamicObject row, String orderBy) {
        Map<String, Object> values = new HashMap<>();
        for (String term : orderTerms(orderBy)) {
            values.put(term, row.rawValues().containsKey(term) ? row.get(term) : select(record, context, term));
        }
        return values;
    }

    private static List<String> orderTerms(String orderBy) {
        List<String> terms = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String part : orderBy.split(",")) {
                terms.add(part.trim().split("\\s+")[0]);
            }
        }
        return terms;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        sort(rows, orderBy, DynamicObject::get);
    }

    private static void sort(List<DynamicObject> rows, String orderBy, java.util.function.BiFunction<DynamicObject, String, Object> value) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> next = (a, b) -> Compare.order(value.apply(a, words[0]), value.apply(b, words[0]));
            next = desc ? next.reversed() : next;
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        rows.sort(comparator);
    }

    /** "a.b as x, c, (a - b) as d" -> [expression, alias] pairs. */
    public static List<String[]> fields(String select) {
        List<String[]> list = new ArrayList<>();
        if (select == null) {
            return list;
        }
        int depth = 0;
        StringBuilder part = new StringBuilder();
        for (char c : (select + ",").toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c != ',' || depth > 0) {
                part.append(c);
                continue;
            }
            String text = part.toString().trim();
            part.setLength(0);
            if (text.isEmpty()) {
                continue;
            }
            java.util.regex.Matcher as = java.util.regex.Pattern.compile("(?is)^(.*\\S)\\s+as\\s+(\\w+)$").matcher(text);
            java.util.regex.Matcher bare = java.util.regex.Pattern.compile("^([A-Za-z_][\\w.]*)\\s+(\\w+)$").matcher(text);
            if (as.matches()) {
                list.add(new String[]{as.group(1).trim(), as.group(2)});
            } else if (bare.matches()) {
                list.add(new String[]{bare.group(1), bare.group(2)});
            } else {
                list.add(new String[]{text, text});
            }
        }
        return list;
    }

    /** One selected value of a record and its entry rows. */
    private static Object select(DynamicObject record, Map<String, DynamicObject> context, String expression) {
        if (Expr.isExpression(expression)) {
            return Expr.eval(expression, path -> Compare.plain(resolve(record, context, path)));
        }
        return Compare.plain(resolve(record, context, expression));
    }

    private static Set<String> paths(List<String[]> fields, QFilter[] filters, String orderBy) {
        Set<String> paths = new LinkedHashSet<>();
        if (fields != null) {
            for (String[] field : fields) {
                paths.addAll(Expr.isExpression(field[0]) ? Expr.paths(field[0]) : java.util.Collections.singletonList(field[0]));
            }
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.properties());
                }
            }
        }
        paths.addAll(orderTerms(orderBy));
        return paths;
    }

    private static boolean matches(DynamicObject record, Map<String, DynamicObject> context, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> resolve(record, context, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isCollection(DynamicObject object, String name) {
        return object.rawValues().get(name) instanceof DynamicObjectCollection
                || (object.getDataEntityType().getProperty(name) != null && object.getDataEntityType().getProperty(name).isCollection())
                || Meta.get().isEntry(object.getDataEntityType().getEntityName(), name);
    }

    /** The entry rows (as dotted keys from the record) that the paths go through. */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject record, Set<String> paths) {
        Set<String> keys = new LinkedHashSet<>();
        for (String path : paths) {
            DynamicObject current = record;
            String prefix = "";
            String[] segments = path.split("\\.");
            for (int i = 0; i < segments.length - 1 && current != null; i++) {
                if (!isCollection(current, segments[i])) {
                    break;
                }
                prefix = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
                keys.add(prefix);
                DynamicObjectCollection rows = current.getDynamicObjectCollection(segments[i]);
                current = rows.isEmpty() ? null : rows.get(0);
            }
        }
        List<String> ordered = new ArrayList<>(keys);
        ordered.sort(Comparator.comparingInt(k -> k.split("\\.").length));
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        contexts.add(new HashMap<>());
        for (String key : ordered) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            int dot = key.lastIndexOf('.');
            for (Map<String, DynamicObject> context : contexts) {
                DynamicObject owner = dot < 0 ? record : context.get(key.substring(0, dot));
                DynamicObjectCollection rows = owner == null ? null : owner.getDynamicObjectCollection(key.substring(dot + 1));
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(context);
                    copy.put(key, null);
                    next.add(copy);
                    continue;
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(context);
                    copy.put(key, row);
                    next.add(copy);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    /** The value at a dotted path: entry names step into the current entry row, references into the record; a literal is its value. */
    public static Object resolve(DynamicObject record, Map<String, DynamicObject> context, String path) {
        if (path.matches("-?\\d+")) {
            return Long.parseLong(path);
        }
        if (path.matches("'[^']*'")) {
            return path.substring(1, path.length() - 1);
        }
        Object current = record;
        String prefix = "";
        boolean fromRecord = true;
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            if (current instanceof DynamicObjectCollection) {
                List<Object> values = new ArrayList<>();
                String rest = String.join(".", java.util.Arrays.copyOfRange(segments, i, segments.length));
                for (DynamicObject row : (DynamicObjectCollection) current) {
                    Object value = resolve(row, new HashMap<>(), rest);
                    values.addAll(value instanceof List ? (List<?>) value : java.util.Collections.singletonList(value));
                }
                return values;
            }
            DynamicObject object = (DynamicObject) current;
            String segment = segments[i];
            if (fromRecord && context != null && i < segments.length - 1 && isCollection(object, segment)) {
                prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                current = context.get(prefix);
                if (current == null) {
                    return null;
                }
                continue;
            }
            // the primary key answers to "id" in any case, as in the host's queries
            Object value = "id".equalsIgnoreCase(segment) ? object.getPkValue() : object.get(segment);
            if (i == segments.length - 1) {
                // a reference to a record the store lacks still compares by its id
                return value == null ? object.rawValues().get(segment) : value;
            }
            if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()
                    && ((DynamicObjectCollection) value).get(0).containsProperty("fbasedataid") && !"fbasedataid".equals(segments[i + 1])) {
                DynamicObjectCollection refs = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getDynamicObject("fbasedataid") != null) {
                        refs.add(row.getDynamicObject("fbasedataid"));
                    }
                }
                value = refs;
            }
            if (!(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection)) {
                // "field.id" of a reference the store cannot follow is the stored id
                Object raw = object.rawValues().get(segment);
                return i == segments.length - 2 && "id".equals(segments[i + 1]) && !(raw instanceof DynamicObjectCollection) ? raw : null;
            }
            current = value;
            fromRecord = false;
        }
        return current;
    }

    /** Saves a copy of the record under its entity; a record without id gets one. */
    public Object save(DynamicObject object) {
        String entity = object.getDataEntityType().getEntityName();
        if (Compare.same(object.getPkValue(), 0L)) {
            object.setPkValue(newId());
        }
        assignRowIds(object);
        DynamicObject copy = object.copy();
        List<DynamicObject> list = records(entity);
        // a stored record keeps its place, so a list's rows keep their order
        int at = 0;
        while (at < list.size() && !Compare.same(list.get(at).getPkValue(), object.getPkValue())) {
            at++;
        }
        if (at < list.size()) {
            list.set(at, copy);
        } else {
            list.add(copy);
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("entity", entity);
        entry.put("record", Json.record(copy));
        saved.removeIf(old -> entity.equals(old.get("entity")) && Compare.same(((Map<?, ?>) old.get("record")).get("id"), object.getPkValue()));
        saved.add(entry);
        return object.getPkValue();
    }

    /**
     * Saves an entry row on its own: the stored row of that id, in any record of the row's entity, takes its values
     * (its own sub-entries kept), and the record counts as saved. Returns whether the row was found.
     */
    public boolean saveRow(DynamicObject row) {
        for (DynamicObject record : new ArrayList<>(records(row.getDataEntityType().getEntityName()))) {
            DynamicObject stored = findRow(record, row.getDataEntityType().getName(), row.getPkValue());
            if (stored != null) {
                row.rawValues().forEach((key, value) -> {
                    if (!(value instanceof DynamicObjectCollection)) {
                        stored.rawValues().put(key, value);
                    }
                });
                save(record);
                return true;
            }
        }
        return false;
    }

    private static DynamicObject findRow(DynamicObject owner, String entry, Object id) {
        for (Map.Entry<String, Object> value : owner.rawValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                    DynamicObject found = entry.equals(value.getKey()) && Compare.same(row.getPkValue(), id) ? row : findRow(row, entry, id);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    private void assignRowIds(DynamicObject object) {
        for (Object value : object.rawValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (!row.containsProperty("fbasedataid") && Compare.same(row.getPkValue(), 0L)) {
                        row.setPkValue(newId());
                    }
                    assignRowIds(row);
                }
            }
        }
    }

    public int delete(String entity, Object id) {
        List<DynamicObject> list = records(entity);
        int before = list.size();
        list.removeIf(record -> Compare.same(record.getPkValue(), id));
        if (list.size() < before) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("entity", entity);
            entry.put("id", id);
            deleted.add(entry);
        }
        return before - list.size();
    }

    /**
     * The orgs granted to the current user (perm_userorg: user, org, entity, view) for the entity and,
     * when given, the org view; a grant without entity or view holds for all.
     */
    public List<Long> grantedOrgs(String entity, String view) {
        List<Long> orgs = new ArrayList<>();
        QFilter mine = new QFilter("user", "=", kd.bos.context.RequestContext.get().getCurrUserId());
        for (DynamicObject grant : load("perm_userorg", mine.toArray())) {
            boolean entityMatches = grant.get("entity") == null || entity.equals(grant.getString("entity"));
            boolean viewMatches = view == null || grant.get("view") == null || view.equals(grant.getString("view"));
            if (entityMatches && viewMatches && !orgs.contains(grant.getLong("org"))) {
                orgs.add(grant.getLong("org"));
            }
        }
        return orgs;
    }

    public List<Map<String, Object>> saved() {
        return saved;
    }

    public List<Map<String, Object>> deleted() {
        return deleted;
    }
}
