// Stand-in for the form platform: one row of a DataSet, its columns by select name or alias.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String key) {
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("No column " + key + " in " + values.keySet());
        }
        return values.get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    /** Null when the column is empty (e.g. an entry column of a header without rows). */
    public Long getLong(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(new BigDecimal(v.toString().trim()).longValue());
    }

    public Boolean getBoolean(String key) {
        Object v = get(key);
        return v != null && DynamicObject.toBoolean(v);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }
}
