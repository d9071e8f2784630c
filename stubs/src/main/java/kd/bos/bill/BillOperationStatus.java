// Stand-in for the form platform: the status a bill opens in (same names as OperationStatus).
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
