// Stand-in for the form platform: the type of a whole form or stored entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name, null);
    }

    /** The header, then each entry followed by its sub-entries. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collect(((EntryProp) property).getItemType(), all);
            }
        }
    }

    /** The entity (header, entry or sub-entry) that holds the field, or null. */
    public EntityType getEntityOfField(String fieldKey) {
        for (EntityType type : getAllEntities().values()) {
            IDataEntityProperty property = type.getProperty(fieldKey);
            if (property != null && !(property instanceof EntryProp)) {
                return type;
            }
        }
        return null;
    }
}
