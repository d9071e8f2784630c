// Stand-in for the form platform: the event raised before entry rows are deleted (a cancel keeps them).
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {
    private final String entryKey;
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(String entryKey, int[] rowIndexs) {
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
