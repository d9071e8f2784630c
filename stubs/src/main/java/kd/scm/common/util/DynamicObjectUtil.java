// Replacement for the maker's library: the select list of an entity, from its metadata.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.Meta;

public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /** "id" and every header field; with withEntries also "entry.field" (and "entry.subentry.field") for every entry. */
    public static String getSelectfields(String entityNumber, boolean withEntries) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        MainEntityType type = Meta.get(entityNumber);
        if (type == null) {
            return "id";
        }
        for (EntityType entity : type.getAllEntities().values()) {
            String prefix = "";
            if (entity != type) {
                if (!withEntries) {
                    continue;
                }
                for (EntityType e = entity; e != null && e != type; e = e.getParent()) {
                    prefix = e.getName() + "." + prefix;
                }
                fields.add(prefix + "id");
            }
            for (String field : entity.getFields().keySet()) {
                fields.add(prefix + field);
            }
        }
        return String.join(",", fields);
    }
}
