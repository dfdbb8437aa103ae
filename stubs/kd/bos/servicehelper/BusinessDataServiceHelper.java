package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform's data loading: whole objects from the stand-in store (the
 * selected fields are not narrowed). A map loaded by keys keeps the order of the keys given.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return MemoryStore.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.find(entityName, pk);
    }

    /**
     * This reads the stored objects directly and keeps no cache, unlike the platform's version,
     * which can serve objects from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.find(entityName, pk);
            if (obj != null) {
                found.put(obj.getPkValue(), obj);
            }
        }
        return found;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        MemoryStore.select(entityName, filters).forEach(obj -> found.put(obj.getPkValue(), obj));
        return found;
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = MemoryStore.select(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
