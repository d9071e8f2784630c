// Stand-in for the form platform: the org tree; its root is the stored bos_org record without a parent.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class OrgUnitServiceHelper {
    /** The first bos_org without a (non-empty) "parent", 0 when there is none. */
    public static long getRootOrgId() {
        for (DynamicObject org : Store.all("bos_org")) {
            if (!org.containsProperty("parent") || org.getLong("parent_id") == 0L) {
                return ((Number) org.getPkValue()).longValue();
            }
        }
        return 0L;
    }
}
