// Replacement for the maker's library: show parameters for opening bill forms and dynamic forms.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class BillFormUtil {

    private BillFormUtil() {
    }

    /** Bill formId in status, showing record pkId (0 or null: a new bill); custom params kept as given. */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status,
            Object pkId, Map<String, Object> customParams, CloseCallBack callBack) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setStatus(status);
        if (pkId != null && !"0".equals(String.valueOf(pkId))) {
            param.setPkId(pkId);
        }
        fill(param, showType, customParams, callBack);
        return param;
    }

    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> params,
            CloseCallBack callBack, ShowType showType) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        fill(param, showType, params, callBack);
        return param;
    }

    private static void fill(FormShowParameter param, ShowType showType, Map<String, Object> customParams, CloseCallBack callBack) {
        param.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            for (Map.Entry<String, Object> e : customParams.entrySet()) {
                param.setCustomParam(e.getKey(), e.getValue());
            }
        }
        if (callBack != null) {
            param.setCloseCallBack(callBack);
        }
    }
}
