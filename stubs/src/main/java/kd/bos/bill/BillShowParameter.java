// Stand-in for the form platform: the show parameter of a bill form; its bill status is the parameter's status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    public OperationStatus getBillStatus() {
        return getStatus();
    }

    public void setBillStatus(OperationStatus status) {
        setStatus(status);
    }
}
