// Replacement for the maker's library: system parameters, read from the stored entity "scm_param" (fields key, value).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamUtil {

    static final String PARAM_ENTITY = "scm_param";

    private ParamUtil() {
    }

    /** The value of parameter paramKey as text, null when not set; all apps share one parameter table here. */
    public static String getSysCtrlParam(String appId, String paramKey) {
        return getParam(paramKey);
    }

    static String getParam(String key) {
        DynamicObject row = QueryServiceHelper.queryOne(PARAM_ENTITY, "value",
                new QFilter[]{new QFilter("key", "=", key)});
        return row == null ? null : row.getString("value");
    }
}
