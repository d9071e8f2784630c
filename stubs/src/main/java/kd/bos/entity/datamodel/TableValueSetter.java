// Stand-in for the form platform: values for a batch of new entry rows, by row (0-based) and field.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<String, Object>());
        }
        rows.get(row).put(field, value);
        return this;
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
