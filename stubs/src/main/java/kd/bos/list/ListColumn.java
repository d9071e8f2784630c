// Stand-in for the form platform: a field column of a list, visible or hidden, fixed or not.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private int visible = 1;
    private boolean fixed;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}
