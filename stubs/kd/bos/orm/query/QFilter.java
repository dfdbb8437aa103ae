package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in of the host platform's query filter: a property, a compare operator and a value, with
 * filters joined by and, evaluated on the stand-in's stored objects. A dotted property walks into
 * a reference or into the rows of an entry; a reference compares by its pk.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The properties this filter and those joined to it read. */
    public List<String> properties() {
        List<String> names = new ArrayList<>();
        names.add(property);
        ands.forEach(f -> names.addAll(f.properties()));
        return names;
    }

    /**
     * Whether the object matches. With an entry row given, properties of that entry are read from
     * the row alone; else a property of an entry matches when any of its rows does.
     */
    public boolean test(DynamicObject obj, String entryName, DynamicObject entryRow) {
        List<Object> candidates = entryRow != null && property.startsWith(entryName + ".")
                ? read(entryRow, property.substring(entryName.length() + 1).split("\\."), 0)
                : read(obj, property.split("\\."), 0);
        return candidates.stream().anyMatch(this::compare)
                && ands.stream().allMatch(f -> f.test(obj, entryName, entryRow));
    }

    public static List<Object> read(DynamicObject obj, String[] path, int i) {
        Object v = obj.get(path[i]);
        if (i == path.length - 1) {
            return Collections.singletonList(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        List<Object> values = new ArrayList<>();
        if (v instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) v).forEach(row -> values.addAll(read(row, path, i + 1)));
        } else if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            DynamicObject stored = MemoryStore.find(ref.getDataEntityType().getName(), ref.getPkValue());
            values.addAll(read(stored == null ? ref : stored, path, i + 1));
        } else {
            values.add(null);
        }
        return values;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = order(actual, value);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return order(a, b) == 0;
        }
        return a.equals(b) || !a.getClass().equals(b.getClass()) && Objects.equals(a.toString(), b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
