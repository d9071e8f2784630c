// Replacement for the maker's library: show parameter that opens a referenced record read-only (F7 view detail).
package kd.scm.common.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

public class BaseDataViewDetailUtil {

    private BaseDataViewDetailUtil() {
    }

    /** Record pkId of entityNumber, shown in form formId (the entity's own form when blank), in VIEW status. */
    public static BillShowParameter buildShowParam(Object pkId, String formId, String entityNumber) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId == null || formId.isEmpty() ? entityNumber : formId);
        param.setPkId(pkId);
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        return param;
    }
}
