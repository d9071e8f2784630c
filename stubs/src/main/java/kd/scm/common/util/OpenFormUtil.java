// Replacement for the maker's library: opens dynamic forms and stored records in a view.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenFormUtil {

    private OpenFormUtil() {
    }

    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            CloseCallBack callBack) {
        view.showForm(BillFormUtil.assembleShowDynamicFormParam(formId, params, callBack, showType));
    }

    /** Opens the stored record pkId in form formId with the status of the same name. */
    public static void openBasePage(IFormView view, String formId, Object pkId, BillOperationStatus status,
            ShowType showType, Map<String, Object> customParams, CloseCallBack callBack) {
        view.showForm(BillFormUtil.assembleShowBillFormParam(formId, showType, OperationStatus.valueOf(status.name()), pkId,
                customParams, callBack));
    }
}
