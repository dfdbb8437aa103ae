package kd.scmc.im;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds the tests' data through the platform stand-in. */
public final class Seed {

    private Seed() {
    }

    /** A new object of the entity with the given name/value pairs, saved. */
    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, nameValues);
        SaveServiceHelper.save(obj);
        return obj;
    }

    /** A new row of the object's entry, with the given name/value pairs; the object is not saved. */
    public static DynamicObject row(DynamicObject obj, String entry, Object... nameValues) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        set(row, nameValues);
        return row;
    }

    private static void set(DynamicObject obj, Object[] nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
    }

    public static Date date(String yyyyMMdd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
