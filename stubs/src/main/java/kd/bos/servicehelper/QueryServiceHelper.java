// Stand-in for the form platform: queries on the in-memory store; entry paths give one row per entry row.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Paths;
import kd.bos.standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /** Untyped rows keyed by alias or path as written, in select order; orderBy like "a asc, b desc". */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Map<String, Object> values : rows(entity, selectFields, filters, orderBy)) {
            DynamicObject row = new DynamicObject();
            for (Map.Entry<String, Object> value : values.entrySet()) {
                row.set(value.getKey(), value.getValue());
            }
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * algoKey is never read in this stub, and all rows are built in memory at once; the platform
     * takes algoKey as the key of the query it runs.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : rows(entity, selectFields, filters, orderBy)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        for (DynamicObject obj : Store.all(entity)) {
            if (QFilter.testAll(obj, null, filters)) {
                return true;
            }
        }
        return false;
    }

    private static List<Map<String, Object>> rows(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> keys = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            paths.add(parts[0]);
            keys.add(parts.length > 1 ? parts[1] : parts[0]);
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            for (Map<String, DynamicObject> bound : Paths.expand(obj, paths, null)) {
                if (QFilter.testAll(obj, bound, filters)) {
                    found.add(new Object[] {obj, bound});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> order = null;
            for (String item : orderBy.split(",")) {
                final String[] parts = item.trim().split("\\s+");
                Comparator<Object[]> next = (a, b) -> compare(value(a, parts[0]), value(b, parts[0]));
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            found.sort(order);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object[] row : found) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < paths.size(); i++) {
                values.put(keys.get(i), value(row, paths.get(i)));
            }
            result.add(values);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object value(Object[] row, String path) {
        return Paths.values((DynamicObject) row[0], path, (Map<String, DynamicObject>) row[1]).get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }
}
