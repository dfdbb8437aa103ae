package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MemoryStore;

/** Stand-in of the host platform's reference loading: each reference held becomes its stored object. */
public class BusinessDataReader {

    public static void loadRefence(DynamicObject[] objs, MainEntityType type) {
        for (DynamicObject obj : objs) {
            obj.values().replaceAll((name, value) -> {
                if (value instanceof DynamicObjectCollection) {
                    loadRefence(((DynamicObjectCollection) value).toArray(new DynamicObject[0]), type);
                } else if (value instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) value;
                    DynamicObject stored = MemoryStore.find(ref.getDataEntityType().getName(), ref.getPkValue());
                    return stored == null ? ref : stored;
                }
                return value;
            });
        }
    }
}
