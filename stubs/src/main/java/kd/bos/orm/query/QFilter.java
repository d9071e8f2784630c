// Stand-in for the form platform: a query condition on a property path, evaluated on stored objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.standin.Paths;

/** A condition joined with and/or groups, applied left to right: ((this op1 g1) op2 g2) ... */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        // The stub accepts only these six operators and throws IllegalArgumentException on any
        // other, whereas the platform's QFilter also takes comparison operators such as >, >=, <,
        // <= and like.
        if (!Arrays.asList("=", "!=", "in", "not in", "is null", "is not null").contains(this.cp)) {
            throw new IllegalArgumentException("Operator not in the stand-in: " + cp);
        }
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Stand-in internal: true when the stored object matches (a path through an entry: when any row matches). */
    public boolean test(DynamicObject obj) {
        return test(obj, null);
    }

    /** Stand-in internal: as test(obj), with entry collections bound to one row each (see kd.bos.standin.Paths). */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> rows) {
        boolean result = false;
        for (Object v : Paths.values(obj, property, rows)) {
            if (matches(v)) {
                result = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            result = "and".equals(nest[0]) ? result && ((QFilter) nest[1]).test(obj, rows)
                    : result || ((QFilter) nest[1]).test(obj, rows);
        }
        return result;
    }

    /**
     * Stand-in internal: true when the object passes every filter (a null array or filter passes) on one joined row of
     * each entry the filters cross, the given rows kept.
     */
    public static boolean testAll(DynamicObject obj, Map<String, DynamicObject> rows, QFilter... filters) {
        List<QFilter> all = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                all.add(filter);
                filter.paths(paths);
            }
        }
        for (Map<String, DynamicObject> bound : Paths.expand(obj, paths, rows)) {
            boolean passed = true;
            for (QFilter filter : all) {
                passed = passed && filter.test(obj, bound);
            }
            if (passed) {
                return true;
            }
        }
        return false;
    }

    private void paths(List<String> out) {
        out.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).paths(out);
        }
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return value == null ? v == null : same(v, value);
            case "!=":
                return value == null ? v != null : !same(v, value);
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "is null":
                return v == null;
            default:
                return v != null;
        }
    }

    private boolean in(Object v) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object item : values) {
            if (v == null ? item == null : same(v, item)) {
                return true;
            }
        }
        return false;
    }

    /** Ids compare by value; numbers numerically; booleans with 1/0/"true"; otherwise decimal or trimmed text. */
    static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb) == 0;
        }
        return text(a).equals(text(b));
    }

    private static BigDecimal number(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object v) {
        String s = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') {
            end--;
        }
        return s.substring(0, end);
    }

    public String toSerializedString() {
        return SerializationUtils.toJsonString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("p", property);
        map.put("c", cp);
        map.put("v", value);
        List<Object> list = new ArrayList<>();
        for (Object[] nest : nests) {
            list.add(Arrays.asList(nest[0], ((QFilter) nest[1]).toMap()));
        }
        map.put("n", list);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static QFilter fromSerializedString(String text) {
        return text == null ? null : fromMap(SerializationUtils.fromJsonString(text, Map.class));
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter((String) map.get("p"), (String) map.get("c"), map.get("v"));
        for (Object item : (List<Object>) map.get("n")) {
            List<Object> nest = (List<Object>) item;
            filter.nests.add(new Object[] {nest.get(0), fromMap((Map<String, Object>) nest.get(1))});
        }
        return filter;
    }
}
