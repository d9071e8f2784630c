// Stand-in for the form platform: the grid of a list form (selection, focused row, row data of selected rows, row click listeners).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.standin.ListView;

public class BillList extends Control {
    private final ListView view;
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();

    public BillList(String key, ListView view) {
        super(key);
        this.view = view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return view.getSelectedRows();
    }

    /** The focused row, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return view.getCurrentRow();
    }

    /** The list rows of the given selection, keyed by list field keys ("protocolentry.prodpool", "supplier_id"...). */
    public QueryResult queryDataBySelectedRows(ListSelectedRowCollection rows) {
        return new QueryResult(view.rowsOf(rows));
    }

    public void refresh() {
        view.refresh();
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listRowClickListeners;
    }
}
