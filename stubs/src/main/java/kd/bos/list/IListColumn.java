// Stand-in for the form platform: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    /** 0 hides the column, any other value shows it. */
    void setVisible(int visible);

    int getVisible();
}
