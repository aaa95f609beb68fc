// Host stand-in: the one in-memory data store of a run. Records are kept per table; entity keys
// that are views of one table (from the metadata files "kd-metadata.properties") share records.
// References are kept as Ref (entity, id) and loaded again when read, entries as row lists.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class Store {

    private static final Map<String, String> META = new HashMap<>();
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000);

    static {
        for (Properties properties : Registry.readAll("kd-metadata.properties")) {
            properties.forEach((k, v) -> META.put(String.valueOf(k).trim(), String.valueOf(v).trim()));
        }
    }

    /** A reference kept in the store: the referenced entity and its id, loaded when read. */
    public static class Ref {
        private final String entity;
        private final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }

        public Object getId() {
            return id;
        }

        @Override
        public String toString() {
            return entity + "#" + id;
        }

        public DynamicObject resolve() {
            DynamicObject found = loadOne(entity, id);
            if (found == null) {
                found = new DynamicObject(new MainEntityType(entity));
                found.setPkValue(id);
            }
            return found;
        }
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static String meta(String key) {
        return META.get(key);
    }

    /** The table that an entity key is stored in; an unmapped key is its own table. */
    public static String tableOf(String entity) {
        for (Map.Entry<String, String> e : META.entrySet()) {
            if (e.getKey().startsWith("table.") && Arrays.asList(e.getValue().split("\\s*,\\s*")).contains(entity)) {
                return e.getKey().substring(6);
            }
        }
        return entity;
    }

    /** The table that a table name of the project's SQL (or an entity key) stands for. */
    public static String tableOfSqlName(String name) {
        String key = "table." + name.toLowerCase();
        return META.containsKey(key) ? name.toLowerCase() : tableOf(name.toLowerCase());
    }

    /** The entity a reference field points at, from "ref.entity.field" or "ref.field". */
    public static String refEntity(String entity, String field) {
        String specific = META.get("ref." + entity + "." + field);
        return specific != null ? specific : META.get("ref." + field);
    }

    public static boolean isEntry(String entity, String property) {
        String listed = META.get("entry." + entity);
        if (listed == null) {
            listed = META.get("entry." + tableOf(entity));
        }
        return listed != null && Arrays.asList(listed.split("\\s*,\\s*")).contains(property);
    }

    public static synchronized Set<String> propertiesOf(String entity) {
        Set<String> properties = new LinkedHashSet<>();
        String declared = META.get("fields." + entity);
        if (declared != null) {
            properties.addAll(Arrays.asList(declared.split("\\s*,\\s*")));
        }
        for (DynamicObject record : table(entity).values()) {
            properties.addAll(record.values().keySet());
        }
        return properties;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(tableOf(entity), k -> new LinkedHashMap<>());
    }

    public static synchronized Map<Object, DynamicObject> tableBySqlName(String name) {
        return TABLES.computeIfAbsent(tableOfSqlName(name), k -> new LinkedHashMap<>());
    }

    // ---- write ----

    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object.getPkValue() == null || Long.valueOf(0L).equals(toLong(object.getPkValue()))) {
                object.setPkValue(nextId());
            }
            object.setPkValue(toLong(object.getPkValue()));
            String entity = object.getDataEntityType().getName();
            table(entity).put(object.getPkValue(), toStored(entity, object));
            object.setFromDatabase(true);
        }
        return objects;
    }

    /** A deep copy of every table, which a transaction puts back on a rollback. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        TABLES.forEach((table, records) -> {
            Map<Object, DynamicObject> rows = copy.computeIfAbsent(table, k -> new LinkedHashMap<>());
            records.forEach((id, record) -> rows.put(id, toStored(record.getDataEntityType().getName(), record)));
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    public static synchronized int delete(String entity, Collection<?> ids) {
        int count = 0;
        for (Object id : ids) {
            if (table(entity).remove(toLong(id)) != null) {
                count++;
            }
        }
        return count;
    }

    private static DynamicObject toStored(String entity, DynamicObject source) {
        DynamicObject stored = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            stored.values().put(e.getKey(), storedValue(entity, e.getKey(), e.getValue()));
        }
        return stored;
    }

    private static Object storedValue(String entity, String field, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(field), null);
            for (DynamicObject row : (DynamicObjectCollection) value) {
                if (toLong(row.getPkValue()) == 0L) {
                    row.setPkValue(nextId());
                }
                rows.add(toStored(entity, row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            String target = ref.getDataEntityType().getName();
            if (target.isEmpty()) {
                target = refEntity(entity, field);
            }
            if (target != null && !target.isEmpty()) {
                return new Ref(target, toLong(ref.getPkValue()));
            }
            return toStored("", ref);
        }
        if (value instanceof Ref || value instanceof Number && refEntity(entity, field) != null) {
            return value instanceof Ref ? value : new Ref(refEntity(entity, field), toLong(value));
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value;
    }

    // ---- read ----

    public static synchronized DynamicObject loadOne(String entity, Object id) {
        DynamicObject stored = table(entity).get(toLong(id));
        return stored == null ? null : toLoaded(entity, stored);
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            DynamicObject loaded = toLoaded(entity, stored);
            if (QFilter.matchAll(filters, loaded)) {
                result.add(loaded);
            }
        }
        return result;
    }

    public static DynamicObject toLoaded(String entity, DynamicObject stored) {
        DynamicObject loaded = new DynamicObject(new MainEntityType(entity));
        copyInto(stored, loaded);
        loaded.setFromDatabase(true);
        return loaded;
    }

    private static void copyInto(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> e : from.values().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(e.getKey()), to);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copy = new DynamicObject(new DynamicObjectType(e.getKey()));
                    copyInto(row, copy);
                    rows.add(copy);
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                DynamicObject copy = new DynamicObject(new DynamicObjectType(""));
                copyInto((DynamicObject) value, copy);
                value = copy;
            }
            to.values().put(e.getKey(), value);
        }
    }

    /** Query rows: one flat row per record, or per entry row when a field goes through an entry. */
    public static List<DynamicObject> query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = new ArrayList<>();
        for (String field : splitTopLevel(selectFields)) {
            String[] parts = field.trim().split("\\s+(?i:as\\s+)?");
            if (!parts[0].isEmpty()) {
                fields.add(new String[]{parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject record : load(entity, filters)) {
            String entry = null;
            for (String[] field : fields) {
                int dot = field[0].indexOf('.');
                String head = dot > 0 ? field[0].substring(0, dot) : field[0];
                if (record.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(new DynamicObjectType("#query"));
                for (String[] field : fields) {
                    Object value;
                    if (entry != null && field[0].equals(entry)) {
                        value = entryRow == null ? null : entryRow.getPkValue();
                    } else if (entry != null && field[0].startsWith(entry + ".")) {
                        value = entryRow == null ? null : entryRow.get(field[0].substring(entry.length() + 1));
                    } else {
                        value = record.get(field[0]);
                    }
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    }
                    row.values().put(field[1], value);
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        return rows;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    public static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder current = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        if (current.length() > 0) {
            parts.add(current.toString().trim());
        }
        return parts;
    }

    // ---- values ----

    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Ref) {
            value = ((Ref) value).getId();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(String.valueOf(value).trim());
    }

    /** Compares two values as the database would: numbers by value, dates by time, else as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = a instanceof Date ? (Date) a : parseDate(String.valueOf(a));
            Date db = b instanceof Date ? (Date) b : parseDate(String.valueOf(b));
            return da.compareTo(db);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (isNumeric(a) && isNumeric(b)) {
            return new BigDecimal(String.valueOf(a).trim()).compareTo(new BigDecimal(String.valueOf(b).trim()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Ref) {
            return ((Ref) value).getId();
        }
        return value;
    }

    /** A flag's value: true, "1" or "true". */
    public static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    private static boolean isNumeric(Object value) {
        if (value instanceof Number) {
            return true;
        }
        return value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?");
    }

    public static Date parseDate(String text) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                if (text.trim().length() == pattern.length()) {
                    return new SimpleDateFormat(pattern).parse(text.trim());
                }
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    // ---- data files ----

    /** Loads records from JSON: {"entity": [{field: value, entry: [{...}]}, ...], ...}. */
    public static void loadJson(String json) {
        JSONObject data = JSONObject.parseObject(json);
        for (String entity : data.keySet()) {
            JSONArray records = data.getJSONArray(entity);
            List<DynamicObject> objects = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                DynamicObject object = new DynamicObject(new MainEntityType(entity));
                fill(object, records.getJSONObject(i));
                objects.add(object);
            }
            save(objects.toArray(new DynamicObject[0]));
        }
    }

    private static void fill(DynamicObject object, JSONObject json) {
        for (String key : json.keySet()) {
            object.values().put(key, fromJson(key, json.get(key)));
        }
    }

    private static Object fromJson(String key, Object value) {
        if (value instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), null);
            for (Object item : (JSONArray) value) {
                DynamicObject row = new DynamicObject(new DynamicObjectType(key));
                fill(row, (JSONObject) item);
                rows.add(row);
            }
            return rows;
        }
        if (value instanceof JSONObject) {
            DynamicObject nested = new DynamicObject(new DynamicObjectType(""));
            fill(nested, (JSONObject) value);
            return nested;
        }
        return fromJsonScalar(value);
    }

    /** A plain value of a data file or an import row as kept: ints as Long, decimals as BigDecimal,
     * "yyyy-MM-dd[ HH:mm[:ss]]" texts as Date, others as they are. */
    public static Object fromJsonScalar(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof BigDecimal || value instanceof Double) {
            return new BigDecimal(String.valueOf(value));
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?")) {
            return parseDate((String) value);
        }
        return value;
    }
}
