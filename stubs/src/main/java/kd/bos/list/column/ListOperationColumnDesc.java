// Stand-in for the form platform: the operation column of a list, with the operation keys of its links.
package kd.bos.list.column;

import java.util.List;

import kd.bos.list.IListColumn;

public class ListOperationColumnDesc implements IListColumn {
    private final String listFieldKey;
    private final List<String> operationKeys;
    private int visible = 1;

    public ListOperationColumnDesc(String listFieldKey, List<String> operationKeys) {
        this.listFieldKey = listFieldKey;
        this.operationKeys = operationKeys;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<String> getOperationKeys() {
        return operationKeys;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }
}
