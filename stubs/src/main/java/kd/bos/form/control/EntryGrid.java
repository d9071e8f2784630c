// Stand-in for the form platform: the grid of an entry; records selection, focus row, cell styles and listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private int focusRow = -1;
    private final Map<String, CellStyle> cellStyles = new LinkedHashMap<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void setSelectRows(int[] rows) {
        selectRows = rows.clone();
    }

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public EntryState getEntryState() {
        return new EntryState(this);
    }

    /** Each style replaces the earlier one of the same cell (field and row). */
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle style : styles) {
            cellStyles.put(style.getFieldKey() + "#" + style.getRow(), style);
        }
    }

    /** The style of a cell, or null when none was set. */
    public CellStyle getCellStyle(String fieldKey, int row) {
        return cellStyles.get(fieldKey + "#" + row);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }
}
