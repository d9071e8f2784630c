// Stand-in for the form platform: the show parameter of a list or an F7 lookup list over a bill or basedata entity.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** lookUp, showTitle and hasRight are not kept: nothing reads them. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect = true;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setLookUp(boolean lookUp) {
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setHasRight(boolean hasRight) {
    }
}
