// Replacement for the maker's library: the purchasing orgs (bos_org.fispurchase) where the current user holds a "perm_grant".
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgUtil {

    private OrgUtil() {
    }

    public static List<Long> getUserHasAllPurPermissionOrgs() {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgs = new ArrayList<>();
        QFilter purchase = new QFilter("fispurchase", "=", Boolean.TRUE);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", purchase.toArray())) {
            long id = org.getLong("id");
            if (PermissionServiceHelper.hasAnyGrant(userId, id)) {
                orgs.add(id);
            }
        }
        return orgs;
    }
}
