// Replacement for the maker's library: the purchasing orgs (bos_org.fispurchase) where the current user holds a "perm_grant".
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgUtil {

    private OrgUtil() {
    }

    public static List<Long> getUserHasAllPurPermissionOrgs() {
        QFilter userFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        Set<Long> granted = new HashSet<>();
        for (DynamicObject grant : QueryServiceHelper.query(PermissionServiceHelper.GRANT, "org", userFilter.toArray())) {
            granted.add(grant.getLong("org"));
        }
        List<Long> orgs = new ArrayList<>();
        QFilter purchase = new QFilter("fispurchase", "=", Boolean.TRUE);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", purchase.toArray())) {
            long id = org.getLong("id");
            if (granted.contains(0L) || granted.contains(id)) {
                orgs.add(id);
            }
        }
        return orgs;
    }
}
