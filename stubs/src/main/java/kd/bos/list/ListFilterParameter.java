// Stand-in for the form platform: the filters of a list or lookup (a live list plus one settable filter).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    /** Stand-in internal: the live filters, then the settable one (may be null). */
    public QFilter[] getAllFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        all.add(filter);
        return all.toArray(new QFilter[0]);
    }

    /** A plain setter: the last call wins; null clears it. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
