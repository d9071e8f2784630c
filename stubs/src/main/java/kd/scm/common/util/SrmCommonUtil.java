// Replacement for the maker's library: SRM parameters ("scm_param") and a supplier's goods categories for an org ("scm_suppliercategory").
package kd.scm.common.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmCommonUtil {

    private SrmCommonUtil() {
    }

    /** "iscategoryctl": category control, parameter "iscategoryctl" = "true". */
    public static Map<String, Boolean> getSrmParameter() {
        Map<String, Boolean> params = new HashMap<>();
        params.put("iscategoryctl", Boolean.parseBoolean(ParamUtil.getParam("iscategoryctl")));
        return params;
    }

    public static Set<Long> getGoodsCategoryBySupplier_Org(Object supplierPk, Object orgPk) {
        QFilter filter = new QFilter("supplier", "=", supplierPk).and(new QFilter("org", "=", orgPk));
        Set<Long> categories = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("scm_suppliercategory", "category", filter.toArray())) {
            categories.add(row.getLong("category"));
        }
        return categories;
    }

    public static Object getPkValue(DynamicObject obj) {
        return obj == null ? null : obj.getPkValue();
    }
}
