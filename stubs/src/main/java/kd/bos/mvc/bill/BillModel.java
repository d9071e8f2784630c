// Stand-in for the form platform: the data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormDataModel;

public class BillModel extends FormDataModel {
    private boolean fromImport;

    public BillModel(String entityName) {
        super(entityName);
    }

    public boolean isFromImport() {
        return fromImport;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }
}
