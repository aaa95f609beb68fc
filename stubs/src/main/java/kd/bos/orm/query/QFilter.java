// Stand-in for the platform's QFilter: a condition on a (dotted) property, with and/or chains
// evaluated as SQL would (AND before OR), against records of the in-memory store.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public Object getValue() {
        return value;
    }

    public static boolean matchAll(QFilter[] filters, DynamicObject object) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.match(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean match(DynamicObject object) {
        boolean any = false;
        boolean group = self(object);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).match(object);
            if ("and".equals(nest[0])) {
                group = group && next;
            } else {
                any = any || group;
                group = next;
            }
        }
        return any || group;
    }

    private boolean self(DynamicObject object) {
        List<Object> actuals = new ArrayList<>();
        collect(object, property, actuals);
        if (actuals.isEmpty()) {
            actuals.add(null);
        }
        for (Object actual : actuals) {
            if (test(actual)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            return;
        }
        DynamicObject object = (DynamicObject) current;
        if (object.values().containsKey(path) || path.indexOf('.') < 0) {
            out.add(object.get(path));
            return;
        }
        int dot = path.indexOf('.');
        Object head = object.get(path.substring(0, dot));
        if (head instanceof DynamicObject || head instanceof DynamicObjectCollection) {
            collect(head, path.substring(dot + 1), out);
        } else if ("id".equals(path.substring(dot + 1))) {
            out.add(head);
        }
    }

    private boolean test(Object actual) {
        if (actual instanceof DynamicObjectCollection) {
            return false;
        }
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "!=":
            case "<>":
                return !equal(actual, value);
            case ">":
                return actual != null && Store.compare(actual, value) > 0;
            case ">=":
                return actual != null && Store.compare(actual, value) >= 0;
            case "<":
                return actual != null && Store.compare(actual, value) < 0;
            case "<=":
                return actual != null && Store.compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(v -> equal(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> equal(actual, v));
            case "like":
                return actual != null && like(String.valueOf(actual));
            case "not like":
                return actual == null || !like(String.valueOf(actual));
            case "is null":
                return actual == null || "".equals(actual) || " ".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual) && !" ".equals(actual);
            default:
                throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return java.util.Collections.singletonList(value);
    }

    private static boolean equal(Object actual, Object expected) {
        if (actual == null || expected == null) {
            Object other = actual == null ? expected : actual;
            return other == null || "".equals(other) || " ".equals(other) || other instanceof Number && ((Number) other).longValue() == 0L;
        }
        return Store.compare(actual, expected) == 0;
    }

    private boolean like(String actual) {
        String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(actual).matches();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
