// Stand-in for the form platform: the rows of a query, read once in order; closing frees nothing.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public void close() {
    }
}
