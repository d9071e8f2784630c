// Stand-in for the form platform: reads dotted property paths of stored objects for filters and queries.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.BasedataProp;

/**
 * A path walks basedata references and entry collections. {@code rows} binds a collection (by its path prefix, e.g.
 * "protocolentry" or "protocolentry.prodpool.priceentry") to one of its rows, or to null when it has none; an unbound
 * collection gives every row, an empty one a single null (as a left join). A basedata field at the end of a path (or
 * before ".id") gives its id, 0L when empty; a collection at the end gives the row id.
 */
public final class Paths {
    private Paths() {
    }

    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.trim().split("\\."), 0, "", rows, out);
        return out;
    }

    private static void walk(DynamicObject obj, String[] segs, int i, String prefix, Map<String, DynamicObject> rows,
            List<Object> out) {
        String seg = segs[i];
        String path = prefix.isEmpty() ? seg : prefix + "." + seg;
        boolean last = i == segs.length - 1;
        if ("id".equals(seg)) {
            out.add(obj.getPkValue());
            return;
        }
        if (basedataId(obj, segs, i)) {
            Object id = obj.get(seg + "_id");
            out.add(id == null ? Long.valueOf(0L) : id);
            return;
        }
        Object value = obj.get(seg);
        if (value instanceof DynamicObjectCollection) {
            List<DynamicObject> list = (DynamicObjectCollection) value;
            if (rows != null && rows.containsKey(path)) {
                list = Collections.singletonList(rows.get(path));
            } else if (list.isEmpty()) {
                list = Collections.singletonList(null);
            }
            for (DynamicObject row : list) {
                if (row == null) {
                    out.add(null);
                } else if (last) {
                    out.add(row.getPkValue());
                } else {
                    walk(row, segs, i + 1, path, rows, out);
                }
            }
        } else if (last) {
            out.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        } else if (value instanceof DynamicObject) {
            walk((DynamicObject) value, segs, i + 1, path, rows, out);
        } else {
            out.add(null);
        }
    }

    /** A basedata field at the end of the path, or before ".id". */
    private static boolean basedataId(DynamicObject obj, String[] segs, int i) {
        return obj.getDynamicObjectType().getProperty(segs[i]) instanceof BasedataProp
                && (i == segs.length - 1 || i == segs.length - 2 && "id".equals(segs[i + 1]));
    }

    /** Every binding of the collections the paths cross (one per joined row), in row order, kept from the given rows. */
    public static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> paths, Map<String, DynamicObject> rows) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        expand(obj, paths, rows == null ? new HashMap<String, DynamicObject>() : rows, out);
        return out;
    }

    private static void expand(DynamicObject obj, List<String> paths, Map<String, DynamicObject> rows,
            List<Map<String, DynamicObject>> out) {
        for (String path : paths) {
            Object[] hit = unbound(obj, path.trim().split("\\."), 0, "", rows);
            if (hit != null) {
                DynamicObjectCollection list = (DynamicObjectCollection) hit[1];
                for (DynamicObject row : list.isEmpty() ? Collections.<DynamicObject>singletonList(null) : list) {
                    Map<String, DynamicObject> next = new HashMap<>(rows);
                    next.put((String) hit[0], row);
                    expand(obj, paths, next, out);
                }
                return;
            }
        }
        out.add(rows);
    }

    private static Object[] unbound(DynamicObject obj, String[] segs, int i, String prefix,
            Map<String, DynamicObject> rows) {
        String seg = segs[i];
        String path = prefix.isEmpty() ? seg : prefix + "." + seg;
        if ("id".equals(seg) || basedataId(obj, segs, i)) {
            return null;
        }
        Object value = obj.get(seg);
        if (value instanceof DynamicObjectCollection) {
            if (!rows.containsKey(path)) {
                return new Object[] {path, value};
            }
            value = rows.get(path);
        }
        return value instanceof DynamicObject && i < segs.length - 1
                ? unbound((DynamicObject) value, segs, i + 1, path, rows) : null;
    }
}
