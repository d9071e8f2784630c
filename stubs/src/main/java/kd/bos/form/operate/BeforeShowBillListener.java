// Stand-in for the form platform: listener called before a list operation opens its bill.
package kd.bos.form.operate;

import kd.bos.bill.BillShowParameter;

public interface BeforeShowBillListener {
    void beforeShowBill(BillShowParameter parameter);
}
