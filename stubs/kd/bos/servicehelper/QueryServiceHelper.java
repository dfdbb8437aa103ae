package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform's flat queries on the stand-in store: one row per object, or one
 * per matching entry row when the fields or filters name an entry ({@code billentry.x}). A
 * selected reference gives its pk; row keys are the field names as selected. An object whose
 * entry has no rows gives no row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            paths.add(fields[i]);
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                paths.addAll(filter.properties());
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(entityName);
        for (DynamicObject obj : MemoryStore.all(entityName)) {
            String entry = paths.stream().filter(p -> p.contains("."))
                    .map(p -> p.substring(0, p.indexOf('.')))
                    .filter(p -> obj.get(p) instanceof DynamicObjectCollection)
                    .findFirst().orElse(null);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : entryRows) {
                if (filters != null && !Arrays.stream(filters).allMatch(f -> f.test(obj, entry, entryRow))) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                for (String field : fields) {
                    boolean inEntry = entryRow != null && field.startsWith(entry + ".");
                    String path = inEntry ? field.substring(entry.length() + 1) : field;
                    row.set(field, QFilter.read(inEntry ? entryRow : obj, path.split("\\."), 0).get(0));
                }
            }
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Map<String, Object>> rows = query(entityName, selectFields, filters).stream()
                .map(DynamicObject::values).collect(Collectors.toList());
        return new DataSet(rows);
    }
}
