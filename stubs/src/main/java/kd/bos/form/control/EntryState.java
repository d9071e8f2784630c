// Stand-in for the form platform: the focus and selection of an entry grid.
package kd.bos.form.control;

public class EntryState {
    private final EntryGrid grid;

    public EntryState(EntryGrid grid) {
        this.grid = grid;
    }

    public int getFocusRow() {
        return grid.getFocusRow();
    }

    public int[] getSelectedRows() {
        return grid.getSelectRows();
    }
}
