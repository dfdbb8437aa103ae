package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform's business database: the stored data objects of each entity, in
 * memory, by pk. It keeps copies: what is loaded or saved is never the stored object itself.
 */
public final class MemoryStore {
    private static Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();

    private MemoryStore() {
    }

    /** Numbers are kept as Long, so that a pk given as an Integer finds its object. */
    public static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = tables.getOrDefault(entity, new HashMap<>()).get(key(pk));
        return stored == null ? null : stored.copy();
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> copies = new ArrayList<>();
        tables.getOrDefault(entity, new HashMap<>()).values().forEach(v -> copies.add(v.copy()));
        return copies;
    }

    /** Copies of the stored objects that match every filter. */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj, null, null))) {
                found.add(obj);
            }
        }
        return found;
    }

    /** Stores a copy; a new object and each new entry row first get an id. */
    public static synchronized void put(DynamicObject obj) {
        newIds(obj);
        tables.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(key(obj.getPkValue()), obj.copy());
    }

    private static void newIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.set("id", DB.genGlobalLongId());
        }
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::newIds);
            }
        }
    }

    public static synchronized boolean remove(String entity, Object pk) {
        return tables.getOrDefault(entity, new HashMap<>()).remove(key(pk)) != null;
    }

    /** The stored objects now, for a transaction to restore. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
    }
}
