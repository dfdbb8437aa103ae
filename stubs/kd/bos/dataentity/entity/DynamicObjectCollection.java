package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Stand-in of the host platform's collection of data objects: the rows of an entry or a query. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entryName;

    public DynamicObjectCollection(String entryName) {
        this.entryName = entryName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryName);
        add(row);
        return row;
    }
}
