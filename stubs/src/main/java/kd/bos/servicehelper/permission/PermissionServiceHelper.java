// Stand-in for the form platform: permission checks against grants stored as "perm_grant" records.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Store;

/**
 * A grant is a "perm_grant" record with user (long user id), org (long org id, 0 or unset: every org),
 * entity (entity number) and permitem (permission item id). The app id is not checked.
 */
public class PermissionServiceHelper {
    private static final String GRANT = "perm_grant";

    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        return !grants(userId, entity, permItemId).isEmpty();
    }

    /** 1 when the user holds the item in that org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entity, String permItemId) {
        for (DynamicObject grant : grants(userId, entity, permItemId)) {
            if (covers(grant, orgId)) {
                return 1;
            }
        }
        return 0;
    }

    /** Orgs where the user holds the item; a grant for every org gives all bos_org records. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, boolean includeSub, String appId,
            String entity, String permItemId) {
        // orgViewType and includeSub are not read in this stub, so sub-orgs are never added and
        // org views are not told apart, as the platform does.
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants(userId, entity, permItemId)) {
            List<Long> ids = new ArrayList<>();
            if (grant.getLong("org") == 0L) {
                for (DynamicObject org : Store.all("bos_org")) {
                    ids.add(((Number) org.getPkValue()).longValue());
                }
            } else {
                ids.add(grant.getLong("org"));
            }
            for (Long id : ids) {
                if (!orgs.contains(id)) {
                    orgs.add(id);
                }
            }
        }
        return new HasPermOrgResult(orgs);
    }

    /** Stand-in internal: true when the user holds a grant of any item in that org. */
    public static boolean hasAnyGrant(long userId, long orgId) {
        for (DynamicObject grant : Store.all(GRANT)) {
            if (grant.getLong("user") == userId && covers(grant, orgId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean covers(DynamicObject grant, Long orgId) {
        return grant.getLong("org") == 0L || orgId != null && grant.getLong("org") == orgId;
    }

    private static List<DynamicObject> grants(long userId, String entity, String permItemId) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject grant : Store.all(GRANT)) {
            if (grant.getLong("user") == userId && entity.equals(grant.getString("entity"))
                    && permItemId.equals(grant.getString("permitem"))) {
                result.add(grant);
            }
        }
        return result;
    }
}
