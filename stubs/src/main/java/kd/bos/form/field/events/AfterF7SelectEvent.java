// Stand-in for the form platform: rows were picked (or a text typed) in an F7 lookup (source: the field control).
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection listSelectedRowCollection;
    private final int currentRowIndex;
    private final String inputText;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection, int currentRowIndex, String inputText) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
        this.currentRowIndex = currentRowIndex;
        this.inputText = inputText;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public String getInputText() {
        return inputText;
    }
}
